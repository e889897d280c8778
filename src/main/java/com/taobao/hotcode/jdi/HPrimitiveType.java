/*
 * Abstract wrapper base for JDI primitive types; it keeps the wrapped PrimitiveType and narrows
 * underlying() to that type.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.PrimitiveType;

/**
 * @see com.sun.jdi.PrimitiveType
 */
public abstract class HPrimitiveType extends HType implements PrimitiveType {

    public HPrimitiveType(HVirtualMachine virtualMachine, PrimitiveType underlying) {
        super(virtualMachine, underlying);
    }

    @Override
    protected PrimitiveType underlying() {
        return (PrimitiveType) super.underlying();
    }
}
