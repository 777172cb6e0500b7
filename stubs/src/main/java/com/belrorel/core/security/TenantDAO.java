// Stand-in of the host server: the data access of the tenants.
package com.belrorel.core.security;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

public interface TenantDAO extends PersistentObjectDAO<Tenant> {

	String getTenantName(long tenantId) throws PersistenceException;
}
