/*
 * Persists and queries ImportFolderHistory entries. Both store variants end in the single-argument
 * store. That method writes only when the saveHistory run-level aspect is enabled, falls back to
 * the _importfolder user when no user id is set, and then hands the saved entry to EventCollector.
 * The document-aware variant first copies tenant, file name, size, id, color, folder id and
 * extended folder path from the document. Old rows are purged by age from the
 * ld_importfolder_history table.
 */
package com.belrorel.importfolder;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.RunLevel;
import com.belrorel.core.communication.EventCollector;
import com.belrorel.core.document.Document;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.sql.SqlUtil;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * Hibernate implementation of ImportFolderHistoryDAO<br>
 */
public class HibernateImportFolderHistoryDAO extends HibernatePersistentObjectDAO<ImportFolderHistory>
		implements ImportFolderHistoryDAO {

	@Resource(name = "FolderDAO")
	private FolderDAO folderDAO;

	@Resource(name = "UserDAO")
	private UserDAO userDAO;

	private HibernateImportFolderHistoryDAO() {
		super(ImportFolderHistory.class);
		super.log = LoggerFactory.getLogger(HibernateImportFolderHistoryDAO.class);
	}

	@Override
	public List<ImportFolderHistory> findByImportFolderId(long importFolderId, String event) throws PersistenceException {
		// Filters by import folder id and, only when event is non-empty, by that event too, so a
		// null or empty event returns every event; results come newest first.
		StringBuilder query = new StringBuilder("_entity.importFolderId = '");
		query.append(importFolderId);
		query.append("'");
		if (StringUtils.isNotEmpty(event))
			query.append(" and _entity.event='" + SqlUtil.doubleQuotes(event) + "'");

		return findByWhere(query.toString(), "order by _entity.date desc", null);
	}

	@Override
	public void cleanOldHistories(int ttl) throws PersistenceException {
		String table = "ld_importfolder_history";
		// The number logged is whatever cleanOldRecords returns for the given ttl on this table.
		log.info("cleanOldHistories rows updated: {}", cleanOldRecords(ttl, table));
	}

	@Override
	public void store(ImportFolderHistory history) throws PersistenceException {
		// With the aspect disabled nothing is saved and no event is raised, for either store
		// variant.
		if (RunLevel.current().aspectEnabled("saveHistory")) {
			if (history.getUserId() == null)
				history.setUser(userDAO.findByUsername("_importfolder"));
			super.store(history);
			// Notify collected event
			EventCollector.get().newEvent(history);
		}
	}

	@Override
	public void store(ImportFolderHistory history, Document document) throws PersistenceException {
		// A null document skips the copying, and the history is stored as it was passed in.
		if (document != null) {
			history.setTenantId(document.getTenantId());
			history.setFilename(document.getFileName());
			history.setFileSize(document.getFileSize());

			history.setDocId(document.getId());
			history.setColor(document.getColor());

			// Folder id and path stay untouched when the document has no folder.
			if (document.getFolder() != null) {
				history.setFolderId(document.getFolder().getId());
				history.setPath(folderDAO.computePathExtended(document.getFolder().getId()));
			}
		}
		store(history);
	}

	public void setFolderDAO(FolderDAO folderDAO) {
		this.folderDAO = folderDAO;
	}

	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}
}
