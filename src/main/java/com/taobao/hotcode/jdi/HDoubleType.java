package com.taobao.hotcode.jdi;

import com.sun.jdi.DoubleType;

/**
 * Provides access to the double in the target VM.
 */
public class HDoubleType extends HPrimitiveType implements DoubleType {
    /**
     * Adds no behaviour. It only narrows the stored mirror so that underlying() returns a
     * DoubleType.
     */
    public HDoubleType(HVirtualMachine virtualMachine, DoubleType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected DoubleType underlying(){
        return (DoubleType)super.underlying();
    }
}
