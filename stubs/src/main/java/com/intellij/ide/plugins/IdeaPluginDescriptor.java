// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A loaded plugin: its id, the jar or directory it was loaded from, its class loader and the
 * project components it declares.
 */
public class IdeaPluginDescriptor {
    private final PluginId pluginId;
    private final File path;
    private final ClassLoader classLoader;
    final List<String> projectComponents = new ArrayList<String>();

    public IdeaPluginDescriptor(PluginId pluginId, File path, ClassLoader classLoader) {
        this.pluginId = pluginId;
        this.path = path;
        this.classLoader = classLoader;
    }

    public PluginId getPluginId() {
        return pluginId;
    }

    public File getPath() {
        return path;
    }

    public ClassLoader getPluginClassLoader() {
        return classLoader;
    }

    public List<String> getProjectComponents() {
        return projectComponents;
    }
}
