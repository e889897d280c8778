/*
 * Adds the HotCode Java agent and a hotcode.base system property to the VM options of a Java run
 * configuration before it launches, but only when the project's enabler component reports HotCode
 * enabled. patchJavaParameters looks up the enabler, then runs patchJavaAgent and patchHotcodeBase
 * on the same VM parameter list. Each step first scans the list and leaves it alone if the user
 * already supplied that setting. The base directory comes from the project's content roots through
 * detectProjectBase, falling back to the project base path.
 */
package com.taobao.hotcode.ide.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.JavaProgramPatcher;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.taobao.hotcode.ide.HotCodeEnabler;
import com.taobao.hotcode.ide.util.Constants;

import java.io.File;

public class HotCodeProgramPatcher extends JavaProgramPatcher {

    private static final Logger logger = Logger.getInstance(HotCodeProgramPatcher.class);

    @Override
    public void patchJavaParameters(Executor executor, RunProfile configuration, JavaParameters javaParameters) {
        ParametersList vmParameters = javaParameters.getVMParametersList();
        RunConfiguration runConfiguration = (RunConfiguration) configuration;
        Project project = runConfiguration.getProject();

        // The enabler is fetched by its registered component name. The asserts only run when
        // assertions are enabled; otherwise a missing or wrongly typed component shows up as an
        // exception at the cast or the isEnabled call.
        BaseComponent component = project.getComponent(Constants.HOTCODE_ENABLER_NAME);
        assert component != null;
        assert component instanceof HotCodeEnabler;
        HotCodeEnabler enabler = (HotCodeEnabler) component;
        boolean enabled = enabler.isEnabled();
        if (enabled) {
            patchJavaAgent(vmParameters);
            patchHotcodeBase(vmParameters, project);
        }
    }

    protected void patchJavaAgent(ParametersList vmParameters) {
        for (String parameter: vmParameters.getParameters()) {
            // Both substrings must appear, so an unrelated -javaagent entry does not stop the
            // HotCode agent from being added.
            if (parameter.contains(Constants.JAVA_AGENT) && parameter.contains(Constants.HOTCODE_JAR)) { //already set javaagent
                return;
            }
        }
        String hotCodeJar = HotCodeEnabler.getHotCodeJarLocation();
        // A missing jar leaves the parameters unchanged apart from a warning, so the program still
        // starts without the agent.
        if (!new File(hotCodeJar).exists()) {
            logger.warn(hotCodeJar + " doesn't exist");
            return;
        }
        logger.debug("add hotcode javaagent to " + hotCodeJar);
        vmParameters.add(Constants.JAVA_AGENT + hotCodeJar);
    }

    private void patchHotcodeBase(ParametersList vmParameters, Project project) {
        // Property names are tested with startsWith, so any key beginning with hotcode.base counts
        // as already set.
        for (String property: vmParameters.getProperties().keySet()) {
            if (property.startsWith(Constants.HOTCODE_BASE)) {
                return;
            }
        }
        String projectRoot = detectProjectBase(project);
        if (projectRoot == null) {
            projectRoot = project.getBasePath();
        }
        logger.debug("set hotcode.base to " + projectRoot);
        vmParameters.add("-D" + Constants.HOTCODE_BASE + "=" + projectRoot);
    }

    // get the project root
    private String detectProjectBase(Project project) {
        ProjectRootManager rootManager = ProjectRootManager.getInstance(project);
        VirtualFile[] dirSet = rootManager.getContentRoots();

        // Keeps the outermost of nested roots. With roots /w/app/src then /w/app, the second is an
        // ancestor of the first, so leaf becomes /w/app. A root under the current leaf, or one
        // sharing an ancestor with it, is ignored. With no roots the method returns null.
        VirtualFile leaf = null;
        for (VirtualFile src: dirSet) {
            logger.info("hotcode.base candidate: " + src.getCanonicalPath());
            if (leaf == null) {
                leaf = src;
            } else if (VfsUtilCore.isAncestor(leaf, src, false)) {
                /* nop */
            } else if (VfsUtilCore.isAncestor(src, leaf, false)) {
                leaf = src;
            } else if (isSibling(leaf, src)) {
                /* nop */
            } else {
                logger.warn(src.getCanonicalPath() + " and " +
                        leaf.getCanonicalPath() + " do not share the same parent directory");
            }
        }
        return leaf != null ? leaf.getCanonicalPath() : null;
    }

    private boolean isSibling(VirtualFile leaf, VirtualFile vf) {
        // Walks up from vf until it reaches a directory containing leaf; vf itself counts because
        // the check is not strict. A true result means such a common ancestor exists.
        while (vf != null){
            if (VfsUtilCore.isAncestor(vf, leaf, false)) {
                break;
            }
            vf = vf.getParent();
        }
        return vf != null;
    }
}
