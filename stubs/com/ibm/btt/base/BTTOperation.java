package com.ibm.btt.base;

/**
 * Stand-in for the BTT framework's operation (the host framework is not available here): a name,
 * a context, and the return code of the step that ran last, which the host sets.
 */
public class BTTOperation {

	private String name;
	private KeyedCollection context;
	private int operationStepRC;

	public BTTOperation(String name, KeyedCollection context) {
		this.name = name;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public KeyedCollection getContext() {
		return context;
	}

	public int getOperationStepRC() {
		return operationStepRC;
	}

	public void setOperationStepRC(int rc) {
		operationStepRC = rc;
	}
}
