/*
 * Wraps a JDI method so that every mirror it returns, such as types, locations and local
 * variables, is wrapped with the same VM, while names, flags and bytecodes pass through. The
 * constructor used fixes the method as plain or versioned. A plain one reads its modifiers from
 * the underlying method; a versioned one reports the modifiers it was built with and carries a
 * proxy method. Arguments that are wrappers are unwrapped before they reach the underlying method.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Method wrapper. A versioned method carries the proxy method that the target really runs, and
 * reports the modifiers it was given in place of its own.
 */
public class HMethod extends HTypeComponent implements Method {

    /**
     * Null for a plain method; set only by the versioned constructor.
     */
    private final Method proxyMethod;

    private final int modifiers;

    /**
     * Decides whether modifiers() returns the stored value or the underlying method's own.
     */
    private final boolean versioned;

    public HMethod(HVirtualMachine virtualMachine, Method underlying) {
	super(virtualMachine, underlying);
	this.proxyMethod = null;
	this.modifiers = 0;
	this.versioned = false;
    }

    public HMethod(HVirtualMachine virtualMachine, Method underlying, Method proxyMethod, int modifiers) {
	super(virtualMachine, underlying);
	this.proxyMethod = proxyMethod;
	this.modifiers = modifiers;
	this.versioned = true;
    }

    @Override
    protected Method underlying() {
	return (Method) super.underlying();
    }

    /**
     * Callers can test this before using proxyMethod(), which returns null when this is false.
     */
    public boolean isVersionedMethod() {
	return versioned;
    }

    public Method proxyMethod() {
	return proxyMethod;
    }

    @Override
    public int modifiers() {
	// For example, a versioned method built with modifiers 1 reports 1. Flags such as isAbstract()
	// still come from the underlying method and are not derived from these modifiers.
	return versioned ? modifiers : super.modifiers();
    }

    @Override
    public String returnTypeName() {
	return underlying().returnTypeName();
    }

    @Override
    public Type returnType() throws ClassNotLoadedException {
	return HWrapper.wrap(hVirtualMachine(), underlying().returnType());
    }

    @Override
    public List<String> argumentTypeNames() {
	// These are plain strings, so the list is returned as it is, with no wrapping.
	return underlying().argumentTypeNames();
    }

    @Override
    public List<Type> argumentTypes() throws ClassNotLoadedException {
	// A fresh list is needed because each element must be wrapped. The underlying call throws
	// ClassNotLoadedException if an argument type is not loaded, and then nothing is wrapped. A
	// method with no arguments yields an empty list.
	List<Type> types = new ArrayList<Type>();
	for (Type t : underlying().argumentTypes()) {
	    types.add(HWrapper.wrap(hVirtualMachine(), t));
	}
	return types;
    }

    @Override
    public boolean isAbstract() {
	return underlying().isAbstract();
    }

    @Override
    public boolean isSynchronized() {
	return underlying().isSynchronized();
    }

    @Override
    public boolean isNative() {
	return underlying().isNative();
    }

    @Override
    public boolean isVarArgs() {
	return underlying().isVarArgs();
    }

    @Override
    public boolean isBridge() {
	return underlying().isBridge();
    }

    @Override
    public boolean isConstructor() {
	return underlying().isConstructor();
    }

    @Override
    public boolean isStaticInitializer() {
	return underlying().isStaticInitializer();
    }

    @Override
    public boolean isObsolete() {
	return underlying().isObsolete();
    }

    @Override
    public List<Location> allLineLocations() throws AbsentInformationException {
	// Without line information the underlying method throws AbsentInformationException and nothing
	// is wrapped.
	return HWrapper.wrapLocations(hVirtualMachine(), underlying().allLineLocations());
    }

    @Override
    public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
	return HWrapper.wrapLocations(hVirtualMachine(), underlying().allLineLocations(stratum, sourceName));
    }

    @Override
    public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException {
	return HWrapper.wrapLocations(hVirtualMachine(), underlying().locationsOfLine(lineNumber));
    }

    @Override
    public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber)
	    throws AbsentInformationException {
	return HWrapper.wrapLocations(hVirtualMachine(), underlying().locationsOfLine(stratum, sourceName, lineNumber));
    }

    @Override
    public Location locationOfCodeIndex(long codeIndex) {
	return HWrapper.wrap(hVirtualMachine(), underlying().locationOfCodeIndex(codeIndex));
    }

    @Override
    public List<LocalVariable> variables() throws AbsentInformationException {
	// Each local variable comes back as a wrapper, so its own type() and isVisible() also go
	// through the wrapper layer.
	return HWrapper.wrapLocalVariables(hVirtualMachine(), underlying().variables());
    }

    @Override
    public List<LocalVariable> variablesByName(String name) throws AbsentInformationException {
	return HWrapper.wrapLocalVariables(hVirtualMachine(), underlying().variablesByName(name));
    }

    @Override
    public List<LocalVariable> arguments() throws AbsentInformationException {
	return HWrapper.wrapLocalVariables(hVirtualMachine(), underlying().arguments());
    }

    @Override
    public byte[] bytecodes() {
	// Bytes are not mirrors, so the array passes through without wrapping.
	return underlying().bytecodes();
    }

    @Override
    public Location location() {
	return HWrapper.wrap(hVirtualMachine(), underlying().location());
    }

    @Override
    public int compareTo(Method o) {
	return underlying().compareTo(HWrapper.unwrap(o));
    }
}
