// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.extensions;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of extensions, by extension point name.
 */
public class Extensions {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<String, List<Object>>();

    public static void registerExtension(String pointName, Object extension) {
        EXTENSIONS.computeIfAbsent(pointName, k -> new java.util.concurrent.CopyOnWriteArrayList<Object>()).add(extension);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] getExtensions(ExtensionPointName<T> point) {
        List<Object> list = EXTENSIONS.getOrDefault(point.getName(), new ArrayList<Object>());
        return list.toArray((T[]) Array.newInstance(point.getType(), 0));
    }
}
