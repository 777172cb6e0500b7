/*
 * Persists and queries import/export archives through Hibernate, building HQL filters from the
 * inherited ENTITY alias and the string constants below, and using native SQL on the archive entry
 * and version tables where it reads or edits entries directly. Tenant filtering is optional in the
 * list finders: a null tenantId leaves the tenant clause out. Most read methods catch
 * PersistenceException, log it and return null or an empty list, so callers see failures as
 * missing results. Writing methods first ask checkStoringAspect() and do nothing when it answers
 * false. Storing recomputes the archive size from its entries unless told not to.
 */
package com.belrorel.impex.dao;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.document.Version;
import com.belrorel.impex.Archive;
import com.belrorel.impex.ArchiveCacheManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.LoggerFactory;

/**
 * Hibernate implementation of the
 * {@link com.belrorel.impex.dao.ArchiveDAO}
 */
public class HibernateArchiveDAO extends HibernatePersistentObjectDAO<Archive> implements ArchiveDAO {

	private static final String CREATION_ASC = ".creation asc";

	private static final String ORDER_BY = "order by ";

	private static final String DOT_MODE_EQUAL = ".mode =";

	private static final String DOT_TENANT_ID_EQUAL = ".tenantId=";

	private static final String AND = " and ";

	/**
	 * Injected by the resource named "ArchiveCacheManager"; the setter lets it be replaced. It is
	 * used only when an import archive is deleted.
	 */
	@Resource(name = "ArchiveCacheManager")
	private ArchiveCacheManager cacheManager;

	public ArchiveCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(ArchiveCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	protected HibernateArchiveDAO() {
		super(Archive.class);
		super.log = LoggerFactory.getLogger(HibernateArchiveDAO.class);
	}

	/**
	 * The refresh reloads the archive's state, and reading each entry's file name walks the whole
	 * entries collection, so it is loaded before the method returns.
	 */
	@Override
	public void initialize(Archive archive) {
		refresh(archive);

		for (Version version : archive.getEntries())
			version.getFileName();
	}

	@Override
	public Archive findByName(String name, long tenantId) {
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("name", name);
			params.put("tenantId", tenantId);
			// Name and tenant go in as bound parameters; when several archives match, the first in
			// query order is returned.
			List<Archive> archives = findByWhere(ENTITY + ".name = :name and " + ENTITY + ".tenantId = :tenantId",
					params, null, null);
			if (archives.isEmpty())
				return null;
			else
				return archives.get(0);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Soft delete: the row stays, with the given code stored as its deleted flag. Appending the id
	 * frees the name, so archive "exp" with id 42 becomes "exp.42". A failure to drop the cache is
	 * only logged, after the change has already been saved.
	 */
	public void delete(long archiveId, int code) throws PersistenceException {
		if (!checkStoringAspect())
			return;

		Archive archive = findById(archiveId);
		archive.setDeleted(code);
		// Rename it to avoid name overlaps
		archive.setName(archive.getName() + "." + archive.getId());
		saveOrUpdate(archive);

		// Mode 0: import archive, drop its cache
		if (archive.getMode() == 0)
			try {
				cacheManager.deleteCache(archive);
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
	}

	@Override
	public List<Archive> findByStatus(int status, Long tenantId) {
		try {
			// No ordering is requested here, unlike the mode finders.
			return findByWhere(
					ENTITY + ".status =" + status + (tenantId == null ? "" : AND + ENTITY + DOT_TENANT_ID_EQUAL
							+ tenantId),
					null, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public void store(Archive archive) throws PersistenceException {
		// The single-argument form always recomputes the size.
		store(archive, true);
	}

	@Override
	public void store(Archive archive, boolean updateSize) throws PersistenceException {
		if (updateSize) {
			// The size is the sum of the entries' file sizes, so entries of 100 and 250 bytes give
			// 350; no entries give 0.
			long size = 0L;
			for (AbstractDocument entry : archive.getEntries())
				size += entry.getFileSize();
			archive.setSize(size);
		}

		super.store(archive);
	}

	@Override
	public List<Long> findArchivedIds(long archiveId) {
		try {
			// Reads the join table directly and returns the version ids held by the archive.
			return queryForList("select ld_versionid from ld_archive_entry where ld_archiveid = " + archiveId,
					Long.class, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public List<Archive> findByMode(int mode, Long tenantId) {
		try {
			// Newest archives come first here; the other mode finders order by creation ascending.
			return findByWhere(ENTITY + DOT_MODE_EQUAL + mode + (tenantId == null ? "" : AND
					+ ENTITY + DOT_TENANT_ID_EQUAL + tenantId), ORDER_BY + ENTITY
					+ ".creation desc", null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public List<Archive> findByModeAndStatus(int mode, int status, Long tenantId) {
		try {
			return findByWhere(ENTITY + DOT_MODE_EQUAL + mode + AND + ENTITY
					+ ".status = " + status + (tenantId == null ? "" : AND + ENTITY + DOT_TENANT_ID_EQUAL
					+ tenantId), null, ORDER_BY + ENTITY + CREATION_ASC, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public List<Archive> findByModeAndType(int mode, int type, Long tenantId) {
		try {
			return findByWhere(ENTITY + DOT_MODE_EQUAL + mode + AND + ENTITY
					+ ".type = " + type + (tenantId == null ? "" : AND + ENTITY + DOT_TENANT_ID_EQUAL
					+ tenantId), ORDER_BY + ENTITY + CREATION_ASC, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public List<Archive> findByModeAndName(int mode, String name, Long tenantId) {
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("name", name);
			return findByWhere(ENTITY + ".mode = " + mode + AND + ENTITY + ".name = :name"
					+ (tenantId == null ? "" : AND + ENTITY + DOT_TENANT_ID_EQUAL + tenantId), params,
					null, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public boolean removeVersions(long archiveId, Set<Long> versionIds) {
		if (!checkStoringAspect())
			return false;

		// A null or empty set counts as success and touches no table.
		if (CollectionUtils.isEmpty(versionIds))
			return true;

		try {
			// The ids {5, 7} are joined as "5,7" for the IN lists below.
			String versionIdsString = versionIds.stream().map(id -> Long.toString(id))
					.collect(Collectors.joining(","));
			// Document ids are read before the entries are deleted.
			List<Long> docIds = queryForList("select ld_documentid from ld_version where ld_id in ("
					+ versionIdsString + ")", Long.class);
			String docIdsString = docIds.stream().map(id -> Long.toString(id)).collect(Collectors.joining(","));

			this.jdbcUpdate("delete from ld_archive_entry where ld_archiveid=" + archiveId
					+ " and ld_versionid in(" + versionIdsString + ")");
			// The update is skipped when no documents were found. Otherwise their export status
			// goes back to 0.
			if (!docIds.isEmpty())
				this.jdbcUpdate("update ld_document set ld_exportstatus=0 where ld_id in(" + docIdsString + ")");

			return true;
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public List<Archive> findByModeAndStatusAndType(int mode, int status, int type, Long tenantId) {
		// When the storing check fails, an empty list comes back without querying.
		if (!checkStoringAspect())
			return new ArrayList<>();

		try {
			return findByWhere(ENTITY + DOT_MODE_EQUAL + mode + AND + ENTITY
					+ ".status = " + status + AND + ENTITY + ".type = " + type
					+ (tenantId == null ? "" : AND + ENTITY + DOT_TENANT_ID_EQUAL + tenantId),
					ORDER_BY + ENTITY + CREATION_ASC, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}
}
