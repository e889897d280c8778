package com.taobao.hotcode.jdi;

import com.sun.jdi.LongValue;

/**
 * A primitive value representing a Java long in the target VM.
 */
public class HLongValue extends HPrimitiveValue implements LongValue {
    public HLongValue(HVirtualMachine virtualMachine, LongValue underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected LongValue underlying(){
        return (LongValue)super.underlying();
    }

    /**
     * Returns the value of this mirror.
     *
     * @return the long value of this mirror.
     */
    @Override
    public long value(){
        return underlying().value();
    }

    @Override
    public int compareTo(LongValue o){
        // The argument is unwrapped so that the underlying mirror is compared with another
        // underlying mirror, never with a proxy.
        return underlying().compareTo(HWrapper.unwrap(o));
    }
}
