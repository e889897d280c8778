/*
 * Debugger command that, when run, passes a recompiled class name and its class file's
 * modification time to HotCodeNameMapper.invalidate; if it is cancelled, it does nothing.
 */
package com.taobao.hotcode.ide.debug;

import com.intellij.debugger.engine.managerThread.DebuggerCommand;

public class SingleClassInvalidator implements DebuggerCommand {
    private HotCodeNameMapper nameMapper;
    private String className;
    private Long modified;

    public SingleClassInvalidator(HotCodeNameMapper nameMapper, String className, Long modified) {
        this.nameMapper = nameMapper;
        this.className = className;
        this.modified = modified;
    }

    @Override
    public void action() {
       nameMapper.invalidate(className, modified);
    }

    @Override
    public void commandCancelled() {
        // do nothing
    }
}
