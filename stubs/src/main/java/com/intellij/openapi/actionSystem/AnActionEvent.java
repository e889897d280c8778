// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

/**
 * An action invoked in a project, with the presentation of the place it was invoked from.
 */
public class AnActionEvent {
    private final Project project;
    private final Presentation presentation;

    public AnActionEvent(Project project, Presentation presentation) {
        this.project = project;
        this.presentation = presentation;
    }

    public Project getProject() {
        return project;
    }

    public Presentation getPresentation() {
        return presentation;
    }
}
