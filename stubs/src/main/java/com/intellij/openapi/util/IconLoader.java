// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.util;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons from the class path of the calling class, as a plugin's own resources are found.
 */
public class IconLoader {
    public static Icon findIcon(String path) {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        URL url = caller.getResource(path);
        return url == null ? null : new ImageIcon(url, path);
    }

    /**
     * A grey copy of the icon; null stays null.
     */
    public static Icon getDisabledIcon(Icon icon) {
        if (icon == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                BufferedImage.TYPE_BYTE_GRAY);
        icon.paintIcon(null, image.getGraphics(), 0, 0);
        return new ImageIcon(image, "disabled " + icon);
    }
}
