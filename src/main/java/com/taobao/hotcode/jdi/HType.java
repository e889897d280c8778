/*
 * Base wrapper for JDI types; passes the VM and underlying Type to HMirror and forwards name and
 * signature unchanged.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.Type;

public abstract class HType extends HMirror implements Type {

    public HType(HVirtualMachine virtualMachine, Type underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected Type underlying() {
	return (Type) super.underlying();
    }

    @Override
    public String name() {
	return underlying().name();
    }

    @Override
    public String signature() {
	return underlying().signature();
    }

}
