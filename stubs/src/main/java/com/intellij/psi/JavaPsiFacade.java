// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds classes in the project's own source files (a.b.Foo in a/b/Foo.java under a content root,
 * a.b.Foo.Bar as a class Bar declared in it). Outside the project scope, a class the JVM of the
 * IDE can load counts as a library class.
 */
public class JavaPsiFacade {
    private final Project project;

    private JavaPsiFacade(Project project) {
        this.project = project;
    }

    public static JavaPsiFacade getInstance(Project project) {
        return project.getService(JavaPsiFacade.class, JavaPsiFacade::new);
    }

    public PsiClass findClass(String qualifiedName, GlobalSearchScope scope) {
        String[] parts = qualifiedName.split("\\.");
        for (int i = parts.length; i > 0; i--) {
            String relative = String.join(File.separator, java.util.Arrays.copyOf(parts, i)) + ".java";
            File source = findSource(relative);
            if (source != null) {
                return nested(source, parts, i);
            }
        }
        if (!scope.isProjectOnly()) {
            try {
                Class.forName(qualifiedName, false, ClassLoader.getSystemClassLoader());
                return new PsiClass(qualifiedName, null);
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
        }
        return null;
    }

    private PsiClass nested(File source, String[] parts, int topLevel) {
        String name = String.join(".", java.util.Arrays.copyOf(parts, topLevel));
        PsiClass result = new PsiClass(name, null);
        String text;
        try {
            text = new String(Files.readAllBytes(source.toPath()), "UTF-8");
        } catch (IOException e) {
            return null;
        }
        for (int i = topLevel; i < parts.length; i++) {
            if (!Pattern.compile("\\b(class|interface|enum|record)\\s+" + Pattern.quote(parts[i]) + "\\b").matcher(text).find()) {
                return null;
            }
            name = name + "." + parts[i];
            result = new PsiClass(name, result);
        }
        return result;
    }

    private File findSource(String relative) {
        for (VirtualFile root : ProjectRootManager.getInstance(project).getContentRoots()) {
            try (Stream<Path> paths = Files.walk(root.getFile().toPath())) {
                Path found = paths.filter(p -> p.toString().endsWith(File.separator + relative)).findFirst().orElse(null);
                if (found != null) {
                    return found.toFile();
                }
            } catch (IOException e) {
                // an unreadable root holds no classes
            }
        }
        return null;
    }
}
