package com.taobao.hotcode.ide.debug;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.NameMapper;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.jdi.VirtualMachineProxy;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.compiler.CompilationStatusListener;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.sun.jdi.ReferenceType;
import com.taobao.hotcode.ide.listeners.HotCodeCompilationStatusListener;
import com.taobao.hotcode.ide.listeners.HotCodeDebugManagerListener;
import com.taobao.hotcode.jdi.HClassType;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the debugger which JVM class name stands for a project class: the JVM name plus "$$A$" and
 * the cached index, or null for classes outside the project.
 */
public class HotCodeNameMapper implements NameMapper, Disposable {
    private final static Logger logger = Logger.getInstance(HotCodeNameMapper.class);
    // current project
    private Project project;
    // maintains the latest index of assist class that affected by hotcode refresh process
    private Map<String, Integer> classNameCache;
    // listens on compilation event
    private CompilationStatusListener compilationListener;
    // listens on debugger manager
    private HotCodeDebugManagerListener debuggerListener;
    // keep track last modified time for class in idea project, key is class name, value is last modified time
    private Map<String, Long> classModified = new HashMap<String, Long>();

    public HotCodeNameMapper(Project project) {
        this.project = project;
        classNameCache = new HashMap<String, Integer>();
        compilationListener = new HotCodeCompilationStatusListener(this);
        debuggerListener = new HotCodeDebugManagerListener(this);
    }

    /**
     * Registers both listeners and then the mapper itself; dispose removes them in the same order.
     */
    public void setup() {
        logger.info("register CompilationStatusListener");
        CompilerManager compilerManager = CompilerManager.getInstance(project);
        compilerManager.addCompilationStatusListener(compilationListener);

        logger.info("register DebuggerManagerListener");
        DebuggerManagerEx debuggerManager = DebuggerManagerEx.getInstanceEx(project);
        debuggerManager.addDebuggerManagerListener(debuggerListener);

        logger.info("add " + this);
        debuggerManager.addClassNameMapper(this);
    }

    @Override
    public void dispose() {
        logger.info("unregister CompilationStatusListener");
        CompilerManager compilerManager = CompilerManager.getInstance(project);
        compilerManager.removeCompilationStatusListener(compilationListener);

        logger.info("unregister DebuggerManagerListener");
        DebuggerManagerEx debuggerManager = DebuggerManagerEx.getInstanceEx(project);
        debuggerManager.removeDebuggerManagerListener(debuggerListener);

        logger.info("remove " + this);
        debuggerManager.removeClassNameMapper(this);

        // clean up
        invalidate();
        // The mapper must not be used after dispose, because the cache is null from here on.
        // invalidate() clears only the index cache, so classModified keeps its times.
        classNameCache = null;
        compilationListener = null;
        debuggerListener = null;
    }

    @Override
    public String getQualifiedName(@NotNull PsiClass psiClass) {
        logger.debug("find qualified name for class " + psiClass.getQualifiedName());
        String className = psiClass.getQualifiedName();

        // if the class is not from current project, use file system to verify it
        if (!isCurrentProject(className)) {
            // For example, com.x.Foo becomes com/x/Foo.java on a system whose separator is '/'.
            // findFile looks for that relative path under every non-hidden directory below the
            // base.
            String fileName = className.replace(".", File.separator) + ".java";
            File base = new File(project.getBasePath());
            boolean projectFile = false;
            if (base.exists()) {
                projectFile = findFile(fileName, base);
            }
            if (!projectFile) {
                logger.info("class " + className + " is not in the current project, pass null to VM for debug purpose, " +
                        "base is: " + base.getAbsolutePath());
                return null; // the class is not in the current project
            } else {
                logger.info("use file system to find project class: " + fileName);
            }
        }

        // psiClass can be nested class, change name from com.taobao.my.Foo.Bar to com.taobao.my.Foo$Bar
        String jvmClassName = getJvmClassName(psiClass);

        // An index that is already cached is kept. A class seen for the first time maps to index
        // 0, for example com.x.Foo$$A$0.
        if (!classNameCache.containsKey(className)) {
            classNameCache.put(className, 0);
        }

        // For example, with index 2 the nested class com.x.Foo.Bar is passed as
        // com.x.Foo$Bar$$A$2.
        String name = getQualifiedName(className, jvmClassName);
        logger.info("class " + className + " is backed by hotcode, pass " + name + " to VM for debug purpose");
        return name;
    }

    /**
     * latest index of assist class based on origin name
     *
     * @param originName origin name of the class, does not contains the name of assist class
     * @return latest index of assist class that affected by hotcode, 0 if originName not exists in cache
     */
    public int getLatestAssistIndex(String originName) {
        // Returns 0 both for an unknown class and for a class cached at index 0.
        if (!classNameCache.containsKey(originName)) {
            return 0;
        } else {
            return classNameCache.get(originName);
        }
    }

    /**
     * Returns null when there is no active debugger session.
     */
    private DebugProcess getProcess() {
        DebuggerManagerEx debuggerManager = DebuggerManagerEx.getInstanceEx(project);
        DebuggerSession session = debuggerManager.getContext().getDebuggerSession();
        return session != null ? session.getProcess() : null;
    }

    /**
     * getter for project
     *
     * @return current project
     */
    public Project getProject() {
        return project;
    }

    /**
     * invalidates all cached entry, do this when debug sessions is ended
     */
    public void invalidate() {
        logger.info("invalidate name cache");
        classNameCache.clear();
    }

    /**
     * invalidates the entry specified by class name, increase the latest index of class by 1.
     *
     * @param className class name that need to be invalidated, qualified name
     * @param modified  last modified time of the compiled class file
     */
    public void invalidate(String className, Long modified) {
        // Names starting with WEB-INF. leave the cache unchanged and trigger no breakpoint reload.
        if (className.startsWith("WEB-INF.")) {
            // classes under WEB-INF are ignored
            return;
        }
        logger.info("invalidate the entry for " + className + " in name cache");
        // Compiled names may use '/', and '$' for nested classes; they are turned into the dotted
        // form that getQualifiedName uses as the key.
        String queryName = className.replace('$', '.');
        if (className.contains("/")) {
            queryName = queryName.replace("/", ".");
        }

        // A class not yet cached starts at 1, and no breakpoint reload is issued. Its modified
        // time is not recorded here, so the next call for this class always increments.
        if (classNameCache.size() == 0 || !classNameCache.containsKey(queryName)) {
            classNameCache.put(queryName, 1); // the class is not yet in cache, start with index 1
        } else {
            // increase the index only when the class file is newer than the last one seen
            int index = classNameCache.get(queryName);
            // Only a strictly newer time raises the index. An equal or older time keeps the index,
            // but the breakpoints are still reloaded.
            Long lastModified = classModified.get(queryName);
            if (lastModified == null || lastModified < modified) {
                classModified.put(queryName, modified);
                classNameCache.put(queryName, index + 1);
            }
            // submit another command to force intellij to refresh debugger request
            DebuggerHelper.execute(project, new ReloadBreakPointCommand(project, className));
        }
    }

    @Override
    public String toString() {
        return "hotcode debugger name mapper (" + project.getName() + ")";
    }

    /**
     * Returns the highest numeric suffix among the loaded types named className$$A$N. It returns 0
     * when there is no session, the class is not loaded, there is no assist type, or no such types are
     * loaded.
     */
    public int queryAssistClass(String className) {
        DebugProcess process = getProcess();

        if (process == null) {
            return 0;
        }

        VirtualMachineProxy vm = process.getVirtualMachineProxy();
        List<ReferenceType> types = vm.classesByName(className);

        if (types == null || types.isEmpty()) {
            return 0;
        }

        // Only the first loaded type is used. Casting it to HClassType throws ClassCastException
        // for any other kind of type.
        ReferenceType type = types.get(0);
        ReferenceType assistType = ((HClassType) type).hVirtualMachine().eventManager().getAssistType(className);
        if (assistType == null) {
            return 0;
        }

        List<ReferenceType> loadedTypes = ((HClassType) type).hVirtualMachine().allClasses();
        if (loadedTypes == null) {
            return 0;
        }

        int max = 0;
        for (ReferenceType loadedType : loadedTypes) {
            if (loadedType.name().startsWith(className + "$$A$")) {
                // For example, with className com.x.Foo the loaded type com.x.Foo$$A$3 yields 3. A
                // non-numeric suffix is skipped.
                String index = loadedType.name().substring((className + "$$A$").length());
                try {
                    int i = Integer.parseInt(index);
                    max = i > max ? i : max;
                } catch (NumberFormatException e) {
                    // not an assist class index, skip it
                }
            }
        }

        return max;
    }

    /**
     * helper method to get the correct assist class name
     *
     * @param className    qualified class name, used as key in the name cache
     * @param jvmClassName class name in jvm, nested classes separated with $
     * @return assist class name
     */
    private String getQualifiedName(String className, String jvmClassName) {
        // If the class is not cached, the plain JVM name is returned with no assist suffix.
        Integer assistClassIndex = classNameCache.get(className);
        if (assistClassIndex == null) {
            return jvmClassName;
        }

        return jvmClassName + "$$A$" + classNameCache.get(className);
    }

    /**
     * use project to decide if the class is from current project
     *
     * @param psiClass qualified class name
     * @return true for current project, false for jdk/external jar dependency
     */
    private boolean isCurrentProject(String psiClass) {
        // Only project scope is searched, so JDK and library classes give false.
        return JavaPsiFacade.getInstance(project).findClass(psiClass, GlobalSearchScope.projectScope(project)) != null;
    }

    /**
     * contains nested class handle
     *
     * @param psiClass psi class, may or may not contains inner class
     * @return jvm class name, inner class separate with $ instead of .
     */
    private String getJvmClassName(PsiClass psiClass) {
        // Walks up the containing classes recursively, so com.x.A.B.C becomes com.x.A$B$C.
        PsiClass containingClass = psiClass.getContainingClass();
        if (containingClass == null) {
            return psiClass.getQualifiedName();
        } else {
            return getJvmClassName(containingClass) + "$" + psiClass.getName();
        }
    }

    /**
     * Find a file under the given base.
     * Only efficient for short directory hierarchies
     *
     * @param name the name of the file to find. can contain a basic, relative path. Can't use **.
     * @param base base file
     * @return true if the filesystem contains the file, false if not.
     */
    private static boolean findFile(final String name, final File base) {
        // Breadth-first search that returns on the first match. Hidden and unreadable directories
        // are skipped, and the cost grows with the size of the whole tree.
        final ArrayDeque<File> dirs = new ArrayDeque<File>();
        dirs.add(base);

        while (dirs.size() > 0) {
            final File node = dirs.removeFirst();

            // the file exists under this directory
            if (new File(node.getAbsolutePath() + File.separator + name).exists()) {
                return true;
            }

            final File[] list = node.listFiles();
            if (list == null) {
                continue; // inaccessible?
            }
            // Add each item on this directory to the list of things we need to check
            for (File file : list) {
                // ignore hidden directory
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    dirs.addLast(file);
                }
            }
        }

        return false;
    }
}
