// Stand-in of the host server: Hibernate data access of the users.
package com.belrorel.core.security.user;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import java.util.List;
import java.util.Map;

public class HibernateUserDAO extends HibernatePersistentObjectDAO<User> implements UserDAO {

	public HibernateUserDAO() {
		super(User.class);
	}

	@Override
	public User findByUsername(String username) throws PersistenceException {
		List<User> users = findByWhere(ENTITY + ".username = :username", Map.of("username", username), null, 1);
		return users.isEmpty() ? null : users.get(0);
	}
}
