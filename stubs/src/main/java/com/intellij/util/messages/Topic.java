// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.util.messages;

public class Topic<L> {
    /**
     * This stub's MessageBus treats TO_PARENT like NONE; IntelliJ also delivers those to parent
     * buses.
     */
    public enum BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT }

    private final String displayName;
    private final Class<L> listenerClass;
    private final BroadcastDirection direction;

    private Topic(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
        this.displayName = displayName;
        this.listenerClass = listenerClass;
        this.direction = direction;
    }

    public static <L> Topic<L> create(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
        return new Topic<L>(displayName, listenerClass, direction);
    }

    public Class<L> getListenerClass() {
        return listenerClass;
    }

    public BroadcastDirection getBroadcastDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
