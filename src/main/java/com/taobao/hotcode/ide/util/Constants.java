/*
 * Holds the shared string names the IDE plugin uses for the HotCode agent: the agent jar and
 * -javaagent option, the hotcode.base property, the enabler component name, and the prefixed names
 * of fields and methods that HotCode adds to classes. The static block fills the two sets of added
 * names once, and isHotCodeAddedMethod tests method names against the method set.
 */
package com.taobao.hotcode.ide.util;

import java.util.HashSet;
import java.util.Set;

public class Constants {

    public final static String HOTCODE_HOME = ".hotcode2";

    /**
     * Every added field and method name below is built from this prefix, so all the clinit and
     * router names start with __hotcode_.
     */
    public final static String HOTCODE_PREFIX = "__hotcode_";

    public final static String DOWNLOAD_URL = "http://tools.example/downloads/hotcode2.jar";

    public final static String PLUGIN_ID = "com.taobao.middleware.HotCode2Plugin";

    public final static String HOTCODE_JAR = "hotcode2.jar";

    public final static String HOTCODE_ENABLER_NAME = "HotCodeEnabler";

    public final static String HOTCODE_ASSIST_MAGIC = "$$A$";

    public final static String HOTCODE_ADD_METHOD = HOTCODE_PREFIX + "add_method__";

    public final static String HOTCODE_CLINIT_METHOD_NAME = HOTCODE_PREFIX + "clinit__";

    public final static String HOTCODE_INTERFACE_CLINIT_METHOD_NAME = HOTCODE_PREFIX + "interface_clinit__";

    public final static String JAVA_AGENT = "-javaagent:";

    public final static String HOTCODE_AGENT = "com.taobao.hotcode2.AgentMain";

    public final static String HOTCODE_PACKAGE = "com.taobao.hotcode2";

    public final static String HOTCODE_BASE = "hotcode.base";

    public final static String HOTCODE_CONF_PREFIX = "hotcode.";

    public final static String HOTCODE_INSTANCE_FIELDS = HOTCODE_PREFIX + "instance_fields__";

    public final static String HOTCODE_STATIC_FIELDS = HOTCODE_PREFIX + "static_fields__";

    public final static String HOTCODE_CLASS_RELOADER_FIELDS = HOTCODE_PREFIX + "class_reloader_field__";

    public final static Set<String> HOTCODE_ADDED_FIELDS = new HashSet<String>();

    public final static Set<String> HOTCODE_ADDED_METHODS = new HashSet<String>();

    public final static int CONNECTION_TIMEOUT = 300;

    public final static String HOTCODE_STATIC_METHOD_ROUTER_NAME = HOTCODE_PREFIX + "static_method_router__";

    public final static String HOTCODE_INSTANCE_METHOD_ROUTER_NAME = HOTCODE_PREFIX + "instance_method_router__";

    public final static String HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER_NAME = HOTCODE_PREFIX + "private_instance_method_router__";

    public final static String HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER_NAME = HOTCODE_PREFIX + "package_instance_method_router__";

    /**
     * Matches by prefix, not equality. A name such as __hotcode_static_method_router__1 starts
     * with the static router name and returns true, while a plain name like run returns false. A
     * null name throws NullPointerException once the set is non-empty.
     */
    public static boolean isHotCodeAddedMethod(String methodName) {
        for (String addedMethod : HOTCODE_ADDED_METHODS) {
            if (methodName.startsWith(addedMethod)) {
                return true;
            }
        }
        return false;
    }

    static {
        // The field initializers above run first in textual order, so both sets exist when these
        // adds execute.
        HOTCODE_ADDED_FIELDS.add(HOTCODE_STATIC_FIELDS);
        HOTCODE_ADDED_FIELDS.add(HOTCODE_INSTANCE_FIELDS);
        HOTCODE_ADDED_FIELDS.add(HOTCODE_CLASS_RELOADER_FIELDS);

        HOTCODE_ADDED_METHODS.add(HOTCODE_CLINIT_METHOD_NAME);
        HOTCODE_ADDED_METHODS.add(HOTCODE_INTERFACE_CLINIT_METHOD_NAME);
        HOTCODE_ADDED_METHODS.add(HOTCODE_STATIC_METHOD_ROUTER_NAME);
        HOTCODE_ADDED_METHODS.add(HOTCODE_INSTANCE_METHOD_ROUTER_NAME);
        HOTCODE_ADDED_METHODS.add(HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER_NAME);
        HOTCODE_ADDED_METHODS.add(HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER_NAME);
    }
}
