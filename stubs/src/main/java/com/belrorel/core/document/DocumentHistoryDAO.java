// Stand-in of the host server: the data access of the histories.
package com.belrorel.core.document;

import com.belrorel.core.PersistenceException;

import java.util.List;
import java.util.Map;

public interface DocumentHistoryDAO {

	/**
	 * Runs an HQL query with named parameters
	 */
	List<Object> findByQuery(String query, Map<String, Object> parameters, Integer max) throws PersistenceException;
}
