// The host example: loads the plugin into the IntelliJ IDEA stand-in the way the IDE does, and
// drives it on a project directory. Every effect it prints is computed by the plugin's code.
package standin;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.JavaRunner;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.ToggleActionButton;
import com.sun.jdi.Bootstrap;

import java.io.File;

/**
 * Usage: HostExample plugin.jar agent.jar projectDir mainClass [Class:line]
 * The agent jar is served by the update server stand-in on this machine.
 */
public class HostExample {
    public static void main(String[] args) throws Exception {
        UpdateServer updates = new UpdateServer(new File(args[1]), 0);
        System.setProperty("hotcode.update.url", updates.url());
        PluginManager.loadPlugin(new File(args[0]));
        Project project = ProjectManager.openProject(new File(args[2]));
        System.out.println("opened " + project);
        CompilerManager.getInstance(project).make();
        if (args.length > 4) {
            String[] at = args[4].split(":");
            DebuggerManagerEx.getInstanceEx(project).getBreakpointManager().addLineBreakpoint(at[0], Integer.parseInt(at[1]));
        }

        ToggleActionButton toggle = (ToggleActionButton) ActionManager.getInstance().getAction("HotCodeToggle");
        AnActionEvent press = new AnActionEvent(project, toggle.createPresentation());
        toggle.actionPerformed(press);
        toggle.update(press);
        System.out.println("hot reload enabled: " + press.getPresentation().isSelected());
        System.out.println("virtual machine manager: " + Bootstrap.virtualMachineManager().getClass().getName());

        File agent = new File(System.getProperty("user.home"), ".hotcode2/agent/hotcode2.jar");
        for (int i = 0; i < 100 && !agent.exists(); i++) {
            Thread.sleep(100); // the update job downloads the agent in the background
        }
        System.out.println("agent jar downloaded: " + agent.exists());

        RunConfiguration configuration = new RunConfiguration(project, args[3]);
        JavaParameters parameters = JavaRunner.prepare(JavaRunner.DEBUG, configuration);
        System.out.println("VM options: " + parameters.getVMParametersList().getParameters());
        DebugProcessImpl process = JavaRunner.debug(project, parameters);
        System.out.println("debugging " + process.getVirtualMachineProxy().getVirtualMachine().getClass().getName());
        JavaRunner.runToEnd(project, process, stop -> System.out.println("stopped at " + stop.location()));
        System.out.println("run ended");

        toggle.actionPerformed(press);
        toggle.update(press);
        System.out.println("hot reload enabled: " + press.getPresentation().isSelected());
        System.out.println("virtual machine manager: " + Bootstrap.virtualMachineManager().getClass().getName());
        ProjectManager.closeProject(project);
        System.out.println("closed " + project);
        updates.close();
        System.exit(0);
    }
}
