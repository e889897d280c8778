/*
 * Base wrapper for JDI values: forwards to the underlying Value and wraps its type so callers get
 * a type tied to this HVirtualMachine.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.Type;
import com.sun.jdi.Value;

abstract public class HValue extends HMirror implements Value {

    public HValue(HVirtualMachine virtualMachine, Value underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected Value underlying() {
	return (Value) super.underlying();
    }

    @Override
    public Type type() {
	return HWrapper.wrap(hVirtualMachine(), underlying().type());
    }

}
