// Stand-in of the host server: its folder entity.
package com.belrorel.core.folder;

import com.belrorel.core.PersistentObject;

public class Folder extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_DEFAULT = 0;

	public static final int TYPE_WORKSPACE = 1;

	private String name;

	/**
	 * The root is its own parent
	 */
	private long parentId;

	private int type = TYPE_DEFAULT;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
