// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.ide.plugins.cl;

import com.intellij.openapi.extensions.PluginId;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a plugin's classes from the plugin's own path first, and everything else (the platform,
 * the JDK, shared libraries) from its parent.
 */
public class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final PluginId pluginId;

    public PluginClassLoader(URL[] urls, ClassLoader parent, PluginId pluginId) {
        super(urls, parent);
        this.pluginId = pluginId;
    }

    public PluginId getPluginId() {
        return pluginId;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
                c = findClass(name);
            }
            if (c == null) {
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
