package com.belrorel.impex.dao;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.impex.Archive;

import java.util.List;
import java.util.Set;

/**
 * DAO for archives
 */
public interface ArchiveDAO extends PersistentObjectDAO<Archive> {

	/**
	 * Reloads the archive and then reads every entry's file name, so the entries are already
	 * loaded when the caller uses them.
	 */
	@Override
	void initialize(Archive archive);

	/**
	 * Finds an archive by name (usually used for Import archives)
	 * 
	 * @param name the name of the archive
	 * @param tenantId the tenant identifier
	 * 
	 * @return the retrieved archive
	 */
	Archive findByName(String name, long tenantId);

	/**
	 * Finds all archives having given status
	 * 
	 * @param status the status
	 * @param tenantId the tenant identifier, if null all tenants are accepted
	 * 
	 * @return the retrieved archives
	 */
	List<Archive> findByStatus(int status, Long tenantId);

	/**
	 * When updateSize is true the archive size is recomputed as the sum of its entries' file sizes
	 * before saving. When false, the stored size is kept as it is.
	 */
	void store(Archive archive, boolean updateSize) throws PersistenceException;

	/**
	 * Finds all archives of a given mode
	 * 
	 * @param mode the archive mode
	 * @param tenantId the tenant identifier, if null all tenants are accepted
	 * 
	 * @return list of archives matched by the query
	 */
	List<Archive> findByMode(int mode, Long tenantId);

	/**
	 * Finds all archives of a given mode and status
	 * 
	 * @param mode the archive mode
	 * @param status the archive status
	 * @param tenantId the tenant identifier, if null all tenants are accepted
	 * 
	 * @return list of archives matched by the query
	 */
	List<Archive> findByModeAndStatus(int mode, int status, Long tenantId);

	/**
	 * Finds all archives of a given mode and name
	 * 
	 * @param mode the archive mode
	 * @param name the archive name
	 * @param tenantId the tenant identifier, if null all tenants are accepted
	 * 
	 * @return list of archives matched by the query
	 */
	List<Archive> findByModeAndName(int mode, String name, Long tenantId);

	/**
	 * Finds all archives of a given mode and type
	 * 
	 * @param mode the archive mode
	 * @param type the archive type
	 * @param tenantId the tenant identifier, if null all tenants are accepted
	 * 
	 * @return list of archives matched by the given mode and type
	 */
	List<Archive> findByModeAndType(int mode, int type, Long tenantId);

	/**
	 * Same filtering as the other finders, with the results ordered oldest first. A null tenantId
	 * matches all tenants.
	 */
	List<Archive> findByModeAndStatusAndType(int mode, int status, int type, Long tenantId);

	/**
	 * Returns true when the set is null or empty, because there is nothing to remove. Returns
	 * false on a persistence error.
	 */
	boolean removeVersions(long archiveId, Set<Long> versionIds);

	/**
	 * Returns the version ids recorded in the archive, or an empty list on error.
	 */
	List<Long> findArchivedIds(long archiveId);
}
