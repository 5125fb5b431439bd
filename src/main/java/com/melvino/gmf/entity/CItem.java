package com.melvino.gmf.entity;

/**
 * Spinner entry: an id with the text shown for it.
 */
public class CItem {
	private String id;
	private String value;

	public CItem(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String GetID() {
		return id;
	}

	public String GetValue() {
		return value;
	}

	/** ArrayAdapter shows this text. */
	@Override
	public String toString() {
		return value;
	}
}
