/*
 * Wraps a JDI StringReference, narrowing underlying() and returning the debuggee string's contents
 * straight from the underlying reference.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.StringReference;

public class HStringReference extends HObjectReference implements StringReference {

	public HStringReference(HVirtualMachine virtualMachine, StringReference underlying) {
		super(virtualMachine,underlying);
	}

	@Override
	protected StringReference underlying() {
		return (StringReference) super.underlying();
	}

	@Override
	public String value() {
		return underlying().value();
	}

}
