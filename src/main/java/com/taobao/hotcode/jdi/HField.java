/*
 * Wraps a JDI field so that queries go to the underlying field, its type comes back wrapped, and a
 * field passed to compareTo is unwrapped first. The constructor used fixes the kind: a plain field
 * takes its modifiers from the underlying field, while a versioned one reports fixed modifiers and
 * carries a proxy field.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.Type;

/**
 * Field wrapper. A versioned field carries the proxy field that the target really holds, and
 * reports the modifiers it was given in place of its own.
 */
public class HField extends HTypeComponent implements Field {

    private final Field proxyField;

    private final int modifiers;

    /**
     * Set only by the constructor; it decides which source modifiers() reads.
     */
    private final boolean versioned;

    /**
     * Plain field: proxyField() returns null, and the stored modifiers of 0 are never reported.
     */
    public HField(HVirtualMachine virtualMachine, Field underlying) {
	super(virtualMachine, underlying);
	this.proxyField = null;
	this.modifiers = 0;
	this.versioned = false;
    }

    public HField(HVirtualMachine virtualMachine, Field underlying, Field proxyField, int modifiers) {
	super(virtualMachine, underlying);
	this.proxyField = proxyField;
	this.modifiers = modifiers;
	this.versioned = true;
    }

    @Override
    protected Field underlying() {
	return (Field) super.underlying();
    }

    public boolean isVersionedField() {
	return versioned;
    }

    public Field proxyField() {
	return proxyField;
    }

    @Override
    public int modifiers() {
	// For example, a versioned field built with modifiers 2 reports 2, whatever the underlying
	// field declares.
	return versioned ? modifiers : super.modifiers();
    }

    @Override
    public String typeName() {
	return underlying().typeName();
    }

    @Override
    public Type type() throws ClassNotLoadedException {
	return HWrapper.wrap(hVirtualMachine(), underlying().type());
    }

    @Override
    public boolean isTransient() {
	return underlying().isTransient();
    }

    @Override
    public boolean isVolatile() {
	return underlying().isVolatile();
    }

    @Override
    public boolean isEnumConstant() {
	return underlying().isEnumConstant();
    }

    @Override
    public int compareTo(Field o) {
	return underlying().compareTo(HWrapper.unwrap(o));
    }
}
