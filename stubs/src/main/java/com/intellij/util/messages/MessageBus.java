// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.util.messages;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers each message to the subscribers of its topic on this bus, and for a TO_CHILDREN topic
 * to those of every child bus too (a project's bus is a child of the application's).
 */
public class MessageBus {
    private final MessageBus parent;
    private final List<MessageBus> children = new ArrayList<MessageBus>();
    private final List<Object[]> subscriptions = new ArrayList<Object[]>();

    public MessageBus(MessageBus parent) {
        this.parent = parent;
        if (parent != null) {
            synchronized (parent.children) {
                parent.children.add(this);
            }
        }
    }

    public MessageBusConnection connect() {
        return new MessageBusConnection(this);
    }

    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(final Topic<L> topic) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                deliver(topic, method, args);
                return null;
            }
        };
        return (L) Proxy.newProxyInstance(topic.getListenerClass().getClassLoader(),
                new Class<?>[]{topic.getListenerClass()}, handler);
    }

    /**
     * Removes the bus from its parent, so it receives no more broadcasts.
     */
    public void dispose() {
        if (parent != null) {
            synchronized (parent.children) {
                parent.children.remove(this);
            }
        }
    }

    <L> void subscribe(Topic<L> topic, L handler) {
        synchronized (subscriptions) {
            subscriptions.add(new Object[]{topic, handler});
        }
    }

    private void deliver(Topic<?> topic, java.lang.reflect.Method method, Object[] args) throws Throwable {
        List<Object[]> targets;
        synchronized (subscriptions) {
            targets = new ArrayList<Object[]>(subscriptions);
        }
        for (Object[] s : targets) {
            if (s[0] == topic) {
                try {
                    method.invoke(s[1], args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        if (topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_CHILDREN) {
            List<MessageBus> kids;
            synchronized (children) {
                kids = new ArrayList<MessageBus>(children);
            }
            for (MessageBus child : kids) {
                child.deliver(topic, method, args);
            }
        }
    }
}
