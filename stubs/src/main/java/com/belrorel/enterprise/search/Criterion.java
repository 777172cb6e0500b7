// Stand-in of the host server: a criterion of a search.
package com.belrorel.enterprise.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The field is either a standard field name ("id", "fileName", ...) or, for an extended attribute
 * of a template, "&lt;name&gt; type:&lt;N&gt;".
 */
public class Criterion {

	private static final Pattern EXTENDED = Pattern.compile("(.+) type:(\\d+)");

	private int type;

	private String field;

	private String operator;

	private String composition;

	private String stringValue;

	private Long longValue;

	private Double doubleValue;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	/**
	 * The field without the " type:&lt;N&gt;" suffix: the attribute name, or the standard field
	 * name
	 */
	public String getFieldName() {
		if (field == null)
			return null;
		Matcher matcher = EXTENDED.matcher(field);
		return matcher.matches() ? matcher.group(1) : field;
	}

	public boolean isExtendedAttribute() {
		return field != null && EXTENDED.matcher(field).matches();
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getComposition() {
		return composition;
	}

	public void setComposition(String composition) {
		this.composition = composition;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String value) {
		this.stringValue = value;
	}

	public Long getLongValue() {
		return longValue;
	}

	public void setLongValue(Long value) {
		this.longValue = value;
	}

	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double value) {
		this.doubleValue = value;
	}
}
