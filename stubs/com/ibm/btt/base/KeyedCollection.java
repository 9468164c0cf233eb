package com.ibm.btt.base;

import java.util.Hashtable;

/**
 * Stand-in for the BTT framework's keyed collection of data fields (the host framework is not
 * available here), used for a step's params and an operation's context.
 */
public class KeyedCollection {

	private Hashtable<String, Object> elements = new Hashtable<String, Object>();

	public void addElement(String name, Object element) {
		elements.put(name, element);
	}

	public Object tryGetElementAt(String name) {
		return elements.get(name);
	}

	/**
	 * The value of the named data field, or null when there is no such element.
	 */
	public Object tryGetValueAt(String name) {
		Object element = elements.get(name);
		return element == null ? null : ((DataField) element).getValue();
	}

	public Hashtable<String, Object> getElements() {
		return elements;
	}
}
