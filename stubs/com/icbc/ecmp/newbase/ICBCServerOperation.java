package com.icbc.ecmp.newbase;

import com.ibm.btt.base.BTTOperation;
import com.ibm.btt.base.KeyedCollection;

/**
 * Stand-in for the ECMP server framework's operation (that framework is not available here); the
 * aspect reads the step return code through it when appType is 5.
 */
public class ICBCServerOperation extends BTTOperation {

	public ICBCServerOperation(String name, KeyedCollection context) {
		super(name, context);
	}
}
