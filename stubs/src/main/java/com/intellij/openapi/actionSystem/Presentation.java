// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * What an action shows: its text, its icon and, for a toggle, whether it is selected.
 */
public class Presentation {
    private String text;
    private Icon icon;
    private boolean selected;

    public Presentation(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
