// Stand-in of the host server: an extended attribute of a document or template.
package com.belrorel.core.metadata;

import java.io.Serializable;
import java.util.Date;

public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_STRING = 0;

	public static final int TYPE_INT = 1;

	public static final int TYPE_DOUBLE = 2;

	public static final int TYPE_DATE = 3;

	private String name;

	private int type = TYPE_STRING;

	private String label;

	private String parent;

	private int mandatory = 0;

	private int hidden = 0;

	private int readonly = 0;

	private int multiple = 0;

	private int editor = 0;

	private long setId = 0;

	private String stringValue;

	private Long intValue;

	private Double doubleValue;

	private Date dateValue;

	private Boolean booleanValue;

	public Attribute() {
	}

	public Attribute(Attribute source) {
		this.name = source.name;
		this.type = source.type;
		this.label = source.label;
		this.parent = source.parent;
		this.mandatory = source.mandatory;
		this.hidden = source.hidden;
		this.readonly = source.readonly;
		this.multiple = source.multiple;
		this.editor = source.editor;
		this.setId = source.setId;
		this.stringValue = source.stringValue;
		this.intValue = source.intValue;
		this.doubleValue = source.doubleValue;
		this.dateValue = source.dateValue;
		this.booleanValue = source.booleanValue;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public int getMandatory() {
		return mandatory;
	}

	public void setMandatory(int mandatory) {
		this.mandatory = mandatory;
	}

	public int getHidden() {
		return hidden;
	}

	public void setHidden(int hidden) {
		this.hidden = hidden;
	}

	public int getReadonly() {
		return readonly;
	}

	public void setReadonly(int readonly) {
		this.readonly = readonly;
	}

	public int getMultiple() {
		return multiple;
	}

	public void setMultiple(int multiple) {
		this.multiple = multiple;
	}

	public int getEditor() {
		return editor;
	}

	public void setEditor(int editor) {
		this.editor = editor;
	}

	public long getSetId() {
		return setId;
	}

	public void setSetId(long setId) {
		this.setId = setId;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public Long getIntValue() {
		return intValue;
	}

	public void setIntValue(Long intValue) {
		this.intValue = intValue;
	}

	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	public Boolean getBooleanValue() {
		return booleanValue;
	}

	public void setBooleanValue(Boolean booleanValue) {
		this.booleanValue = booleanValue;
	}
}
