// Stand-in of the host server: Hibernate data access of the system messages.
package com.belrorel.core.communication;

import com.belrorel.core.HibernatePersistentObjectDAO;

public class HibernateSystemMessageDAO extends HibernatePersistentObjectDAO<SystemMessage>
		implements SystemMessageDAO {

	public HibernateSystemMessageDAO() {
		super(SystemMessage.class);
	}
}
