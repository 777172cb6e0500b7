// Stand-in of the host server: a named counter of an object.
package com.belrorel.core.sequence;

import com.belrorel.core.PersistentObject;

public class Sequence extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;

	private long objectId;

	private long value;

	public void setName(String name) {
		this.name = name;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
