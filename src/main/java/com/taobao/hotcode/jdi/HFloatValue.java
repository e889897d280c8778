package com.taobao.hotcode.jdi;

import com.sun.jdi.FloatValue;

/**
 * A primitive value representing a Java float in the target VM.
 */
public class HFloatValue extends HPrimitiveValue implements FloatValue {
    public HFloatValue(HVirtualMachine virtualMachine, FloatValue underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected FloatValue underlying(){
        return (FloatValue)super.underlying();
    }

    /**
     * Returns the value of this mirror.
     *
     * @return the float value of this mirror.
     */
    @Override
    public float value(){
        return underlying().value();
    }

    @Override
    public int compareTo(FloatValue o){
        // The argument is unwrapped so that the underlying mirror is compared with another
        // underlying mirror, never with a proxy.
        return underlying().compareTo(HWrapper.unwrap(o));
    }
}
