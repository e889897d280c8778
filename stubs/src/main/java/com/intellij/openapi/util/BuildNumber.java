// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.util;

public class BuildNumber {
    private final String text;

    public BuildNumber(String text) {
        this.text = text;
    }

    public String asString() {
        return text;
    }
}
