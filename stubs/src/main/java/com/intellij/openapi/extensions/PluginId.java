// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.extensions;

public final class PluginId {
    private final String id;

    private PluginId(String id) {
        this.id = id;
    }

    public static PluginId getId(String id) {
        return new PluginId(id);
    }

    public String getIdString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginId && ((PluginId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
