package com.taobao.hotcode.jdi;

import com.sun.jdi.IntegerValue;

/**
 * A primitive value representing a Java int in the target VM.
 */
public class HIntegerValue extends HPrimitiveValue implements IntegerValue {
    public HIntegerValue(HVirtualMachine virtualMachine, IntegerValue underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected IntegerValue underlying(){
        return (IntegerValue)super.underlying();
    }

    /**
     * Returns the value of this mirror.
     *
     * @return the int value of this mirror.
     */
    @Override
    public int value(){
        return underlying().value();
    }

    @Override
    public int compareTo(IntegerValue o){
        // The argument is unwrapped so that the underlying mirror is compared with another
        // underlying mirror, never with a proxy.
        return underlying().compareTo(HWrapper.unwrap(o));
    }
}
