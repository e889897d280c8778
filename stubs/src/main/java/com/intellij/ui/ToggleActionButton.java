// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.Icon;

/**
 * A toolbar toggle. A press flips the state; an update shows it.
 */
public abstract class ToggleActionButton {
    private final String text;
    private final Icon icon;

    public ToggleActionButton(String text, Icon icon) {
        this.text = text;
        this.icon = icon;
    }

    public abstract boolean isSelected(AnActionEvent e);

    public abstract void setSelected(AnActionEvent e, boolean state);

    public final void actionPerformed(AnActionEvent e) {
        setSelected(e, !isSelected(e));
    }

    public void update(AnActionEvent e) {
        e.getPresentation().setSelected(isSelected(e));
    }

    /**
     * A presentation for a new place showing this action: its text and its initial icon.
     */
    public Presentation createPresentation() {
        Presentation presentation = new Presentation(text);
        presentation.setIcon(icon);
        return presentation;
    }
}
