// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

/**
 * What a Java run is started with: VM options, class path and main class.
 */
public class JavaParameters {
    private final ParametersList vmParameters = new ParametersList();
    private final List<String> classPath = new ArrayList<String>();
    private String mainClass;

    public ParametersList getVMParametersList() {
        return vmParameters;
    }

    public List<String> getClassPath() {
        return classPath;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }
}
