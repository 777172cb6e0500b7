// Stand-in of the host server: a generic record, typed by type and subtype, with free values.
package com.belrorel.core.generic;

import com.belrorel.core.PersistentObject;

import java.util.HashMap;
import java.util.Map;

public class Generic extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String type;

	private String subtype;

	private Long qualifier;

	private Long integer1;

	private Long integer2;

	private Double double1;

	private Double double2;

	private String string1;

	private String string2;

	private Map<String, String> values = new HashMap<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public Long getInteger1() {
		return integer1;
	}

	public void setInteger1(Long integer1) {
		this.integer1 = integer1;
	}

	public Long getInteger2() {
		return integer2;
	}

	public void setInteger2(Long integer2) {
		this.integer2 = integer2;
	}

	public Double getDouble1() {
		return double1;
	}

	public void setDouble1(Double double1) {
		this.double1 = double1;
	}

	public Double getDouble2() {
		return double2;
	}

	public void setDouble2(Double double2) {
		this.double2 = double2;
	}

	public String getString1() {
		return string1;
	}

	public void setString1(String string1) {
		this.string1 = string1;
	}

	public String getString2() {
		return string2;
	}

	public void setString2(String string2) {
		this.string2 = string2;
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	/**
	 * Values are kept as text
	 */
	public void setValue(String name, Object value) {
		values.put(name, value != null ? value.toString() : null);
	}
}
