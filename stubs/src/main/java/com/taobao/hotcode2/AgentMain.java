// Stand-in for the hot-reload agent (an outside program, downloaded from its update server): it
// only makes itself known in the target VM the way the agent does, and rewrites no bytecode.
package com.taobao.hotcode2;

import java.lang.instrument.Instrumentation;

/**
 * Loaded with -javaagent; starts the agent's two idle daemon threads.
 */
public class AgentMain {

    public static void premain(String args, Instrumentation inst) {
        start("hotcode-debugger-thread");
        start("hotcode-change-detector-thread");
    }

    private static void start(String name) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // the VM is going down
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
