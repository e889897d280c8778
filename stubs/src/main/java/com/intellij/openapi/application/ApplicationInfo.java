// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    public static ApplicationInfo getInstance() {
        return INSTANCE;
    }

    public String getVersionName() {
        return System.getProperty("idea.version.name", "IntelliJ IDEA stand-in");
    }

    public BuildNumber getBuild() {
        return new BuildNumber(System.getProperty("idea.build", "0.0"));
    }
}
