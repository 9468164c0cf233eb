package com.ibm.btt.base;

/**
 * Stand-in for the BTT framework's operation step (the host framework is not available here):
 * only what the aspect calls and what a host needs to fill it.
 */
public class OperationStep {

	private String name;
	private BTTOperation operation;
	private KeyedCollection params;

	public OperationStep(String name, BTTOperation operation, KeyedCollection params) {
		this.name = name;
		this.operation = operation;
		this.params = params;
	}

	/**
	 * The host calls this after the step has run; the aspect is woven after it.
	 */
	public void postExecute(Object result) {
	}

	public String getName() {
		return name;
	}

	public BTTOperation getOperation() {
		return operation;
	}

	public KeyedCollection getParams() {
		return params;
	}
}
