/*
 * Wraps a JDI local variable. Its name and signatures pass through as they are, and its type is
 * wrapped with the same VM. Any mirror handed in is unwrapped, so the underlying variable only
 * ever receives raw JDI mirrors.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Type;

/**
 * Local variable wrapper. Its type comes back wrapped; frames are unwrapped before they are
 * passed on.
 */
public class HLocalVariable extends HMirror implements LocalVariable {

    public HLocalVariable(HVirtualMachine virtualMachine, LocalVariable underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected LocalVariable underlying() {
	return (LocalVariable) super.underlying();
    }

    @Override
    public String name() {
	return underlying().name();
    }

    @Override
    public String typeName() {
	return underlying().typeName();
    }

    @Override
    public Type type() throws ClassNotLoadedException {
	// The underlying variable may throw ClassNotLoadedException while its type is not loaded; the
	// result is wrapped only when the call succeeds.
	return HWrapper.wrap(hVirtualMachine(), underlying().type());
    }

    @Override
    public String signature() {
	return underlying().signature();
    }

    @Override
    public String genericSignature() {
	return underlying().genericSignature();
    }

    @Override
    public boolean isVisible(StackFrame frame) {
	return underlying().isVisible(HWrapper.unwrap(frame));
    }

    @Override
    public boolean isArgument() {
	return underlying().isArgument();
    }

    @Override
    public int compareTo(LocalVariable o) {
	return underlying().compareTo(HWrapper.unwrap(o));
    }
}
