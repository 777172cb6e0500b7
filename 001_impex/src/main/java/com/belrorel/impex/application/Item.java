package com.belrorel.impex.application;

/**
 * An entry of a combo box: the value it stands for and the label it shows
 */
public class Item {

	private final String value;

	private final String label;

	public Item(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public Object getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Item))
			return false;
		Item other = (Item) obj;
		return java.util.Objects.equals(value, other.value) && java.util.Objects.equals(label, other.label);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(value, label);
	}

	@Override
	public String toString() {
		return label;
	}
}
