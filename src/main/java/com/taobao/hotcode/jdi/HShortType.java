/*
 * Wraps a JDI ShortType, narrowing underlying() to ShortType; everything else is inherited from
 * the primitive type wrapper.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ShortType;

public class HShortType extends HPrimitiveType implements ShortType {

	public HShortType(HVirtualMachine virtualMachine, ShortType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ShortType underlying() {
		return (ShortType) super.underlying();
	}

}
