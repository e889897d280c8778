package com.taobao.hotcode.jdi;

import com.sun.jdi.LongType;

/**
 * Provides access to the long in the target VM.
 */
public class HLongType extends HPrimitiveType implements LongType {
    /**
     * Adds no behaviour. It only narrows the stored mirror to LongType.
     */
    public HLongType(HVirtualMachine virtualMachine, LongType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected LongType underlying(){
        return (LongType)super.underlying();
    }
}
