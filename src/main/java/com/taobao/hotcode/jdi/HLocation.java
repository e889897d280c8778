/*
 * Wraps a JDI location. Code index, source names, paths and line numbers pass straight through,
 * while the declaring type and the method come back as wrappers of the same VM. Callers can
 * therefore move from a location to its method without leaving the wrapper layer.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;

/**
 * Location wrapper. Its declaring type and method come back wrapped.
 */
public class HLocation extends HMirror implements Location {

    public HLocation(HVirtualMachine virtualMachine, Location underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected Location underlying() {
	return (Location) super.underlying();
    }

    @Override
    public ReferenceType declaringType() {
	return HWrapper.wrap(hVirtualMachine(), underlying().declaringType());
    }

    @Override
    public Method method() {
	return HWrapper.wrap(hVirtualMachine(), underlying().method());
    }

    @Override
    public long codeIndex() {
	return underlying().codeIndex();
    }

    @Override
    public String sourceName() throws AbsentInformationException {
	// Source queries may throw AbsentInformationException from the underlying location; it is not
	// caught here.
	return underlying().sourceName();
    }

    @Override
    public String sourceName(String stratum) throws AbsentInformationException {
	return underlying().sourceName(stratum);
    }

    @Override
    public String sourcePath() throws AbsentInformationException {
	return underlying().sourcePath();
    }

    @Override
    public String sourcePath(String stratum) throws AbsentInformationException {
	return underlying().sourcePath(stratum);
    }

    @Override
    public int lineNumber() {
	return underlying().lineNumber();
    }

    @Override
    public int lineNumber(String stratum) {
	return underlying().lineNumber(stratum);
    }

    @Override
    public int compareTo(Location o) {
	// The argument is unwrapped so that the underlying location is compared with a raw location; a
	// raw argument passes through unchanged.
	return underlying().compareTo(HWrapper.unwrap(o));
    }
}
