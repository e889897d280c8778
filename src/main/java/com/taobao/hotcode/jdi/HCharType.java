package com.taobao.hotcode.jdi;

import com.sun.jdi.CharType;

/**
 * Provides access to the char in the target VM.
 */
public class HCharType extends HPrimitiveType implements CharType {
    /**
     * Adds no behaviour. It only narrows the stored mirror to CharType.
     */
    public HCharType(HVirtualMachine virtualMachine, CharType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected CharType underlying(){
        return (CharType)super.underlying();
    }
}
