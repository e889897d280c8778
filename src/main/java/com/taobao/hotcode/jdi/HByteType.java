package com.taobao.hotcode.jdi;

import com.sun.jdi.ByteType;

/**
 * Provides access to the byte in the target VM.
 */
public class HByteType extends HPrimitiveType implements ByteType {
    /**
     * Adds no behaviour. It only narrows the stored mirror to ByteType.
     */
    public HByteType(HVirtualMachine virtualMachine, ByteType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected ByteType underlying(){
        return (ByteType)super.underlying();
    }
}
