// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.extensions.ExtensionPointName;

/**
 * Changes the parameters of a Java run before it starts.
 */
public abstract class JavaProgramPatcher {
    public static final ExtensionPointName<JavaProgramPatcher> EP_NAME =
            new ExtensionPointName<JavaProgramPatcher>("com.intellij.java.programPatcher", JavaProgramPatcher.class);

    public abstract void patchJavaParameters(Executor executor, RunProfile configuration, JavaParameters javaParameters);
}
