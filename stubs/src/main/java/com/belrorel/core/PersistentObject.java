// Stand-in of the host server: the base of its persistent entities.
package com.belrorel.core;

import java.io.Serializable;

public abstract class PersistentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id = 0;

	/**
	 * Entities belong to the default tenant, the first one created, unless told otherwise
	 */
	private long tenantId = 1L;

	private int deleted = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	/**
	 * Two stored objects are equal when they have the same class and id; an object not yet stored
	 * is equal only to itself
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (id == 0 || obj == null || obj.getClass() != getClass())
			return false;
		return id == ((PersistentObject) obj).id;
	}

	@Override
	public int hashCode() {
		return id == 0 ? System.identityHashCode(this) : Long.hashCode(id);
	}
}
