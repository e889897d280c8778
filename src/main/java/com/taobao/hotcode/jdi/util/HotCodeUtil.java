/*
 * Recognises class and method names that HotCode generates, and derives field keys and access
 * flags. Assist classes carry the marker "$$A$" and shadow classes carry "$$S$", anywhere in the
 * name, and originalClassName strips everything from the first assist marker onwards. Field access
 * values are ASM Opcodes flags, and getFieldKey normalises them with changeAccToPublic before
 * joining them with the field name and descriptor.
 */
package com.taobao.hotcode.jdi.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jdi.Field;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.taobao.hotcode.ide.util.Constants;
import org.objectweb.asm.Opcodes;

import java.util.List;

/**
 * hotcode related util functions.
 */
public class HotCodeUtil {
    private static final char FIELD_DELIMITER = '-';

    public static boolean isAssistClassName(String className) {
        // Matches the marker at any position, so both "a.Foo$$A$1" and "a.Foo$$A$1$Inner" count.
        return className.lastIndexOf("$$A$") != -1;
    }

    public static boolean isShadowClassName(String className) {
        return className.lastIndexOf("$$S$") != -1;
    }

    public static boolean isHotCodeClassName(String className) {
        return isAssistClassName(className) || isShadowClassName(className);
    }

    public static String originalClassName(String hotCodeClassName) {
        if (isAssistClassName(hotCodeClassName)) {
            // Cuts at the first marker, so "a.Foo$$A$1" becomes "a.Foo"; shadow names and plain
            // names come back unchanged.
            int i = hotCodeClassName.indexOf("$$A$");
            return hotCodeClassName.substring(0, i);
        }
        return hotCodeClassName;
    }

    /**
     * Is the given class hot code assistant class init method. You should also
     * check if it's a static init.
     *
     * @param name   method name
     * @return true if it's a hot code class static init.
     */
    public static boolean isClinitMethodName(String name) {
        return name.equals("__hotcode_clinit__");
    }

    public static boolean hasThat(String className, Method method, ReferenceType rt) {
        if (HotCodeUtil.isAssistClassName(className)) {
            boolean isStatic = true;
            // isStatic stays true unless rt declares a method named "__hotcode_add_method__"
            // followed by this method's name; the scan is linear in rt's method count.
            List<Method> methods = rt.methods();
            for (Method tmp : methods) {
                if (tmp.name().equals("__hotcode_add_method__" + method.name())) {
                    isStatic = false;
                    break;
                }
            }
            // True only for a method of an assist class that has that companion method, is not a
            // constructor or static initializer, and is not named "__hotcode_clinit__".
            return HotCodeUtil.isAssistClassName(className) && !method.isConstructor() && !isStatic &&
                   !isClinitMethodName(
                    method.name()) && !method.isStaticInitializer();
        } else {
            return false;
        }
    }

    public static boolean isHotCodeMethodName(String methodName) {
        return Constants.isHotCodeAddedMethod(methodName);
    }

    public static boolean isHotCodeConstructor(String methodName) {
        // Matches exactly the two generated static-init names, not "<init>".
        return methodName.equals("__hotcode_clinit__") || methodName.equals(
                "__hotcode_interface_clinit__");
    }

    public static boolean isConstructor(String name) {
        return "<init>".equals(name);
    }

    public static boolean isStaticIntializer(String name) {
        return "<clinit>".equals(name);
    }

    public static int fieldAccess(Field field) {
        int access = 0;
        // ACC_PUBLIC is set unconditionally, and final, private and protected are never copied;
        // for example, a static volatile field gives 0x0001|0x0008|0x0040 = 73.
        access |= Opcodes.ACC_PUBLIC;

        if (field.isStatic())
            access |= Opcodes.ACC_STATIC;
        if (field.isEnumConstant())
            access |= Opcodes.ACC_ENUM;
        if (field.isVolatile())
            access |= Opcodes.ACC_VOLATILE;
        if (field.isTransient())
            access |= Opcodes.ACC_TRANSIENT;
        return access;
    }

    public static String getFieldKey(int access, String name, String desc) {
        Preconditions
                .checkArgument(!Strings.isNullOrEmpty(name) && !Strings.isNullOrEmpty(desc),
                               "Name and desc can not be null.");
        // The XOR can only clear the bit, because it runs only when ACC_FINAL is set.
        if ((access & Opcodes.ACC_FINAL) != 0) {
            access = access ^ Opcodes.ACC_FINAL;
        }
        access = changeAccToPublic(access);
        // Example: private static final (2|8|16 = 26) loses final to give 10, and
        // changeAccToPublic then gives 9, so name "count" with desc "I" yields "9-count-I". Fields
        // that differ only in final or visibility therefore share a key.
        return String.valueOf(access) + FIELD_DELIMITER + name + FIELD_DELIMITER + desc;
    }

    public static String getInternalName(String className) {
        // Only the dots change: "java.util.Map$Entry" becomes "java/util/Map$Entry".
        return className.replace('.', '/');
    }

    public static int changeAccToPublic(int originAcc) {
        // Protected 0x4 and private 0x2 are cleared and public 0x1 is added, so protected static
        // 12 becomes 9; all other bits are kept.
        originAcc = originAcc & (~Opcodes.ACC_PROTECTED);
        originAcc = originAcc & (~Opcodes.ACC_PRIVATE);
        return originAcc | Opcodes.ACC_PUBLIC;
    }
}
