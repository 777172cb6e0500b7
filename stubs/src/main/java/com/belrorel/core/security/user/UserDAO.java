// Stand-in of the host server: the data access of the users.
package com.belrorel.core.security.user;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

public interface UserDAO extends PersistentObjectDAO<User> {

	/**
	 * The user with the username, or null
	 */
	User findByUsername(String username) throws PersistenceException;
}
