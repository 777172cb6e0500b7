// Stand-in of the host server: the data access of its documents.
package com.belrorel.core.document;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public interface DocumentDAO extends PersistentObjectDAO<Document> {

	/**
	 * The document with the custom id, or null
	 */
	Document findByCustomId(String customId, long tenantId) throws PersistenceException;

	List<Document> findByFileNameAndParentFolderId(long folderId, String fileName, Long excludeId, long tenantId,
			Integer max) throws PersistenceException;

	List<Long> findDocIdByFolder(long folderId, Integer max) throws PersistenceException;

	void saveDocumentHistory(Document doc, DocumentHistory history) throws PersistenceException;

	/**
	 * Runs an SQL query with named parameters
	 */
	<R> List<R> query(String sql, Map<String, Object> parameters, RowMapper<R> rowMapper, Integer max)
			throws PersistenceException;
}
