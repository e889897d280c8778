// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.engine.managerThread;

public interface DebuggerCommand {
    void action();

    void commandCancelled();
}
