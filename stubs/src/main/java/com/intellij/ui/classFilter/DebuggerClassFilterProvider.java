// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.ui.classFilter;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.List;

public interface DebuggerClassFilterProvider {
    ExtensionPointName<DebuggerClassFilterProvider> EP_NAME =
            new ExtensionPointName<DebuggerClassFilterProvider>("com.intellij.debuggerClassFilterProvider", DebuggerClassFilterProvider.class);

    List<ClassFilter> getFilters();
}
