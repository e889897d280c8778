// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.managerThread.DebuggerCommand;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs debugger commands one after another on one thread. Commands still queued when it is
 * closed are cancelled.
 */
public class DebuggerManagerThreadImpl {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DebuggerManagerThread");
        t.setDaemon(true);
        return t;
    });

    public void invokeCommand(DebuggerCommand command) {
        executor.execute(new Queued(command));
    }

    /**
     * Waits until every command queued so far has run.
     */
    public void waitForQueuedCommands() throws InterruptedException {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        executor.execute(latch::countDown);
        latch.await(30, TimeUnit.SECONDS);
    }

    public void close() {
        for (Runnable r : executor.shutdownNow()) {
            if (r instanceof Queued) {
                ((Queued) r).command.commandCancelled();
            }
        }
    }

    private static final class Queued implements Runnable {
        final DebuggerCommand command;

        Queued(DebuggerCommand command) {
            this.command = command;
        }

        @Override
        public void run() {
            command.action();
        }
    }
}
