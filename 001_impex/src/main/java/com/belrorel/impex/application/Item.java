package com.belrorel.impex.application;

import java.util.Objects;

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
		return Objects.equals(value, other.value) && Objects.equals(label, other.label);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, label);
	}

	@Override
	public String toString() {
		return label;
	}
}
