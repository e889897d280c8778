package com.taobao.hotcode.jdi;

import com.sun.jdi.DoubleValue;

/**
 * A primitive value representing a Java double in the target VM.
 */
public class HDoubleValue extends HPrimitiveValue implements DoubleValue {
    public HDoubleValue(HVirtualMachine virtualMachine, DoubleValue underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected DoubleValue underlying(){
        return (DoubleValue)super.underlying();
    }

    /**
     * Returns the value of this mirror.
     *
     * @return the double value of this mirror.
     */
    @Override
    public double value(){
        return underlying().value();
    }

    @Override
    public int compareTo(DoubleValue o){
        // The argument is unwrapped first so that the underlying DoubleValue compares against an
        // underlying mirror, not a proxy.
        return underlying().compareTo(HWrapper.unwrap(o));
    }
}
