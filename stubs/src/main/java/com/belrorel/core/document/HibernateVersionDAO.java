// Stand-in of the host server: Hibernate data access of the documents' versions.
package com.belrorel.core.document;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import java.util.List;

public class HibernateVersionDAO extends HibernatePersistentObjectDAO<Version> implements VersionDAO {

	public HibernateVersionDAO() {
		super(Version.class);
	}

	@Override
	public List<Version> findByDocId(long docId) throws PersistenceException {
		return findByWhere(ENTITY + ".docId = " + docId, "order by " + ENTITY + ".id desc", null);
	}
}
