package com.taobao.hotcode.jdi;

import com.sun.jdi.FloatType;

/**
 * Provides access to the float in the target VM.
 */
public class HFloatType extends HPrimitiveType implements FloatType {
    /**
     * Adds no behaviour. It only narrows the stored mirror to FloatType.
     */
    public HFloatType(HVirtualMachine virtualMachine, FloatType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected FloatType underlying(){
        return (FloatType)super.underlying();
    }
}
