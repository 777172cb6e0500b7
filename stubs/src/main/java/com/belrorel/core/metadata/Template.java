// Stand-in of the host server: a template, the set of extended attributes of its documents.
package com.belrorel.core.metadata;

import com.belrorel.core.PersistentObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Template extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;

	private String description;

	private Map<String, Attribute> attributes = new HashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<String, Attribute> getAttributes() {
		return attributes;
	}

	public Collection<String> getAttributeNames() {
		return attributes.keySet();
	}

	public Attribute getAttribute(String name) {
		return attributes.get(name);
	}
}
