// Stand-in of the host server: the data access of the documents' versions.
package com.belrorel.core.document;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

import java.util.List;
import java.util.Map;

public interface VersionDAO extends PersistentObjectDAO<Version> {

	/**
	 * The versions of a document, the newest first
	 */
	List<Version> findByDocId(long docId) throws PersistenceException;

	<R> List<R> queryForList(String sql, Map<String, Object> parameters, Class<R> elementType, Integer max)
			throws PersistenceException;
}
