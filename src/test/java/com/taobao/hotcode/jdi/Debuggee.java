/*
 * Starts a child JVM with the JDWP socket agent listening on a free local port and, optionally,
 * the HotCode agent, then attaches and builds the VirtualMachine through HVirtualMachineManager,
 * so tests get whatever the wrapper chooses to return. The port is parsed from the child's first
 * output line, after which a daemon thread drains the rest so the child never blocks on a full
 * pipe. close disposes the mirror and kills the process, while where and lineOf name methods and
 * locate marker comments for assertions.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.Method;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.spi.Connection;
import com.sun.tools.jdi.SocketTransportService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A JVM launched on this machine for a test, debugged through HVirtualMachineManager.
 */
public class Debuggee implements AutoCloseable {
    public final Process process;
    public final VirtualMachine vm;

    private Debuggee(Process process, VirtualMachine vm) {
        this.process = process;
        this.vm = vm;
    }

    public static Debuggee launch(String mainClass, boolean agent, boolean suspend) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Port 0 lets JDWP pick a free port and print it on the first output line; suspend=y holds
        // the target before main until the debugger resumes it.
        cmd.add("-agentlib:jdwp=transport=dt_socket,server=y,address=127.0.0.1:0,suspend=" + (suspend ? "y" : "n"));
        if (agent) {
            cmd.add("-javaagent:" + System.getProperty("hotcode.agent.jar"));
        }
        cmd.add("-cp");
        // The child reuses the test classpath, so the sample classes resolve there.
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        // stderr is merged into stdout, so the single reader sees the JDWP listening line and the
        // drain thread keeps both streams flowing.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        String port = line.substring(line.lastIndexOf(':') + 1).trim();
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keep the debuggee's output flowing
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a drain thread still reading cannot keep the test JVM alive.
        drain.setDaemon(true);
        drain.start();
        Connection connection = new SocketTransportService().attach("127.0.0.1:" + port, 10000, 10000);
        // The launched process is passed along with the connection so the created VirtualMachine
        // is tied to this child.
        VirtualMachine vm = new HVirtualMachineManager(Bootstrap.virtualMachineManager())
                .createVirtualMachine(connection, process);
        return new Debuggee(process, vm);
    }

    /**
     * A method as its declaring type's name, a dot and its name.
     */
    public static String where(Method m) {
        // For example "sample.Foo$$A$1.work", the form that the event lists in the tests are
        // compared against.
        return m.declaringType().name() + "." + m.name();
    }

    /**
     * The line of the test data file that holds the marker comment.
     */
    public static int lineOf(String file, String marker) throws Exception {
        // The path is relative to src/test/java, for example "sample/Foo.java"; the result is
        // 1-based to match JDI line numbers, and the marker must follow "// ".
        List<String> lines = java.nio.file.Files.readAllLines(new File("src/test/java/" + file).toPath());
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains("// " + marker)) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException(marker);
    }

    @Override
    public void close() {
        try {
            // dispose throws once the target has already disconnected, for example after vm.exit,
            // and that is swallowed so the process is still destroyed.
            vm.dispose();
        } catch (RuntimeException ignored) {
            // already gone
        }
        process.destroyForcibly();
    }
}
