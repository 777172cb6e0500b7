// Stand-in of the host server: Hibernate data access of the histories.
package com.belrorel.core.document;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;

public class HibernateDocumentHistoryDAO extends HibernatePersistentObjectDAO<DocumentHistory>
		implements DocumentHistoryDAO {

	public HibernateDocumentHistoryDAO() {
		super(DocumentHistory.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Object> findByQuery(String query, Map<String, Object> parameters, Integer max)
			throws PersistenceException {
		return execute(session -> {
			Query<Object> q = session.createQuery(query);
			if (parameters != null)
				parameters.forEach(q::setParameter);
			if (max != null)
				q.setMaxResults(max);
			return q.list();
		});
	}
}
