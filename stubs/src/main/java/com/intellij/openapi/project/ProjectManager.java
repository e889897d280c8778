// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.project;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ProjectComponent;

import java.io.File;

/**
 * Opens a directory as a project: creates the project components of every loaded plugin with the
 * project, initialises them and tells them the project is open; closing tells them in turn.
 */
public class ProjectManager {

    public static Project openProject(File dir) throws Exception {
        Project project = new Project(dir);
        for (IdeaPluginDescriptor plugin : PluginManager.getPlugins()) {
            for (String name : plugin.getProjectComponents()) {
                BaseComponent component = (BaseComponent) plugin.getPluginClassLoader().loadClass(name)
                        .getConstructor(Project.class).newInstance(project);
                project.addComponent(component);
                component.initComponent();
            }
        }
        for (BaseComponent component : project.getComponents()) {
            if (component instanceof ProjectComponent) {
                ((ProjectComponent) component).projectOpened();
            }
        }
        return project;
    }

    public static void closeProject(Project project) {
        for (BaseComponent component : project.getComponents()) {
            if (component instanceof ProjectComponent) {
                ((ProjectComponent) component).projectClosed();
            }
            component.disposeComponent();
        }
        project.getMessageBus().dispose();
    }
}
