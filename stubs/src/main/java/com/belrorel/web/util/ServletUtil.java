// Stand-in of the host server: its servlet utilities.
package com.belrorel.web.util;

import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.gui.common.client.ServerException;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {

	/**
	 * The session named by the request's sid parameter
	 */
	public static Session validateSession(HttpServletRequest request) throws ServerException {
		Session session = SessionManager.get().get(request.getParameter("sid"));
		if (session == null)
			throw new ServerException("Invalid session");
		return session;
	}
}
