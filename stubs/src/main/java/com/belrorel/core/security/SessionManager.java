// Stand-in of the host server: the open sessions, and the one bound to the calling thread.
package com.belrorel.core.security;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.user.User;
import com.belrorel.util.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	private final ThreadLocal<Session> current = new ThreadLocal<>();

	public static SessionManager get() {
		return INSTANCE;
	}

	/**
	 * Opens a session for the user
	 */
	public Session newSession(User user) throws PersistenceException {
		Session session = new Session(UUID.randomUUID().toString(), user,
				Context.get().getBean(TenantDAO.class).getTenantName(user.getTenantId()));
		sessions.put(session.getSid(), session);
		return session;
	}

	/**
	 * The session for a sid, or null
	 */
	public Session get(String sid) {
		return sid != null ? sessions.get(sid) : null;
	}

	/**
	 * Binds a session to the calling thread, or unbinds it with null
	 */
	public void bind(Session session) {
		current.set(session);
	}

	public Session getCurrent() {
		return current.get();
	}
}
