// Stand-in of the host server: Hibernate data access of the tenants.
package com.belrorel.core.security;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

public class HibernateTenantDAO extends HibernatePersistentObjectDAO<Tenant> implements TenantDAO {

	public HibernateTenantDAO() {
		super(Tenant.class);
	}

	@Override
	public String getTenantName(long tenantId) throws PersistenceException {
		Tenant tenant = findById(tenantId);
		return tenant != null ? tenant.getName() : null;
	}
}
