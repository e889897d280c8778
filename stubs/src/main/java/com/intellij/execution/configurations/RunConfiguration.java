// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

/**
 * A run of a project's main class.
 */
public class RunConfiguration implements RunProfile {
    private final Project project;
    private final String mainClass;

    public RunConfiguration(Project project, String mainClass) {
        this.project = project;
        this.mainClass = mainClass;
    }

    public Project getProject() {
        return project;
    }

    public String getMainClass() {
        return mainClass;
    }

    @Override
    public String getName() {
        return mainClass;
    }
}
