package com.taobao.hotcode.jdi;

import com.sun.jdi.BooleanType;

/**
 * Provides access to the boolean in the target VM.
 */
public class HBooleanType extends HPrimitiveType implements BooleanType {
    /**
     * Adds no behaviour. It only narrows the stored mirror so that underlying() returns a
     * BooleanType.
     */
    public HBooleanType(HVirtualMachine virtualMachine, BooleanType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected BooleanType underlying(){
        return (BooleanType)super.underlying();
    }
}
