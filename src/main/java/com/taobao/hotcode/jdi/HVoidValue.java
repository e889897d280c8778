/*
 * Wrapper for a JDI void value; inherits type wrapping from HValue and only narrows underlying()
 * to VoidValue.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.VoidValue;

public class HVoidValue extends HValue implements VoidValue {

    public HVoidValue(HVirtualMachine virtualMachine, VoidValue underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected VoidValue underlying() {
	return (VoidValue) super.underlying();
    }

}
