package com.taobao.hotcode.jdi;

import com.sun.jdi.BooleanValue;

/**
 * A primitive value representing a Java boolean in the target VM.
 */
public class HBooleanValue extends HPrimitiveValue implements BooleanValue {
    public HBooleanValue(HVirtualMachine virtualMachine, BooleanValue underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected BooleanValue underlying(){
        return (BooleanValue)super.underlying();
    }

    /**
     * Returns the value of this mirror.
     *
     * @return the boolean value of this mirror.
     */
    @Override
    public boolean value(){
        // JDI primitive mirrors are immutable, so repeated calls always return the same boolean.
        return underlying().value();
    }
}
