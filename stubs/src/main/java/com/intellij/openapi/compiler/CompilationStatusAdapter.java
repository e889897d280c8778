// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.compiler;

public class CompilationStatusAdapter implements CompilationStatusListener {
    @Override
    public void compilationFinished(boolean aborted, int errors, int warnings, CompileContext compileContext) {
    }

    @Override
    public void fileGenerated(String outputRoot, String relativePath) {
    }
}
