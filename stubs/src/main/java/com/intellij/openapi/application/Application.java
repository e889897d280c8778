// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.application;

import com.intellij.util.messages.MessageBus;

/**
 * The application: owner of the application message bus, parent of every project's bus.
 */
public class Application {
    private final MessageBus messageBus = new MessageBus(null);

    public MessageBus getMessageBus() {
        return messageBus;
    }
}
