/*
 * Reacts to compilation events on behalf of HotCodeNameMapper. When a compilation finishes, it
 * turns off the IDE's own hotswap for that build. For each generated .class file, it derives the
 * class name, reads the file's modification time and queues a SingleClassInvalidator through
 * DebuggerHelper, so the mapper can update that class's assist index.
 */
package com.taobao.hotcode.ide.listeners;

import com.intellij.debugger.ui.HotSwapUI;
import com.intellij.openapi.compiler.CompilationStatusAdapter;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.taobao.hotcode.ide.debug.DebuggerHelper;
import com.taobao.hotcode.ide.debug.HotCodeNameMapper;
import com.taobao.hotcode.ide.debug.SingleClassInvalidator;

import java.io.File;

public class HotCodeCompilationStatusListener extends CompilationStatusAdapter {
    private static Logger logger = Logger.getInstance(HotCodeCompilationStatusListener.class);
    private HotCodeNameMapper hotCodeNameMapper;

    public HotCodeCompilationStatusListener(HotCodeNameMapper hotCodeNameMapper) {
        this.hotCodeNameMapper = hotCodeNameMapper;
    }

    @Override
    public void compilationFinished(boolean aborted, int errors, int warnings, CompileContext compileContext) {
        logger.info("disable hotswap for this compilation.");
        Project project = hotCodeNameMapper.getProject();
        HotSwapUI.getInstance(project).dontPerformHotswapAfterThisCompilation();
    }

    @Override
    public void fileGenerated(String outputRoot, String relativePath) {
        if (relativePath.endsWith(".class")) {
            // For example, com/x/Foo$Bar.class becomes com.x.Foo$Bar, whichever separator the path
            // uses. The 6 removed below is the length of ".class".
            String className = relativePath.replace(File.separatorChar, '.').replace('/', '.');
            className = className.substring(0, className.length() - 6); // remove .class
            logger.debug("compilation finished, " + className + "{} is recompiled, therefore invalidate the corresponding entry in name mapper");
            Project project = hotCodeNameMapper.getProject();
            // The timestamp is read from the output root joined with the relative path;
            // File.lastModified returns 0 if that file does not exist.
            File file = new File(outputRoot + File.separator + relativePath);
            // The name still holds '$' for nested classes; HotCodeNameMapper.invalidate turns it
            // into dots before using it as a key.
            DebuggerHelper.execute(project, new SingleClassInvalidator(hotCodeNameMapper, className, file.lastModified()));
        }
    }
}
