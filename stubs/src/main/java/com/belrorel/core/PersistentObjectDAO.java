// Stand-in of the host server: the data access interface of its persistent entities.
package com.belrorel.core;

import java.util.List;
import java.util.Map;

public interface PersistentObjectDAO<T> {

	/**
	 * The object with the given id, deleted or not, or null
	 */
	T findById(long id) throws PersistenceException;

	/**
	 * All the objects not deleted
	 */
	List<T> findAll() throws PersistenceException;

	List<T> findAll(long tenantId) throws PersistenceException;

	/**
	 * Objects not deleted matching an HQL condition on the alias _entity; order is a whole
	 * "order by" clause
	 */
	List<T> findByWhere(String where, String order, Integer max) throws PersistenceException;

	void store(T entity) throws PersistenceException;

	/**
	 * Marks the object as deleted
	 */
	void delete(long id) throws PersistenceException;

	/**
	 * Reloads the object's state from the database
	 */
	void initialize(T entity);

	/**
	 * Runs an HQL update on the entity, the expression being "set ... where ..."
	 */
	void bulkUpdate(String expression, Map<String, Object> parameters) throws PersistenceException;
}
