// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

/**
 * Where a class is looked for: the project's own sources, or those and everything else.
 */
public class GlobalSearchScope {
    private final Project project;
    private final boolean projectOnly;

    private GlobalSearchScope(Project project, boolean projectOnly) {
        this.project = project;
        this.projectOnly = projectOnly;
    }

    public static GlobalSearchScope projectScope(Project project) {
        return new GlobalSearchScope(project, true);
    }

    public static GlobalSearchScope allScope(Project project) {
        return new GlobalSearchScope(project, false);
    }

    public Project getProject() {
        return project;
    }

    public boolean isProjectOnly() {
        return projectOnly;
    }
}
