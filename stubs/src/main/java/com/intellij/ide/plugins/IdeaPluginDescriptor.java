// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.File;

/**
 * A loaded plugin: its id and the jar or directory it was loaded from.
 */
public class IdeaPluginDescriptor {
    private final PluginId pluginId;
    private final File path;

    public IdeaPluginDescriptor(PluginId pluginId, File path) {
        this.pluginId = pluginId;
        this.path = path;
    }

    public PluginId getPluginId() {
        return pluginId;
    }

    public File getPath() {
        return path;
    }
}
