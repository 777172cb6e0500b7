/*
 * Stores ImportFolder records through the generic Hibernate DAO. It adds a soft delete, which
 * marks the record with a nonzero code and then drops that folder's import cache, and a lookup by
 * provider name.
 */
package com.belrorel.importfolder;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.util.sql.SqlUtil;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.LoggerFactory;

public class HibernateImportFolderDAO extends HibernatePersistentObjectDAO<ImportFolder> implements ImportFolderDAO {

	/**
	 * Injected by bean name; delete needs it to clear the per-folder cache after the record is
	 * marked.
	 */
	@Resource(name = "ImportFolderCacheManager")
	private ImportFolderCacheManager cacheManager;

	private HibernateImportFolderDAO() {
		super(ImportFolder.class);
		super.log = LoggerFactory.getLogger(HibernateImportFolderDAO.class);
	}

	public ImportFolderCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(ImportFolderCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	public void delete(long importFolderId, int code) throws PersistenceException {
		// A zero code is rejected with an exception. When checkStoringAspect returns false the
		// call returns without touching the record, and an unknown id is ignored.
		if (code == 0)
			throw new IllegalArgumentException("code cannot be 0");

		if (!checkStoringAspect())
			return;

		ImportFolder importFolder = findById(importFolderId);
		if (importFolder != null) {
			importFolder.setDeleted(code);
			saveOrUpdate(importFolder);
			cacheManager.deleteCache(importFolder.getId());
		}
	}

	@Override
	public List<ImportFolder> findByProvider(String provider) throws PersistenceException {
		// The provider goes through SqlUtil.doubleQuotes before it is placed inside the
		// single-quoted where clause.
		return findByWhere("_entity.provider='" + SqlUtil.doubleQuotes(provider) + "'", null, null);
	}
}
