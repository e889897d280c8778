// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.vfs;

public class VfsUtilCore {
    /**
     * True when ancestor is file itself (unless strict) or one of its parents.
     */
    public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
        VirtualFile f = strict ? file.getParent() : file;
        while (f != null) {
            if (f.equals(ancestor)) {
                return true;
            }
            f = f.getParent();
        }
        return false;
    }
}
