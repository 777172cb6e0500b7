// Stand-in of the host server: the template bean of the GUI.
package com.belrorel.gui.common.client.beans;

import java.io.Serializable;

public class GUITemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Package-private: read by GUIIncrementalArchive.getTemplateIds()
	 */
	long getId() {
		return id;
	}
}
