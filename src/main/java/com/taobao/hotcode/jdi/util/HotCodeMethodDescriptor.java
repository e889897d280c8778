/*
 * Holds a method description decoded by read from seven JDI values: name, descriptor, modifiers,
 * whether a proxy method is used, the declaring type, and an optional pair of ver-prefixed name
 * and descriptor.
 */
package com.taobao.hotcode.jdi.util;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

import java.util.List;

public class HotCodeMethodDescriptor {
    private String name;
    private String desc;
    private int modifiers;
    private boolean useProxyMethod;
    private ReferenceType declaringType;
    private String verName;
    private String verDesc;

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getModifiers() {
        return modifiers;
    }

    public boolean isUseProxyMethod() {
        return useProxyMethod;
    }

    public ReferenceType getDeclaringType() {
        return declaringType;
    }

    public String getVerName() {
        return verName;
    }

    public String getVerDesc() {
        return verDesc;
    }

    /**
     * Expects strings at indexes 0 to 3, 5 and 6 and a class object at 4; modifiers must be a
     * decimal string or Integer.valueOf throws NumberFormatException, and useProxyMethod is true
     * only for exactly "true". Null at 5 or 6 leaves verName or verDesc null.
     */
    public static HotCodeMethodDescriptor read(List<Value> data) {
        HotCodeMethodDescriptor md = new HotCodeMethodDescriptor();
        md.name = ((StringReference) data.get(0)).value();
        md.desc = ((StringReference) data.get(1)).value();
        md.modifiers = Integer.valueOf(((StringReference) data.get(2)).value());
        md.useProxyMethod = "true".equals(((StringReference) data.get(3)).value());
        md.declaringType = ((ClassObjectReference) data.get(4)).reflectedType();
        md.verName = data.get(5) == null ? null : ((StringReference) data.get(5)).value();
        md.verDesc = data.get(6) == null ? null : ((StringReference) data.get(6)).value();
        return md;
    }
}
