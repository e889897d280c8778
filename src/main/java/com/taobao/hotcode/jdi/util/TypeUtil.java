/*
 * Rewrites JVM descriptors and generic signatures so that any HotCode assist class name inside
 * them is replaced by its original class name. The rewriting uses an ASM Remapper subclass held in
 * a static field, and the fix methods return null or empty input unchanged. The class also removes
 * the leading argument from a method descriptor and tests names for the anonymous inner class
 * form.
 */
package com.taobao.hotcode.jdi.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Remapper;

public class TypeUtil {
    private static final TypeRemapper tr = new TypeRemapper();
    /**
     * The whole name must match: it ends with a '$' followed only by digits, and the character
     * before that '$' is not another '$'. So "Outer$1" matches, while "Outer$$1" and
     * "Outer$1$Inner" do not.
     */
    private static final Pattern ANON_CLASS_PATTERN = Pattern.compile(".*[^$]\\$(\\d+)");

    private static boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }

    /**
     * Removes the first argument type from a method descriptor.
     *
     * @param methodDescriptor the original method descriptor.
     * @return the descriptor without its first argument.
     */
    public static String removeFirstArgument(String methodDescriptor) {
        Type[] parameterTypes = Type.getArgumentTypes(methodDescriptor);
        // Needs at least one argument. "(ILjava/lang/String;)V" gives "(Ljava/lang/String;)V",
        // while "()V" makes the array size -1 and throws NegativeArraySizeException.
        Type[] result = new Type[parameterTypes.length - 1];
        System.arraycopy(parameterTypes, 1, result, 0, parameterTypes.length - 1);
        return Type.getMethodDescriptor(Type.getReturnType(methodDescriptor), result);
    }

    public static String fixMethodDesc(String methodDescriptor) {
        if (isNullOrEmpty(methodDescriptor))
            return methodDescriptor;
        // Every class name in the descriptor goes through TypeRemapper.map, so "(La/Foo$$A$1;)V"
        // becomes "(La/Foo;)V".
        return tr.mapMethodDesc(methodDescriptor);
    }

    public static String fixTypeDesc(String fieldDescriptor) {
        if (isNullOrEmpty(fieldDescriptor))
            return fieldDescriptor;
        return tr.mapDesc(fieldDescriptor);
    }

    public static String fixMethodGenericSig(String genericSignature) {
        if (isNullOrEmpty(genericSignature))
            return genericSignature;
        // false maps a class or method signature; true would read a single type only.
        return tr.mapSignature(genericSignature, false);
    }

    public static String fixGenericSig(String genericSignature) {
        if (isNullOrEmpty(genericSignature))
            return genericSignature;
        return tr.mapSignature(genericSignature, false);
    }

    public static boolean isAnnonomousInner(String name) {
        // The quick '$' test skips the regex for top-level names; a null name throws
        // NullPointerException.
        if (name.indexOf('$') == -1) {
            return false;
        } else {
            Matcher m = ANON_CLASS_PATTERN.matcher(name);
            return m.matches();
        }
    }

    private static class TypeRemapper extends Remapper {
        @Override
        public String map(String typeName) {
            // Dots are turned into slashes for the lookup and turned back afterwards, so a name
            // that mixes both styles comes back with dots only.
            boolean hasDots = typeName.indexOf('.') >= 0;
            typeName = hasDots ? typeName.replace('.', '/') : typeName;
            String processed = HotCodeUtil.originalClassName(typeName);
            processed = hasDots ? processed.replace('/', '.') : processed;
            return processed;
        }
    }
}
