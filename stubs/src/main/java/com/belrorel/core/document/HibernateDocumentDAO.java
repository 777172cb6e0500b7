// Stand-in of the host server: Hibernate data access of its documents.
package com.belrorel.core.document;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class HibernateDocumentDAO extends HibernatePersistentObjectDAO<Document> implements DocumentDAO {

	public HibernateDocumentDAO() {
		super(Document.class);
	}

	@Override
	public Document findByCustomId(String customId, long tenantId) throws PersistenceException {
		if (customId == null)
			return null;
		List<Document> docs = findByWhere(ENTITY + ".customId = :customId and " + ENTITY + ".tenantId = :tenantId",
				Map.of("customId", customId, "tenantId", tenantId), null, 1);
		return docs.isEmpty() ? null : docs.get(0);
	}

	@Override
	public List<Document> findByFileNameAndParentFolderId(long folderId, String fileName, Long excludeId,
			long tenantId, Integer max) throws PersistenceException {
		return findByWhere(
				ENTITY + ".folder.id = :folderId and " + ENTITY + ".fileName = :fileName and " + ENTITY
						+ ".tenantId = :tenantId and " + ENTITY + ".id <> :excludeId",
				Map.of("folderId", folderId, "fileName", fileName, "tenantId", tenantId, "excludeId",
						excludeId != null ? excludeId : 0L),
				null, max);
	}

	@Override
	public List<Long> findDocIdByFolder(long folderId, Integer max) throws PersistenceException {
		return queryForList("select ld_id from ld_document where ld_deleted=0 and ld_folderid = :folderId",
				Map.of("folderId", folderId), Long.class, max);
	}

	@Override
	public void saveDocumentHistory(Document doc, DocumentHistory history) throws PersistenceException {
		history.setDocument(doc);
		execute(session -> session.save(history));
	}

	@Override
	public <R> List<R> query(String sql, Map<String, Object> parameters, RowMapper<R> rowMapper, Integer max)
			throws PersistenceException {
		try {
			return namedJdbc(max).query(sql, parameters != null ? parameters : Map.of(), rowMapper);
		} catch (RuntimeException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
