// Stand-in of the host server: the Hibernate base of its DAOs, HQL through Hibernate and SQL
// through spring-jdbc.
package com.belrorel.core;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class HibernatePersistentObjectDAO<T> implements PersistentObjectDAO<T> {

	protected static final String ENTITY = "_entity";

	protected Logger log = LoggerFactory.getLogger(HibernatePersistentObjectDAO.class);

	protected Class<T> entityClass;

	@Resource(name = "SessionFactory")
	protected SessionFactory sessionFactory;

	@Resource(name = "DataSource")
	protected DataSource dataSource;

	protected HibernatePersistentObjectDAO(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * Runs the work in a session and transaction of its own
	 */
	protected <R> R execute(Function<Session, R> work) throws PersistenceException {
		try (Session session = sessionFactory.openSession()) {
			Transaction tx = session.beginTransaction();
			try {
				R result = work.apply(session);
				tx.commit();
				return result;
			} catch (RuntimeException e) {
				tx.rollback();
				throw e;
			}
		} catch (RuntimeException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	@Override
	public T findById(long id) throws PersistenceException {
		return execute(session -> session.get(entityClass, id));
	}

	@Override
	public List<T> findAll() throws PersistenceException {
		return findByWhere(null, null, null);
	}

	@Override
	public List<T> findAll(long tenantId) throws PersistenceException {
		return findByWhere(ENTITY + ".tenantId=" + tenantId, null, null);
	}

	@Override
	public List<T> findByWhere(String where, String order, Integer max) throws PersistenceException {
		return findByWhere(where, null, order, max);
	}

	public List<T> findByWhere(String where, Map<String, Object> parameters, String order, Integer max)
			throws PersistenceException {
		String hql = "from " + entityClass.getName() + " " + ENTITY + " where " + ENTITY + ".deleted=0"
				+ (where != null && !where.isBlank() ? " and (" + where + ")" : "") + (order != null ? " " + order : "");
		return execute(session -> {
			Query<T> query = session.createQuery(hql, entityClass);
			if (parameters != null)
				parameters.forEach(query::setParameter);
			if (max != null)
				query.setMaxResults(max);
			return query.list();
		});
	}

	@Override
	public void store(T entity) throws PersistenceException {
		if (checkStoringAspect())
			saveOrUpdate(entity);
	}

	@Override
	public void delete(long id) throws PersistenceException {
		delete(id, 1);
	}

	/**
	 * Marks the object as deleted with the given code
	 */
	public void delete(long id, int code) throws PersistenceException {
		if (!checkStoringAspect())
			return;
		T entity = findById(id);
		if (entity != null) {
			((PersistentObject) entity).setDeleted(code);
			saveOrUpdate(entity);
		}
	}

	@Override
	public void initialize(T entity) {
		refresh(entity);
	}

	@Override
	public void bulkUpdate(String expression, Map<String, Object> parameters) throws PersistenceException {
		execute(session -> {
			Query<?> query = session.createQuery("update " + entityClass.getName() + " " + expression);
			if (parameters != null)
				parameters.forEach(query::setParameter);
			return query.executeUpdate();
		});
	}

	protected boolean checkStoringAspect() {
		return RunLevel.current().aspectEnabled("storing");
	}

	protected void saveOrUpdate(T entity) throws PersistenceException {
		execute(session -> {
			session.saveOrUpdate(entity);
			return null;
		});
	}

	/**
	 * Reloads a stored object's state; errors are only logged
	 */
	protected void refresh(T entity) {
		if (entity == null || ((PersistentObject) entity).getId() == 0)
			return;
		try {
			execute(session -> {
				session.refresh(entity);
				return null;
			});
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}
	}

	protected <R> List<R> queryForList(String sql, Class<R> elementType) throws PersistenceException {
		return queryForList(sql, elementType, null);
	}

	protected <R> List<R> queryForList(String sql, Class<R> elementType, Integer max) throws PersistenceException {
		return queryForList(sql, null, elementType, max);
	}

	/**
	 * Runs an SQL query with named parameters whose rows are single values
	 */
	public <R> List<R> queryForList(String sql, Map<String, Object> parameters, Class<R> elementType, Integer max)
			throws PersistenceException {
		try {
			return namedJdbc(max).queryForList(sql, parameters != null ? parameters : Map.of(), elementType);
		} catch (RuntimeException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * SQL with named parameters on the host's database, returning at most max rows when given
	 */
	protected NamedParameterJdbcTemplate namedJdbc(Integer max) {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		if (max != null)
			jdbc.setMaxRows(max);
		return new NamedParameterJdbcTemplate(jdbc);
	}

	protected void jdbcUpdate(String statement) throws PersistenceException {
		try {
			new JdbcTemplate(dataSource).update(statement);
		} catch (RuntimeException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Marks as deleted the rows of the table dated more than ttl days ago; returns their number
	 */
	protected int cleanOldRecords(int ttl, String tableName) throws PersistenceException {
		if (ttl <= 0)
			return 0;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -ttl);
		try {
			return new JdbcTemplate(dataSource).update(
					"update " + tableName + " set ld_deleted=1 where ld_deleted=0 and ld_date < ?",
					new Date(cal.getTimeInMillis()));
		} catch (RuntimeException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
