package com.taobao.hotcode.jdi;

import com.sun.jdi.ByteValue;

/**
 * A primitive value representing a Java byte in the target VM.
 */
public class HByteValue extends HPrimitiveValue implements ByteValue {
    public HByteValue(HVirtualMachine virtualMachine, ByteValue underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected ByteValue underlying(){
        return (ByteValue)super.underlying();
    }

    /**
     * Returns the value of this mirror.
     *
     * @return the byte value of this mirror.
     */
    @Override
    public byte value(){
        return underlying().value();
    }

    @Override
    public int compareTo(ByteValue o){
        // The argument is unwrapped so that the underlying mirror is compared with another
        // underlying mirror, never with a proxy.
        return underlying().compareTo(HWrapper.unwrap(o));
    }
}
