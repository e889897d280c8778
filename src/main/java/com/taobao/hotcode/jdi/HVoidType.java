/*
 * Wrapper for the JDI void type; adds nothing to HType beyond narrowing underlying() to VoidType.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.VoidType;

public class HVoidType extends HType implements VoidType {

    public HVoidType(HVirtualMachine virtualMachine, VoidType underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected VoidType underlying() {
	return (VoidType) super.underlying();
    }

}
