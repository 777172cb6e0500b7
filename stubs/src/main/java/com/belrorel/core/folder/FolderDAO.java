// Stand-in of the host server: the data access of the folders.
package com.belrorel.core.folder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

import java.util.Collection;
import java.util.List;

public interface FolderDAO extends PersistentObjectDAO<Folder> {

	/**
	 * The folder, or null when missing or deleted
	 */
	Folder findFolder(long folderId) throws PersistenceException;

	Folder findRoot(long tenantId) throws PersistenceException;

	List<Folder> findWorkspaces(long tenantId) throws PersistenceException;

	/**
	 * Finds or creates each folder of a "/" separated path under the parent; returns the last one
	 */
	Folder createPath(Folder parent, String path, boolean inheritSecurity, FolderHistory transaction)
			throws PersistenceException;

	/**
	 * The path of the folder from the root, e.g. "/Default/sub"; "/" for the root
	 */
	String computePathExtended(long folderId) throws PersistenceException;

	/**
	 * The ids of the folder and all its descendants
	 */
	Collection<Long> findFolderIdInTree(long rootId, boolean includeDeleted) throws PersistenceException;

	boolean isReadAllowed(long folderId, long userId) throws PersistenceException;
}
