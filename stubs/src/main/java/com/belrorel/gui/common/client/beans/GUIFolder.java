// Stand-in of the host server: the folder bean of the GUI.
package com.belrorel.gui.common.client.beans;

import java.io.Serializable;

public class GUIFolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
