/*
 * Base wrapper for JDI type components such as fields and methods. It forwards names, signatures
 * and modifier bits unchanged, and derives each access and kind test from those bits.
 * declaringType wraps the declaring type after an optional swap to the VM's proxy type.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.TypeComponent;
import com.taobao.hotcode.jdi.util.Configuration;

import java.lang.reflect.Modifier;

import org.objectweb.asm.Opcodes;

public abstract class HTypeComponent extends HMirror implements TypeComponent {

    public HTypeComponent(HVirtualMachine virtualMachine,
			  TypeComponent underlying) {
	super(virtualMachine, underlying);
    }

    @Override
    protected TypeComponent underlying() {
	return (TypeComponent) super.underlying();
    }

    @Override
    public ReferenceType declaringType() {
	ReferenceType type = underlying().declaringType();
	// The proxy substitution happens before wrapping, so the returned wrapper refers to the proxy
	// type rather than a versioned one.
	if (Configuration.getInstance().dontExposeVersionedTypes()) {
	    type = hVirtualMachine().proxyType(type);
	}

	return HWrapper.wrap(hVirtualMachine(), type);
    }

    @Override
    public int modifiers() {
	return underlying().modifiers();
    }

    @Override
    public String name() {
	return underlying().name();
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
    public boolean isFinal() {
	return Modifier.isFinal(modifiers());
    }

    @Override
    public boolean isPackagePrivate() {
	// True when none of the public, private or protected bits is set; modifiers holding only the
	// static bit give true.
	return !isPublic() && !isPrivate() && !isProtected();
    }

    @Override
    public boolean isPrivate() {
	return Modifier.isPrivate(modifiers());
    }

    @Override
    public boolean isProtected() {
	return Modifier.isProtected(modifiers());
    }

    @Override
    public boolean isPublic() {
	return Modifier.isPublic(modifiers());
    }

    @Override
    public boolean isStatic() {
	return Modifier.isStatic(modifiers());
    }

    @Override
    public boolean isSynthetic() {
	// java.lang.reflect.Modifier has no public synthetic test, so ASM's class-file ACC_SYNTHETIC
	// flag is masked against the modifiers.
	return (Opcodes.ACC_SYNTHETIC & modifiers()) != 0;
    }

}
