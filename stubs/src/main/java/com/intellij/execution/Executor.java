// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.execution;

/**
 * How a configuration is run: "Run" or "Debug".
 */
public class Executor {
    private final String id;

    public Executor(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
