/*
 * Forwards a toggle message to its own HotCodeEnabler. It acts only when the message's project is
 * the same instance as the enabler's project, and ignores messages for other projects.
 */
package com.taobao.hotcode.ide.topic;

import com.intellij.openapi.project.Project;
import com.taobao.hotcode.ide.HotCodeEnabler;

import org.jetbrains.annotations.NotNull;

public class ToggleTopicImpl implements ToggleTopic {

    private HotCodeEnabler hotCodeEnabler;

    public ToggleTopicImpl(HotCodeEnabler hotCodeEnabler) {
        this.hotCodeEnabler = hotCodeEnabler;
    }

    @Override
    public void toggle(@NotNull Project project, boolean enabled) {
        if (hotCodeEnabler.getProject() == project) {
            if (enabled) {
                hotCodeEnabler.enableHotcode();
            } else {
                hotCodeEnabler.disableHotcode();
            }
        }
    }
}
