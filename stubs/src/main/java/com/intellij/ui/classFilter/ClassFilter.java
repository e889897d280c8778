// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.ui.classFilter;

/**
 * A class name pattern, such as com.example.*, that can be switched on and off.
 */
public class ClassFilter {
    private final String pattern;
    private boolean enabled = true;

    public ClassFilter(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
