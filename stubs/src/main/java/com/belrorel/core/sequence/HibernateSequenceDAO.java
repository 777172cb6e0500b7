// Stand-in of the host server: Hibernate data access of the named counters.
package com.belrorel.core.sequence;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import java.util.List;
import java.util.Map;

public class HibernateSequenceDAO extends HibernatePersistentObjectDAO<Sequence> implements SequenceDAO {

	public HibernateSequenceDAO() {
		super(Sequence.class);
	}

	@Override
	public synchronized void next(String sequence, long objectId, long tenantId) {
		reset(sequence, objectId, tenantId, getCurrentValue(sequence, objectId, tenantId) + 1);
	}

	@Override
	public long getCurrentValue(String sequence, long objectId, long tenantId) {
		Sequence seq = find(sequence, objectId, tenantId);
		return seq != null ? seq.getValue() : 0L;
	}

	@Override
	public synchronized void reset(String sequence, long objectId, long tenantId, long value) {
		Sequence seq = find(sequence, objectId, tenantId);
		if (seq == null) {
			seq = new Sequence();
			seq.setName(sequence);
			seq.setObjectId(objectId);
			seq.setTenantId(tenantId);
		}
		seq.setValue(value);
		try {
			store(seq);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}
	}

	private Sequence find(String sequence, long objectId, long tenantId) {
		try {
			List<Sequence> list = findByWhere(ENTITY + ".name = :name and " + ENTITY + ".objectId = :objectId and "
					+ ENTITY + ".tenantId = :tenantId", Map.of("name", sequence, "objectId", objectId, "tenantId",
							tenantId), null, 1);
			return list.isEmpty() ? null : list.get(0);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
