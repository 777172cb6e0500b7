// Stand-in of the host server: the incremental archive bean of the GUI.
package com.belrorel.gui.common.client.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GUIIncrementalArchive implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String prefix;
	private int type;
	private int frequency;
	private Long aosManagerId;
	private GUIFolder folder;
	private List<GUITemplate> templates;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public Long getAosManagerId() {
		return aosManagerId;
	}

	public void setAosManagerId(Long aosManagerId) {
		this.aosManagerId = aosManagerId;
	}

	public GUIFolder getFolder() {
		return folder;
	}

	public void setFolder(GUIFolder folder) {
		this.folder = folder;
	}

	public void setTemplates(List<GUITemplate> templates) {
		this.templates = templates;
	}

	/**
	 * The ids of the templates, empty when there are none
	 */
	public Collection<Long> getTemplateIds() {
		List<Long> ids = new ArrayList<Long>();
		if (templates != null)
			for (GUITemplate template : templates)
				ids.add(template.getId());
		return ids;
	}
}
