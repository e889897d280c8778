// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void setFraction(double fraction);
}
