/*
 * Declares the message-bus topic over which a HotCode on/off change for a project is broadcast to
 * subscribers.
 */
package com.taobao.hotcode.ide.topic;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

public interface ToggleTopic {

    Topic<ToggleTopic> TOPIC = Topic.create("ToggleTopic",
        ToggleTopic.class, Topic.BroadcastDirection.TO_CHILDREN);

    void toggle(@NotNull Project project, boolean enabled);
}
