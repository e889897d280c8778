/*
 * Turns hotcode support on and off for one project in response to toggle messages, and keeps the
 * agent jar under the user's home up to date. enableHotcode sets up a name mapper, starts a
 * background update, hides hotcode frames and replaces the JDI manager's static vmm field with a
 * wrapper around the manager captured by DebugComponentPlugin. disableHotcode disposes the mapper.
 * Once the static enabledProjects counter drops to zero, it also restores the frames setting and
 * the captured manager. The update job compares the server's Last-Modified time with the local
 * jar, downloads to a side file, deletes the old jar and renames the new one into place.
 */
package com.taobao.hotcode.ide;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.cl.PluginClassLoader;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.io.HttpRequests;
import com.intellij.util.messages.MessageBusConnection;
import com.taobao.hotcode.ide.debug.HotCodeNameMapper;
import com.taobao.hotcode.ide.topic.ToggleTopic;
import com.taobao.hotcode.ide.topic.ToggleTopicImpl;
import com.taobao.hotcode.ide.util.Constants;
import com.taobao.hotcode.jdi.HWrapper;
import com.taobao.hotcode.jdi.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.ide.PooledThreadExecutor;

/**
 * @description: listen to toggle event of hotcode
 */
public class HotCodeEnabler implements ProjectComponent {

    private static final Logger logger = Logger.getInstance(HotCodeEnabler.class);

    // the agent's update server; the hotcode.update.url property points runs and tests elsewhere
    private static final String UPDATE_URL = System.getProperty("hotcode.update.url", "https://updates.example/downloads/hotcode2.jar");

    private Project project;
    private HotCodeNameMapper hotCodeNameMapper;
    /**
     * Set by enableHotcode and cleared by disableHotcode; it is only read through isEnabled.
     */
    private boolean enabled;
    // open projects with hotcode on; the JVM-wide settings are reset when the last one turns it off
    private static int enabledProjects;

    public HotCodeEnabler(Project project) {
        this.project = project;
    }

    public void initComponent() {
        MessageBusConnection connection = this.project.getMessageBus().connect();
        // Toggle messages reach this component through the ToggleTopicImpl handler, which is
        // handed this instance.
        connection.subscribe(ToggleTopic.TOPIC, new ToggleTopicImpl(this));
    }

    public void disposeComponent() {
    }

    @NotNull
    public String getComponentName() {
        return "HotCodeEnabler";
    }

    public void projectOpened() {
        // called when project is opened
    }

    public void projectClosed() {
        // disable HotcodeEnabler
        disableHotcode();

        // remove cached toggle stats
        HotCodeToggle.clearToggleStat(this.project);
    }

    /**
     * init hotcode support
     * name mapping
     * hidden hotcode frames
     * wrapped virtual machine manager
     */
    public void enableHotcode() {
        logger.info("enable hotcode plugin for project: " + this.project.getName());
        this.enabled = true;
        // Shared by all projects; disableHotcode decrements it, and only the project that brings
        // it to zero restores the JVM-wide state.
        enabledProjects++;
        this.hotCodeNameMapper = new HotCodeNameMapper(this.project);
        this.hotCodeNameMapper.setup();
        // The update runs on a pooled thread, so enabling never waits on the network.
        fireUpdateJob();
        Configuration instance = Configuration.getInstance();
        // The singleton can be null if DebugComponentPlugin has not installed one yet.
        if (instance != null) {
            instance.setHideHotcodeFrames(true);
        }
        try {
            Class c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
            Field f = c.getDeclaredField("vmm");
            f.setAccessible(true);
            // It wraps the manager captured at startup rather than the current field value, so
            // enabling a second project does not wrap an existing wrapper.
            f.set(null, HWrapper.wrapVirtualMachineManager(DebugComponentPlugin.getVirtualMachineManager()));
            logger.info("set VMM successfully");
        } catch (Exception e) {
            logger.error("failed to set vmm ", e);
        }
    }

    /**
     * remove hotcode support
     */
    public void disableHotcode() {
        logger.info("disable hotcode plugin for project: " + this.project.getName());
        this.enabled = false;
        // A null mapper means this project never enabled hotcode or has already disabled it, so
        // the counter is left alone; for example, projectClosed on a project that never enabled it
        // returns here.
        if (this.hotCodeNameMapper == null) {
            return;
        }
        Disposer.dispose(this.hotCodeNameMapper);
        this.hotCodeNameMapper = null;
        // With two projects enabled, the first disable takes the counter from 2 to 1 and returns,
        // and the second takes it to 0 and falls through to the reset.
        if (--enabledProjects > 0) {
            return;
        }
        Configuration instance = Configuration.getInstance();
        if (instance != null) {
            instance.setHideHotcodeFrames(false);
        }
        try {
            Class c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
            Field f = c.getDeclaredField("vmm");
            f.setAccessible(true);
            // Puts back the unwrapped manager captured at startup.
            f.set(null, DebugComponentPlugin.getVirtualMachineManager());
            logger.info("reset VMM successfully");
        } catch (Exception e) {
            logger.error("faild to reset vmm", e);
        }
    }

    public void fireUpdateJob() {
        PooledThreadExecutor.INSTANCE.submit(new UpdateJob());
    }

    public HotCodeNameMapper getHotCodeNameMapper() {
        return hotCodeNameMapper;
    }

    public void setHotCodeNameMapper(HotCodeNameMapper hotCodeNameMapper) {
        this.hotCodeNameMapper = hotCodeNameMapper;
    }

    public Project getProject() {
        return project;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Falls back to the plugin's location only when the user.home property is unset; the result is
     * <home>/.hotcode2/agent/hotcode2.jar. It also creates the agent directory as a side effect.
     */
    public static String getHotCodeJarLocation() {
        // The cast holds only while this class is loaded by the IDE's plugin class loader;
        // otherwise it throws ClassCastException.
        PluginId pluginId = ((PluginClassLoader) HotCodeEnabler.class.getClassLoader()).getPluginId();
        IdeaPluginDescriptor plugin = PluginManager.getPlugin(pluginId);
        assert plugin != null;
        File parent = plugin.getPath();
        // The plugin path can be a jar file rather than a directory, in which case its containing
        // directory is used.
        if (!parent.isDirectory()) parent = parent.getParentFile();
        String home = System.getProperty("user.home", parent.getAbsolutePath());
        File hotcodeHome = new File(home, ".hotcode2");
        File agentHome = new File(hotcodeHome, "agent");
        if (!agentHome.exists()) {
            agentHome.mkdirs();
        }
        return new File(agentHome, "hotcode2.jar").getAbsolutePath();
    }

    private static class UpdateJob implements Runnable {

        private static final Logger logger = Logger.getInstance(UpdateJob.class);

        @Override
        public void run() {
            // one update at a time, so a job started meanwhile finds the new jar up to date
            synchronized (UpdateJob.class) {
                try {
                    logger.info("before should download");
                    // An IOException from either request ends the run with a warning and leaves
                    // the existing jar untouched.
                    if (shouldDownload()) {
                        logger.info("in should download");
                        // the new jar is saved beside the current one, which is replaced only then
                        File downloaded = download();
                        // The old jar is deleted before the rename, so the rename's target name is
                        // free.
                        remove();
                        downloaded.renameTo(new File(getHotCodeJarLocation()));
                    }
                } catch (IOException e) {
                    logger.warn("cannot update hotcode, network issue", e);
                }
            }
        }

        /**
         * Issues a request to UPDATE_URL and lets DownloadHeadRequest decide from the response
         * whether the local jar is stale.
         */
        private boolean shouldDownload() throws IOException {
            boolean staled = HttpRequests.request(UPDATE_URL)
                    .connectTimeout(Constants.CONNECTION_TIMEOUT)
                    .connect(new DownloadHeadRequest());
            if (!staled) {
                logger.info("hotcode is already up to date");
            }
            return staled;
        }

        private File download() throws IOException {
            File file = HttpRequests.request(UPDATE_URL)
                    .connectTimeout(Constants.CONNECTION_TIMEOUT)
                    .connect(new DownloadGetRequest());
            if (file != null) {
                logger.info("hotcode is updated");
            }
            return file;
        }

        private void remove() {
            File currentHotCodeJar = new File(getHotCodeJarLocation());
            if (currentHotCodeJar.exists()) {
                boolean success = currentHotCodeJar.delete();
                if (!success) {
                    logger.warn("cannot delete " + currentHotCodeJar.getAbsolutePath());
                }
            } else {
                logger.warn("no hotcode2.jar exist");
            }
        }
    }

    /**
     * Reads only the connection's Last-Modified time. It answers true when the local jar is
     * missing or older; for example, a local time of 1000 against a server time of 2000 gives
     * true. When the server sends no such header, getLastModified returns 0, so an existing jar is
     * never judged older.
     */
    private static class DownloadHeadRequest implements HttpRequests.RequestProcessor<Boolean> {

        Logger logger = Logger.getInstance(DownloadHeadRequest.class);

        @Override
        public Boolean process(@NotNull HttpRequests.Request request) throws IOException {
            File currentHotCodeJar = new File(getHotCodeJarLocation());
            long lastModified = request.getConnection().getLastModified();
            logger.info("lastModified: " + lastModified);
            logger.info("current lastModified: " + currentHotCodeJar.lastModified());
            return (!currentHotCodeJar.exists())
                    || currentHotCodeJar.lastModified() < lastModified;
        }
    }

    /**
     * Saves the response to hotcode2.jar.download beside the live jar, passing no progress
     * indicator, and returns that file.
     */
    private static class DownloadGetRequest implements HttpRequests.RequestProcessor<File> {

        @Override
        public File process(@NotNull HttpRequests.Request request) throws IOException {
            File downloadingHotCodeJar = new File(getHotCodeJarLocation() + ".download");
            return request.saveToFile(downloadingHotCodeJar, null);
        }
    }
}
