/*
 * Wraps a JDI ShortValue: value() reads the underlying primitive, and compareTo unwraps its
 * argument so two raw JDI values are compared.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ShortValue;

public class HShortValue extends HPrimitiveValue implements ShortValue {

	public HShortValue(HVirtualMachine virtualMachine, ShortValue underlying) {
		super(virtualMachine,underlying);
	}

	@Override
	protected ShortValue underlying() {
		return (ShortValue) super.underlying();
	}

	@Override
	public short value() {
		return underlying().value();
	}

	@Override
	public int compareTo(ShortValue o) {
		return underlying().compareTo( HWrapper.unwrap(o) );
	}

}
