/*
 * Wraps a JDI interface type so that its superinterfaces, subinterfaces and implementors come back
 * as wrapped types of the same wrapping VM. The fake-name constructor hands that name on to the
 * reference type base.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;

import java.util.List;

/**
 * Interface type wrapper. Every list of types it returns is wrapped.
 */
public class HInterfaceType extends HReferenceType implements InterfaceType {

    public HInterfaceType(HVirtualMachine virtualMachine, InterfaceType underlying, String fakeName) {
	super(virtualMachine, underlying, fakeName);
    }

    public HInterfaceType(HVirtualMachine virtualMachine, InterfaceType underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected InterfaceType underlying() {
	return (InterfaceType) super.underlying();
    }

    @Override
    public List<InterfaceType> superinterfaces() {
	return HWrapper.wrapInterfaceTypes(hVirtualMachine(), underlying().superinterfaces());
    }

    @Override
    public List<InterfaceType> subinterfaces() {
	return HWrapper.wrapInterfaceTypes(hVirtualMachine(), underlying().subinterfaces());
    }

    /**
     * Implementors are class types, so they go through the class-type list wrapper rather than the
     * interface one.
     */
    @Override
    public List<ClassType> implementors() {
	return HWrapper.wrapClassTypes(hVirtualMachine(), underlying().implementors());
    }
}
