package com.ibm.btt.base;

/**
 * Stand-in for the BTT framework's data field (the host framework is not available here). The
 * value stays in the private field "value", which the aspect reads by reflection.
 */
public class DataField {

	private Object value;

	public DataField(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
