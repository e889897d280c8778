// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.compiler;

public interface CompilationStatusListener {
    void compilationFinished(boolean aborted, int errors, int warnings, CompileContext compileContext);

    void fileGenerated(String outputRoot, String relativePath);
}
