// Stand-in of the host server: the data access of the named counters.
package com.belrorel.core.sequence;

public interface SequenceDAO {

	/**
	 * Increments the counter
	 */
	void next(String sequence, long objectId, long tenantId);

	long getCurrentValue(String sequence, long objectId, long tenantId);

	void reset(String sequence, long objectId, long tenantId, long value);
}
