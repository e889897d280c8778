/*
 * Provides a toolbar toggle that records an on/off state per project. On each change it switches
 * this plugin's debugger class filters, swaps the icon between the normal and disabled version,
 * and publishes the new state on the application's ToggleTopic. The state map is static and shared
 * by all instances. isSelected reads it, treating a missing entry as off, and reapplies the filter
 * state each time it is polled. clearToggleStat drops a project's entry when that project closes.
 */
package com.taobao.hotcode.ide;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.ToggleActionButton;
import com.intellij.ui.classFilter.ClassFilter;
import com.intellij.ui.classFilter.DebuggerClassFilterProvider;
import com.intellij.util.messages.MessageBus;
import com.taobao.hotcode.ide.debug.DebuggerClassFilter;
import com.taobao.hotcode.ide.topic.ToggleTopic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * @description: toggle hotcode option
 */
public class HotCodeToggle extends ToggleActionButton {

    private static final Icon ON = IconLoader.findIcon("/icons/hotcode.png");
    private static final Icon OFF = IconLoader.getDisabledIcon(ON);

    // per project toggle stats
    private static Map<Project, Boolean> toggleStats;
    private MessageBus applicationMessageBus;

    public HotCodeToggle() {
        super("Toggle HotCode", OFF);
        // Each construction replaces the static map, discarding states recorded through earlier
        // instances.
        toggleStats = new HashMap<Project, Boolean>();
        this.applicationMessageBus = ApplicationManager.getApplication().getMessageBus();
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
        Project project = e.getProject();
        // HashMap accepts a null key, so an event without a project simply reads as off.
        boolean stat = toggleStats.get(project) != null ? toggleStats.get(project) : false;
        // Because this is reapplied on every query, the filters follow the state of whichever
        // project is being asked about.
        toggleClassFilter(stat);
        return stat;
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
        Project project = e.getProject();
        // Without a project nothing is recorded, switched or published.
        if (project == null) {
            return;
        }

        // first toggle stat
        toggleStats.put(project, state);

        // then toggle class filter
        // the hotcode class filters are switched on while hotcode is on, as isSelected keeps them
        toggleClassFilter(state);

        // then toggle icon
        Presentation presentation = e.getPresentation();
        presentation.setIcon(state ? ON : OFF);

        // finally toggle activity
        ToggleTopic toggleTopicPublisher = this.applicationMessageBus.syncPublisher(ToggleTopic.TOPIC);
        // syncPublisher delivers to subscribers before returning, so hotcode is enabled or
        // disabled by the time setSelected finishes.
        toggleTopicPublisher.toggle(project, state);
    }

    public static void clearToggleStat(Project project) {
        // The map is null until the first instance is constructed.
        if (HotCodeToggle.toggleStats == null) {
            return;
        }
        if (HotCodeToggle.toggleStats.containsKey(project)) {
            HotCodeToggle.toggleStats.remove(project);
        }
    }

    private void toggleClassFilter(boolean enabled) {
        for (final DebuggerClassFilterProvider provider : Extensions.getExtensions(DebuggerClassFilterProvider.EP_NAME)) {
            // Only filters from this plugin's own provider type are switched; other providers'
            // filters keep their state.
            if (provider instanceof DebuggerClassFilter) {
                List<ClassFilter> classFilters = provider.getFilters();
                for (ClassFilter classFilter : classFilters) {
                    classFilter.setEnabled(enabled);
                }
            }
        }
    }
}
