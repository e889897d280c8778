// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.compiler;

import com.intellij.debugger.ui.HotSwapUI;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles the project's .java files (under its content roots, the output directory left out)
 * into the output directory, then tells the listeners of each class file written and of the end
 * of the compilation.
 */
public class CompilerManager {
    private final Project project;
    private final List<CompilationStatusListener> listeners = new CopyOnWriteArrayList<CompilationStatusListener>();

    private CompilerManager(Project project) {
        this.project = project;
    }

    public static CompilerManager getInstance(Project project) {
        return project.getService(CompilerManager.class, CompilerManager::new);
    }

    public void addCompilationStatusListener(CompilationStatusListener listener) {
        listeners.add(listener);
    }

    public void removeCompilationStatusListener(CompilationStatusListener listener) {
        listeners.remove(listener);
    }

    public File getOutputDirectory() {
        return new File(project.getBasePath(), "out");
    }

    /**
     * Returns whether the IDE would hot swap the changed classes itself afterwards.
     */
    public boolean make() throws IOException {
        // Here make compiles with javac on the calling thread and returns a flag, unlike IntelliJ
        // IDEA, whose make is asynchronous and reports to a callback.
        File out = getOutputDirectory();
        List<File> sources;
        try (Stream<Path> paths = Files.walk(new File(project.getBasePath()).toPath())) {
            sources = paths.filter(p -> p.toString().endsWith(".java") && !p.startsWith(out.toPath()))
                    .map(Path::toFile).collect(Collectors.toList());
        }
        out.mkdirs();
        // Class files are picked by modification time with a second of slack, so one written just
        // before this call counts as generated too, unlike IntelliJ IDEA, which reports the files
        // its build wrote.
        long start = System.currentTimeMillis() - 1000;
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        boolean ok;
        try (StandardJavaFileManager fm = compiler.getStandardFileManager(diagnostics, null, null)) {
            ok = compiler.getTask(null, fm, diagnostics, java.util.Arrays.asList("-g", "-d", out.getPath()), null,
                    fm.getJavaFileObjectsFromFiles(sources)).call();
        }
        int errors = 0;
        int warnings = 0;
        for (Diagnostic<?> d : diagnostics.getDiagnostics()) {
            if (d.getKind() == Diagnostic.Kind.ERROR) {
                errors++;
            } else if (d.getKind() == Diagnostic.Kind.WARNING) {
                warnings++;
            }
        }
        List<Path> generated;
        try (Stream<Path> paths = Files.walk(out.toPath())) {
            generated = paths.filter(p -> p.toString().endsWith(".class") && p.toFile().lastModified() >= start)
                    .collect(Collectors.toList());
        }
        for (Path p : generated) {
            for (CompilationStatusListener l : listeners) {
                l.fileGenerated(out.getPath(), out.toPath().relativize(p).toString());
            }
        }
        CompileContext context = () -> project;
        for (CompilationStatusListener l : listeners) {
            l.compilationFinished(!ok && errors == 0, errors, warnings, context);
        }
        return HotSwapUI.getInstance(project).takePerformHotswap();
    }
}
