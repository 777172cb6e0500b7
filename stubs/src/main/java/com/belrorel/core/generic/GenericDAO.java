// Stand-in of the host server: the data access of the generic records.
package com.belrorel.core.generic;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

import java.util.List;

public interface GenericDAO extends PersistentObjectDAO<Generic> {

	/**
	 * The records of the type; a null subtype, qualifier or tenant matches any
	 */
	List<Generic> findByTypeAndSubtype(String type, String subtype, Long qualifier, Long tenantId)
			throws PersistenceException;
}
