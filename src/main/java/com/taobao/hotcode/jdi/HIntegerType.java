package com.taobao.hotcode.jdi;

import com.sun.jdi.IntegerType;

/**
 * Provides access to the int in the target VM.
 */
public class HIntegerType extends HPrimitiveType implements IntegerType {
    /**
     * Adds no behaviour. It only narrows the stored mirror to IntegerType.
     */
    public HIntegerType(HVirtualMachine virtualMachine, IntegerType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected IntegerType underlying(){
        return (IntegerType)super.underlying();
    }
}
