// Stand-in of the host server: the base of its SOAP services.
package com.belrorel.webservice;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.user.User;

public abstract class AbstractService {

	/**
	 * The user of the session sid
	 */
	protected User validateSession(String sid) throws WebserviceException, PersistenceException {
		Session session = SessionManager.get().get(sid);
		if (session == null)
			throw new WebserviceException("Invalid session " + sid, null);
		return session.getUser();
	}

	/**
	 * The stand-in's administrator is the user admin
	 */
	protected void checkAdministrator(String sid) throws WebserviceException, PersistenceException {
		if (!"admin".equals(validateSession(sid).getUsername()))
			throw new WebserviceException("The user is not an administrator", null);
	}
}
