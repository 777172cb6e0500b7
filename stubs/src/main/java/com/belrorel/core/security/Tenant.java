// Stand-in of the host server: a tenant, an independent set of users and documents.
package com.belrorel.core.security;

import com.belrorel.core.PersistentObject;

public class Tenant extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
