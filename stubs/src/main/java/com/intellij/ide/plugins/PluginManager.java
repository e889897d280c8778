// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugins the host has loaded, by id.
 */
public class PluginManager {
    private static final Map<PluginId, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<PluginId, IdeaPluginDescriptor>();

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return PLUGINS.get(id);
    }

    static void register(IdeaPluginDescriptor descriptor) {
        PLUGINS.put(descriptor.getPluginId(), descriptor);
    }
}
