// Stand-in of the host server: Hibernate data access of the generic records.
package com.belrorel.core.generic;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HibernateGenericDAO extends HibernatePersistentObjectDAO<Generic> implements GenericDAO {

	public HibernateGenericDAO() {
		super(Generic.class);
	}

	@Override
	public List<Generic> findByTypeAndSubtype(String type, String subtype, Long qualifier, Long tenantId)
			throws PersistenceException {
		Map<String, Object> params = new HashMap<>();
		StringBuilder where = new StringBuilder(ENTITY + ".type = :type");
		params.put("type", type);
		if (subtype != null) {
			where.append(" and " + ENTITY + ".subtype = :subtype");
			params.put("subtype", subtype);
		}
		if (qualifier != null) {
			where.append(" and " + ENTITY + ".qualifier = :qualifier");
			params.put("qualifier", qualifier);
		}
		if (tenantId != null) {
			where.append(" and " + ENTITY + ".tenantId = :tenantId");
			params.put("tenantId", tenantId);
		}
		return findByWhere(where.toString(), params, null, null);
	}
}
