/*
 * Wraps a JDI PrimitiveValue and answers each conversion accessor by forwarding to the wrapped
 * value, so results equal what the wrapped value itself returns.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.PrimitiveValue;

/**
 * @see com.sun.jdi.PrimitiveValue
 */
public class HPrimitiveValue extends HValue implements PrimitiveValue {

    public HPrimitiveValue(HVirtualMachine virtualMachine, PrimitiveValue underlying) {
        super(virtualMachine, underlying);
    }

    /**
     * The cast holds because the constructor accepts only a PrimitiveValue.
     */
    @Override
    protected PrimitiveValue underlying() {
        return (PrimitiveValue) super.underlying();
    }

    /**
     * No conversion is done here; the wrapped value applies JDI's own widening and narrowing, so
     * intValue on a wrapped double returns it narrowed to an int.
     */
    public boolean booleanValue() {
        return underlying().booleanValue();
    }

    public byte byteValue() {
        return underlying().byteValue();
    }

    public char charValue() {
        return underlying().charValue();
    }

    public double doubleValue() {
        return underlying().doubleValue();
    }

    public float floatValue() {
        return underlying().floatValue();
    }

    public int intValue() {
        return underlying().intValue();
    }

    public long longValue() {
        return underlying().longValue();
    }

    public short shortValue() {
        return underlying().shortValue();
    }

}
