// Stand-in of the host server: the base of its remote services for the web interface. The
// session of a call is the one bound to the calling thread.
package com.belrorel.web.service;

import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.gui.common.client.ServerException;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;

public abstract class AbstractRemoteService extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected Session validateSession() throws ServerException {
		Session session = SessionManager.get().getCurrent();
		if (session == null)
			throw new ServerException("Invalid session");
		return session;
	}

	/**
	 * Logs the error and throws it to the caller as a ServerException
	 */
	protected Object throwServerException(Session session, Logger logger, Exception t) throws ServerException {
		logger.error(t.getMessage(), t);
		throw new ServerException(t.getMessage());
	}

	/**
	 * Runs the operation on behalf of the session, in the calling thread
	 */
	protected void executeLongRunningOperation(String name, Runnable runnable, Session session) {
		Session previous = SessionManager.get().getCurrent();
		SessionManager.get().bind(session);
		try {
			runnable.run();
		} finally {
			SessionManager.get().bind(previous);
		}
	}
}
