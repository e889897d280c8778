/*
 * Loads the plugin under test once per JVM from target/classes, after pointing user.home at a
 * fresh temporary directory and hotcode.update.url at a local UpdateServer built from the agent
 * jar. Other helpers open throwaway copies of the demo project, drive the HotCodeToggle action the
 * way the IDE does, poll for effects that land later, and reach the plugin's own classes by
 * reflection through the plugin's class loader. load must run first, because call,
 * hideHotcodeFrames and agentJar read the static state it sets.
 */
package com.taobao.hotcode.ide;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.ToggleActionButton;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import standin.UpdateServer;

/**
 * The plugin loaded once per test JVM from its build output, the way the host loads it, with a
 * temporary home and the update server stand-in on this machine.
 */
public class IdeHost {
    /**
     * Set by load and then shared by every test in the JVM; each stays null until load runs.
     */
    public static File home;
    public static UpdateServer updates;
    public static IdeaPluginDescriptor plugin;

    public static synchronized void load() throws Exception {
        // plugin is assigned last and doubles as the loaded flag, so a second call creates no
        // second home or server.
        if (plugin != null) {
            return;
        }
        home = Files.createTempDirectory("hotcode-home").toFile();
        // Both properties are set before loadPlugin, so anything the plugin reads while loading
        // already sees the temporary home and the local server.
        System.setProperty("user.home", home.getPath());
        updates = new UpdateServer(new File(System.getProperty("hotcode.agent.jar")), 0);
        System.setProperty("hotcode.update.url", updates.url());
        plugin = PluginManager.loadPlugin(new File("target/classes"));
    }

    /**
     * Points under the temporary home, so it only makes sense after load; the file exists only
     * once something has written it there.
     */
    public static File agentJar() {
        return new File(home, ".hotcode2/agent/hotcode2.jar");
    }

    /**
     * A copy of the demo project, opened.
     */
    public static Project openProject() throws Exception {
        Path dir = Files.createTempDirectory("demo-project");
        Path template = new File("src/test/resources/demo-project").toPath();
        try (Stream<Path> files = Files.walk(template)) {
            // Files.walk yields the template root first and each directory before its contents, so
            // every directory exists before files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                // The root maps to dir itself, which createDirectories accepts because it already
                // exists.
                Path target = dir.resolve(template.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        return ProjectManager.openProject(dir.toFile());
    }

    public static ToggleActionButton toggle() {
        // The action is looked up by id on each call; the cast throws ClassCastException if the
        // registered action has another type.
        return (ToggleActionButton) ActionManager.getInstance().getAction("HotCodeToggle");
    }

    /**
     * Presses the toggle in the project, then updates it, as the IDE does.
     */
    public static AnActionEvent press(Project project) {
        // One event serves both calls, so update sees the presentation that actionPerformed just
        // changed; the caller gets it back to inspect.
        AnActionEvent e = new AnActionEvent(project, toggle().createPresentation());
        toggle().actionPerformed(e);
        toggle().update(e);
        return e;
    }

    /**
     * Calls a method of one of the plugin's objects or, with a class name, a static one.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // A String target is a class name resolved through the plugin's class loader; a method is
        // matched by name and argument count alone, taking the first public match from getMethods.
        Class<?> type = target instanceof String ? plugin.getPluginClassLoader().loadClass((String) target) : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // The receiver is null for a static call; an exception thrown by the method itself
                // arrives wrapped in InvocationTargetException.
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static boolean hideHotcodeFrames() throws Exception {
        // Both calls go through the plugin's class loader, so this reads the plugin's
        // Configuration instance rather than one loaded by the test's loader.
        return (Boolean) call(call("com.taobao.hotcode.jdi.util.Configuration", "getInstance"), "isHideHotcodeFrames");
    }

    public static Object enabler(Project project) {
        return project.getComponent("HotCodeEnabler");
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about 10 seconds, and returns silently on
     * timeout, so the caller must still assert the condition.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
