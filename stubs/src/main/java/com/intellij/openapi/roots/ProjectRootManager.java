// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The project's content roots: its base directory unless others are set.
 */
public class ProjectRootManager {
    private final List<VirtualFile> contentRoots = new ArrayList<VirtualFile>();

    private ProjectRootManager(Project project) {
        contentRoots.add(new VirtualFile(new File(project.getBasePath())));
    }

    public static ProjectRootManager getInstance(Project project) {
        return project.getService(ProjectRootManager.class, ProjectRootManager::new);
    }

    public VirtualFile[] getContentRoots() {
        return contentRoots.toArray(new VirtualFile[0]);
    }

    public void setContentRoots(File... roots) {
        contentRoots.clear();
        for (File root : roots) {
            contentRoots.add(new VirtualFile(root));
        }
    }
}
