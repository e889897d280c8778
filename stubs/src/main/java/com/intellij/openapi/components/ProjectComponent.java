// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.components;

public interface ProjectComponent extends BaseComponent {
    void projectOpened();

    void projectClosed();
}
