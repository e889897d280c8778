// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.execution.runners;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.requests.RequestManagerImpl;
import com.intellij.debugger.ui.breakpoints.Breakpoint;
import com.intellij.debugger.ui.breakpoints.LineBreakpoint;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs a project's main class as the IDE does: the parameters are built and handed to every
 * java.programPatcher; a debug run is launched through Bootstrap.virtualMachineManager()'s default
 * launching connector, stopped at its start, with a debugger session around it.
 */
public class JavaRunner {
    public static final Executor RUN = new Executor("Run");
    public static final Executor DEBUG = new Executor("Debug");

    public static JavaParameters prepare(Executor executor, RunConfiguration configuration) {
        JavaParameters parameters = new JavaParameters();
        parameters.setMainClass(configuration.getMainClass());
        parameters.getClassPath().add(CompilerManager.getInstance(configuration.getProject()).getOutputDirectory().getPath());
        for (JavaProgramPatcher patcher : Extensions.getExtensions(JavaProgramPatcher.EP_NAME)) {
            patcher.patchJavaParameters(executor, configuration, parameters);
        }
        return parameters;
    }

    /**
     * Launches the target and attaches a session; the breakpoints are requested on the manager
     * thread, and the target waits at its start until runToEnd.
     */
    public static DebugProcessImpl debug(Project project, JavaParameters parameters) throws Exception {
        LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
        Map<String, Connector.Argument> args = connector.defaultArguments();
        args.get("main").setValue(parameters.getMainClass());
        args.get("options").setValue(String.join(" ", parameters.getVMParametersList().getParameters())
                + " -cp " + String.join(File.pathSeparator, parameters.getClassPath()));
        VirtualMachine vm = connector.launch(args);
        forward(vm.process().getInputStream());
        forward(vm.process().getErrorStream());
        final DebugProcessImpl process = new DebugProcessImpl(project, vm);
        DebuggerManagerEx manager = DebuggerManagerEx.getInstanceEx(project);
        manager.attach(process);
        for (final Breakpoint breakpoint : manager.getBreakpointManager().getBreakpoints()) {
            process.getManagerThread().invokeCommand(new com.intellij.debugger.engine.managerThread.DebuggerCommand() {
                public void action() {
                    breakpoint.createRequest(process);
                }

                public void commandCancelled() {
                }
            });
        }
        process.getManagerThread().waitForQueuedCommands();
        return process;
    }

    /**
     * Lets the target run to its end. A class prepared for a breakpoint gets the breakpoint; each
     * breakpoint hit is shown to onStop before the target goes on. The session ends with the target.
     */
    public static void runToEnd(Project project, DebugProcessImpl process, Consumer<BreakpointEvent> onStop) {
        VirtualMachine vm = process.getVirtualMachineProxy().getVirtualMachine();
        RequestManagerImpl requests = process.getRequestsManager();
        try {
            vm.resume();
            while (true) {
                EventSet set = vm.eventQueue().remove();
                for (Event e : set) {
                    Object requestor = requests.findRequestor(e.request());
                    if (e instanceof ClassPrepareEvent && requestor instanceof LineBreakpoint) {
                        ((LineBreakpoint) requestor).createRequest(process, ((ClassPrepareEvent) e).referenceType());
                    } else if (e instanceof BreakpointEvent) {
                        onStop.accept((BreakpointEvent) e);
                    }
                }
                set.resume();
            }
        } catch (VMDisconnectedException | InterruptedException end) {
            // the target has gone
        } finally {
            DebuggerManagerEx.getInstanceEx(project).detach();
        }
    }

    private static void forward(final InputStream in) {
        Thread t = new Thread(() -> {
            try {
                in.transferTo(System.out);
            } catch (Exception ignored) {
                // the target has gone
            }
        }, "target output");
        t.setDaemon(true);
        t.start();
    }
}
