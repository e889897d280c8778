// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.engine;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.sun.jdi.TypeComponent;

public interface SyntheticTypeComponentProvider {
    ExtensionPointName<SyntheticTypeComponentProvider> EP_NAME =
            new ExtensionPointName<SyntheticTypeComponentProvider>("com.intellij.debugger.syntheticProvider", SyntheticTypeComponentProvider.class);

    boolean isSynthetic(TypeComponent typeComponent);
}
