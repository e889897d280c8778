/*
 * Runs the plugin's IDE jobs with the plugin loaded once for the whole class. The tests cover the
 * configuration that loading installs, the per-project hot-reload toggle and the global switches
 * it flips, and the update job that fetches the agent jar from a local HTTP server. They also
 * cover the JVM options the run patcher adds, the class-name mapper, and the assist classes and
 * synthetic fields seen during a debug session. Each test opens its own projects and closes them
 * in a finally block, so a failed assertion still leaves no project open.
 */
package com.taobao.hotcode.ide;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.NameMapper;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.SyntheticTypeComponentProvider;
import com.intellij.debugger.ui.breakpoints.LineBreakpoint;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.JavaProgramPatcher;
import com.intellij.execution.runners.JavaRunner;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.PsiClass;
import com.intellij.ui.classFilter.ClassFilter;
import com.intellij.ui.classFilter.DebuggerClassFilterProvider;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.taobao.hotcode.ide.IdeHost.call;
import static com.taobao.hotcode.ide.IdeHost.enabler;
import static com.taobao.hotcode.ide.IdeHost.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The plugin's IDE jobs, with the plugin loaded into the host stand-in as the IDE loads it.
 */
public class HotCodePluginTest {

    /**
     * Loading happens once, before any test, and every test relies on the plugin's extensions,
     * configuration and class loader already being in place.
     */
    @BeforeClass
    public static void loadPlugin() throws Exception {
        IdeHost.load();
    }

    /**
     * Takes the first class-name mapper, which only exists while the toggle is on for that
     * project; after toggling off the list is empty.
     */
    private static NameMapper mapper(Project project) {
        return DebuggerManagerEx.getInstanceEx(project).getClassNameMappers().get(0);
    }

    /**
     * Returns the enabled flag of the first filter found, and checks its pattern on the way;
     * providers with no filters are skipped, and finding no filter at all fails the test.
     */
    private static boolean classFiltersEnabled() {
        for (DebuggerClassFilterProvider provider : Extensions.getExtensions(DebuggerClassFilterProvider.EP_NAME)) {
            for (ClassFilter filter : provider.getFilters()) {
                assertEquals("com.taobao.hotcode2.*", filter.getPattern());
                return filter.isEnabled();
            }
        }
        throw new AssertionError("no class filter registered");
    }

    @Test
    public void loadingInstallsTheConfigurationAndKeepsTheOriginalManager() throws Exception {
        // The base Configuration answers false to pumpEvents, so a nested DebugComponentPlugin
        // subclass answering true shows that the plugin's override is installed.
        Object configuration = call("com.taobao.hotcode.jdi.util.Configuration", "getInstance");
        assertTrue(configuration.getClass().getName().startsWith("com.taobao.hotcode.ide.DebugComponentPlugin$"));
        assertEquals(true, call(configuration, "pumpEvents"));
        // Before any toggle, the manager the plugin hands out is still the JDI bootstrap one.
        assertSame(Bootstrap.virtualMachineManager(), call("com.taobao.hotcode.ide.DebugComponentPlugin", "getVirtualMachineManager"));
        // Comparing the class loader itself, and not the class name, shows that the enabler was
        // loaded through the plugin's own loader.
        assertTrue(enabler(IdeHost.openProject()).getClass().getClassLoader() == IdeHost.plugin.getPluginClassLoader());
    }

    @Test
    public void toggleTurnsHotReloadOnAndOffForItsProjectOnly() throws Exception {
        Project a = IdeHost.openProject();
        Project b = IdeHost.openProject();
        try {
            // Turning the toggle on for a affects a only: it gets one name mapper while b gets
            // none and stays off. The global effects are frames hidden, the bootstrap manager
            // replaced by HVirtualMachineManager, and the class filters enabled.
            AnActionEvent on = press(a);
            assertTrue(on.getPresentation().isSelected());
            // The selected state must show an icon that differs from the default presentation's.
            assertNotSame(IdeHost.toggle().createPresentation().getIcon(), on.getPresentation().getIcon());
            assertEquals(true, call(enabler(a), "isEnabled"));
            assertEquals(false, call(enabler(b), "isEnabled"));
            assertEquals(1, DebuggerManagerEx.getInstanceEx(a).getClassNameMappers().size());
            assertTrue(DebuggerManagerEx.getInstanceEx(b).getClassNameMappers().isEmpty());
            assertTrue(IdeHost.hideHotcodeFrames());
            assertEquals("com.taobao.hotcode.jdi.HVirtualMachineManager", Bootstrap.virtualMachineManager().getClass().getName());
            assertTrue(classFiltersEnabled());
            // Turning the toggle on also starts fetching the agent jar in the background, so the
            // test waits for the file to appear.
            IdeHost.waitFor(() -> IdeHost.agentJar().exists());
            assertTrue(IdeHost.agentJar().exists());

            // Acting on b and then closing it must leave b off, while the global switches stay on
            // because a is still on.
            IdeHost.toggle().actionPerformed(new AnActionEvent(b, IdeHost.toggle().createPresentation()));
            assertTrue(classFiltersEnabled());
            ProjectManager.closeProject(b);
            assertEquals(false, call(enabler(b), "isEnabled"));
            assertFalse(IdeHost.toggle().isSelected(new AnActionEvent(b, IdeHost.toggle().createPresentation())));
            assertTrue(IdeHost.hideHotcodeFrames());
            assertEquals("com.taobao.hotcode.jdi.HVirtualMachineManager", Bootstrap.virtualMachineManager().getClass().getName());

            // Turning a off removes its mapper and undoes every global switch: frames are shown,
            // the JDK's own manager is back, and the class filters are disabled.
            AnActionEvent off = press(a);
            assertFalse(off.getPresentation().isSelected());
            assertSame(IdeHost.toggle().createPresentation().getIcon(), off.getPresentation().getIcon());
            assertEquals(false, call(enabler(a), "isEnabled"));
            assertTrue(DebuggerManagerEx.getInstanceEx(a).getClassNameMappers().isEmpty());
            assertFalse(IdeHost.hideHotcodeFrames());
            assertEquals("com.sun.tools.jdi.VirtualMachineManagerImpl", Bootstrap.virtualMachineManager().getClass().getName());
            assertFalse(classFiltersEnabled());
        } finally {
            ProjectManager.closeProject(a);
        }
    }

    @Test
    public void updateJobDownloadsOnlyANewerAgentAndSurvivesAnOutage() throws Exception {
        Project project = IdeHost.openProject();
        File jar = IdeHost.agentJar();
        File served = new File(System.getProperty("hotcode.agent.jar"));
        try {
            jar.delete();
            int before = IdeHost.updates.requests();
            // two jobs at once: one downloads, the other then only checks
            call(enabler(project), "fireUpdateJob");
            call(enabler(project), "fireUpdateJob");
            // Together the two jobs must make exactly three requests and leave a byte-for-byte
            // copy of the served jar. Sleeping 300 ms before the recount catches any extra request
            // that arrives late.
            IdeHost.waitFor(() -> IdeHost.updates.requests() == before + 3 && jar.length() == served.length());
            Thread.sleep(300);
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(jar.toPath()));
            assertEquals(before + 3, IdeHost.updates.requests());

            // A local jar modified 60 s after the served one counts as newer, so the next job asks
            // once and overwrites nothing.
            Files.write(jar.toPath(), "local".getBytes("UTF-8"));
            jar.setLastModified(served.lastModified() + 60000);
            call(enabler(project), "fireUpdateJob");
            IdeHost.waitFor(() -> IdeHost.updates.requests() == before + 4);
            Thread.sleep(300);
            assertEquals(before + 4, IdeHost.updates.requests());
            assertEquals("local", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));

            // With the server closed, the job must log its failure to standard output, which is
            // captured here, and must keep the local jar.
            int port = IdeHost.updates.port();
            IdeHost.updates.close();
            PrintStream out = System.out;
            final ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setOut(new PrintStream(log, true));
            try {
                call(enabler(project), "fireUpdateJob");
                IdeHost.waitFor(() -> log.toString().contains("cannot update hotcode"));
                assertEquals("local", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));

                // a newer jar is announced, but its download fails
                log.reset();
                final int[] asked = {0};
                // On the same port, this server answers the first request with 200 and a
                // Last-Modified far later than the local jar, and every later request with 503.
                // The jar therefore looks outdated, but fetching it fails.
                HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                failing.createContext("/downloads/hotcode2.jar", exchange -> {
                    exchange.getResponseHeaders().add("Last-Modified", "Fri, 31 Dec 2100 00:00:00 GMT");
                    exchange.sendResponseHeaders(asked[0]++ == 0 ? 200 : 503, -1);
                    exchange.close();
                });
                failing.start();
                call(enabler(project), "fireUpdateJob");
                IdeHost.waitFor(() -> log.toString().contains("cannot update hotcode"));
                failing.stop(0);
            } finally {
                System.setOut(out);
                // Restores a working update server on the old port even if an assertion fails, so
                // later tests can still fetch the agent.
                IdeHost.updates = new standin.UpdateServer(served, port);
            }
            // The warning must carry WARN level and the update job's logger name, and the local
            // jar must have survived both outages.
            assertTrue(log.toString().contains("WARN - com.taobao.hotcode.ide.HotCodeEnabler$UpdateJob - cannot update hotcode"));
            assertEquals("local", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
        } finally {
            ProjectManager.closeProject(project);
        }
    }

    @Test
    public void runPatchAddsTheAgentAndTheBaseOnlyWhileOn() throws Exception {
        Project project = IdeHost.openProject();
        RunConfiguration run = new RunConfiguration(project, "demo.App");
        File root = new File(project.getBasePath());
        try {
            // While the toggle is off, the patcher adds no VM option at all.
            assertTrue(JavaRunner.prepare(JavaRunner.RUN, run).getVMParametersList().getParameters().isEmpty());
            press(project);
            IdeHost.waitFor(() -> IdeHost.agentJar().exists());
            // With the roots src/demo and src, the expected base is the canonical path of src, not
            // src/demo, and the agent option comes first.
            ProjectRootManager.getInstance(project).setContentRoots(new File(root, "src/demo"), new File(root, "src"));
            List<String> options = JavaRunner.prepare(JavaRunner.RUN, run).getVMParametersList().getParameters();
            assertEquals(Arrays.asList("-javaagent:" + IdeHost.agentJar().getAbsolutePath(),
                    "-Dhotcode.base=" + new File(root, "src").getCanonicalPath()), options);

            ProjectRootManager.getInstance(project).setContentRoots();
            // If both options are already present, the patchers keep them as given and add
            // nothing, even with no content roots.
            JavaParameters preset = new JavaParameters();
            preset.getVMParametersList().add("-javaagent:/opt/hotcode2.jar");
            preset.getVMParametersList().add("-Dhotcode.base=/opt/app");
            for (JavaProgramPatcher patcher : Extensions.getExtensions(JavaProgramPatcher.EP_NAME)) {
                patcher.patchJavaParameters(JavaRunner.RUN, run, preset);
            }
            assertEquals(Arrays.asList("-javaagent:/opt/hotcode2.jar", "-Dhotcode.base=/opt/app"),
                    preset.getVMParametersList().getParameters());

            // With the jar moved away, only the base option is added, and with no content roots
            // the base falls back to the project's base path as given.
            File jar = IdeHost.agentJar();
            File aside = new File(jar.getPath() + ".aside");
            assertTrue(jar.renameTo(aside));
            try {
                assertEquals(Arrays.asList("-Dhotcode.base=" + project.getBasePath()),
                        JavaRunner.prepare(JavaRunner.RUN, run).getVMParametersList().getParameters());
            } finally {
                // The jar is moved back even on failure, because later tests expect it to be in
                // place.
                aside.renameTo(jar);
            }
        } finally {
            ProjectManager.closeProject(project);
        }
    }

    @Test
    public void nameMapperMapsProjectClassesOnly() throws Exception {
        Project project = IdeHost.openProject();
        try {
            press(project);
            ProjectRootManager.getInstance(project).setContentRoots(new File(project.getBasePath(), "src"));
            // A project class maps to its assist class with index 0. A nested class joins its
            // outer name with $ before the suffix. A JDK class maps to null, and org.lib.Lib is
            // still mapped even though it lies outside the content root.
            PsiClass foo = new PsiClass("demo.Foo", null);
            assertEquals("demo.Foo$$A$0", mapper(project).getQualifiedName(foo));
            assertEquals("demo.Foo$Inner$$A$0", mapper(project).getQualifiedName(new PsiClass("demo.Foo.Inner", foo)));
            assertNull(mapper(project).getQualifiedName(new PsiClass("java.lang.String", null)));
            assertEquals("org.lib.Lib$$A$0", mapper(project).getQualifiedName(new PsiClass("org.lib.Lib", null)));
        } finally {
            ProjectManager.closeProject(project);
        }
    }

    @Test
    public void recompileMovesBreakpointsToTheNextAssistClass() throws Exception {
        Project project = IdeHost.openProject();
        try {
            CompilerManager.getInstance(project).make();
            press(project);
            LineBreakpoint breakpoint = DebuggerManagerEx.getInstanceEx(project).getBreakpointManager()
                    .addLineBreakpoint("demo.Foo", 5);
            LineBreakpoint nested = DebuggerManagerEx.getInstanceEx(project).getBreakpointManager()
                    .addLineBreakpoint("demo.Foo$Inner", 7);
            DebugProcessImpl process = JavaRunner.debug(project, JavaRunner.prepare(JavaRunner.DEBUG, new RunConfiguration(project, "demo.App")));
            VirtualMachine vm = process.getVirtualMachineProxy().getVirtualMachine();
            try {
                // At the start of the session, both breakpoints point at the assist classes with
                // index 0.
                assertEquals("demo.Foo$$A$0", breakpoint.getJvmClassName());
                assertEquals("demo.Foo$Inner$$A$0", nested.getJvmClassName());
                List<ClassPrepareRequest> before = vm.eventRequestManager().classPrepareRequests();
                // A make during the session returns false here. Waiting twice lets commands that
                // were queued while the first batch ran finish as well, before the moved
                // breakpoints are checked.
                assertFalse(CompilerManager.getInstance(project).make());
                process.getManagerThread().waitForQueuedCommands();
                process.getManagerThread().waitForQueuedCommands();
                assertEquals("demo.Foo$$A$1", breakpoint.getJvmClassName());
                assertEquals("demo.Foo$Inner$$A$1", nested.getJvmClassName());
                List<ClassPrepareRequest> after = vm.eventRequestManager().classPrepareRequests();
                // Exactly two class-prepare requests remain, none of them from before the
                // recompile, so the old requests were replaced and not added to.
                assertEquals(2, after.size());
                assertTrue(Collections.disjoint(before, after));
                CompilerManager.getInstance(project).make();
                process.getManagerThread().waitForQueuedCommands();
                process.getManagerThread().waitForQueuedCommands();
                assertEquals("demo.Foo$$A$2", breakpoint.getJvmClassName());
            } finally {
                vm.exit(0);
                DebuggerManagerEx.getInstanceEx(project).detach();
            }
            // After detaching, the breakpoint's class name is back at assist index 0.
            assertEquals("demo.Foo$$A$0", breakpoint.getJvmClassName());
        } finally {
            ProjectManager.closeProject(project);
        }
    }

    @Test
    public void assistClassQueryAndSyntheticMembersDuringASession() throws Exception {
        Project project = IdeHost.openProject();
        try {
            CompilerManager.getInstance(project).make();
            press(project);
            Object mapper = mapper(project);
            // Before any session, the mapper reports index 0 for demo.Foo.
            assertEquals(0, call(mapper, "queryAssistClass", "demo.Foo"));
            final DebugProcessImpl process = JavaRunner.debug(project, JavaRunner.prepare(JavaRunner.DEBUG, new RunConfiguration(project, "demo.App")));
            VirtualMachine vm = process.getVirtualMachineProxy().getVirtualMachine();
            vm.eventRequestManager().createClassPrepareRequest().enable();
            // The program runs to its end on another thread while this thread polls the mapper; a
            // failing call counts as not ready yet.
            Thread runner = new Thread(() -> JavaRunner.runToEnd(project, process, stop -> { }));
            runner.start();
            try {
                IdeHost.waitFor(() -> {
                    try {
                        return Integer.valueOf(3).equals(call(mapper, "queryAssistClass", "demo.Foo"));
                    } catch (Exception e) {
                        return false;
                    }
                });
                // Once the program has run, demo.Foo is at index 3, and an unknown class still
                // gives 0.
                assertEquals(3, call(mapper, "queryAssistClass", "demo.Foo"));
                assertEquals(0, call(mapper, "queryAssistClass", "demo.Missing"));

                ReferenceType foo = vm.classesByName("demo.Foo").get(0);
                SyntheticTypeComponentProvider provider = Extensions.getExtensions(SyntheticTypeComponentProvider.EP_NAME)[0];
                // The provider must flag exactly the fields whose names start with __hotcode_, and
                // demo.Foo must have two fields in all.
                for (com.sun.jdi.Field field : foo.fields()) {
                    assertEquals(field.name().startsWith("__hotcode_"), provider.isSynthetic(field));
                }
                assertEquals(2, foo.fields().size());
            } finally {
                // Exiting the VM lets the runner finish, and the join waits at most 10 s for it.
                vm.exit(0);
                runner.join(10000);
            }
        } finally {
            ProjectManager.closeProject(project);
        }
    }
}
