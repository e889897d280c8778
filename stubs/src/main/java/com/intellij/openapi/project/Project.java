// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.util.messages.MessageBus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A project is a directory: its name is the directory's name. Its message bus is a child of the
 * application's, and its components are looked up by component name.
 */
public class Project {
    private final File baseDir;
    private final MessageBus messageBus = new MessageBus(ApplicationManager.getApplication().getMessageBus());
    private final Map<String, BaseComponent> components = new LinkedHashMap<String, BaseComponent>();
    private final Map<Class<?>, Object> services = new java.util.concurrent.ConcurrentHashMap<Class<?>, Object>();

    public Project(File baseDir) {
        this.baseDir = baseDir.getAbsoluteFile();
    }

    public String getName() {
        return baseDir.getName();
    }

    public String getBasePath() {
        return baseDir.getPath();
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }

    public BaseComponent getComponent(String name) {
        return components.get(name);
    }

    public void addComponent(BaseComponent component) {
        components.put(component.getComponentName(), component);
    }

    public Iterable<BaseComponent> getComponents() {
        return components.values();
    }

    /**
     * One instance of each per-project service, made on first use.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type, java.util.function.Function<Project, T> factory) {
        return (T) services.computeIfAbsent(type, k -> factory.apply(this));
    }

    @Override
    public String toString() {
        return "Project " + getName();
    }
}
