package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

import java.util.List;

/**
 * Persistency interface for ImportFolder
 */
public interface ImportFolderDAO extends PersistentObjectDAO<ImportFolder> {

	/**
	 * Finds the import folders having the given provider
	 * 
	 * @param provider the provider
	 * 
	 * @return list of folders
	 * 
	 * @throws PersistenceException generic error
	 */
	public List<ImportFolder> findByProvider(String provider) throws PersistenceException;
}
