// Stand-in of the host server: a user's session.
package com.belrorel.core.security;

import com.belrorel.core.security.user.User;

public class Session {

	private final String sid;

	private final User user;

	private final String tenantName;

	public Session(String sid, User user, String tenantName) {
		this.sid = sid;
		this.user = user;
		this.tenantName = tenantName;
	}

	public String getSid() {
		return sid;
	}

	public User getUser() {
		return user;
	}

	public long getUserId() {
		return user.getId();
	}

	public long getTenantId() {
		return user.getTenantId();
	}

	public String getTenantName() {
		return tenantName;
	}
}
