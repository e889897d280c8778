package com.taobao.hotcode.jdi;

import com.sun.jdi.CharValue;

/**
 * A primitive value representing a Java char in the target VM.
 */
public class HCharValue extends HPrimitiveValue implements CharValue {
    public HCharValue(HVirtualMachine virtualMachine, CharValue underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected CharValue underlying(){
        return (CharValue)super.underlying();
    }

    /**
     * Returns the value of this mirror.
     *
     * @return the char value of this mirror.
     */
    @Override
    public char value(){
        return underlying().value();
    }

    @Override
    public int compareTo(CharValue o){
        // The argument is unwrapped so that the underlying mirror compares against an underlying
        // mirror, not a proxy.
        return underlying().compareTo(HWrapper.unwrap(o));
    }
}
