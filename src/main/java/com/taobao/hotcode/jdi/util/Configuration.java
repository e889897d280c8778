package com.taobao.hotcode.jdi.util;

import com.taobao.hotcode.jdi.util.log.LoggerFactory;
import com.taobao.hotcode.jdi.util.log.NopLoggerFactory;

import java.io.File;

/**
 * Settings of the JDI wrapper. The host installs its own subclass with setInstance; until then a
 * default instance answers, so loggers made in static initializers never find it missing.
 */
public class Configuration {

    private static volatile Configuration instance;

    private final LoggerFactory loggerFactory = new NopLoggerFactory();

    private volatile boolean hideHotcodeFrames;

    public static Configuration getInstance() {
        if (instance == null) {
            synchronized (Configuration.class) {
                if (instance == null) {
                    instance = new Configuration();
                }
            }
        }
        return instance;
    }

    public static void setInstance(Configuration configuration) {
        instance = configuration;
    }

    /**
     * The file JDI exceptions are written to, or null to write none.
     */
    public File getFileToLogJDIExceptions() {
        return null;
    }

    public String ideIdentification() {
        return "unknown";
    }

    public long ideIdentificationAsCode() {
        return 0;
    }

    /**
     * 4 is IntelliJ IDEA, 1 an IDE that must not read constant pools of reloaded classes; 0 is
     * unknown.
     */
    public int getIDEType() {
        return 0;
    }

    public boolean asyncAttach() {
        return false;
    }

    /**
     * When true the wrapped event queue reads the target's events on a thread of its own.
     */
    public boolean pumpEvents() {
        return false;
    }

    public boolean isHideHotcodeFrames() {
        return hideHotcodeFrames;
    }

    public void setHideHotcodeFrames(boolean hideHotcodeFrames) {
        this.hideHotcodeFrames = hideHotcodeFrames;
    }

    public LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    /**
     * No controller by default; a library caller hands one in by overriding this.
     */
    public VMConnectionController getVMConnectionController() {
        return null;
    }

    public boolean canCallHotCodeRuntime() {
        return false;
    }

    public boolean disableLogAfterResume() {
        return false;
    }

    public boolean dontExposeVersionedTypes() {
        return true;
    }

    public boolean fakeMethodEntryEvents() {
        return false;
    }

    /**
     * Report the synthetic "that" of assist methods as this.
     */
    public boolean fixThat() {
        return true;
    }

    public boolean handleBreakpoints() {
        return true;
    }

    public boolean handleFields() {
        return true;
    }

    public boolean handleMethods() {
        return true;
    }

    public boolean handleStepping() {
        return true;
    }

    public boolean hideHotCodeClasses() {
        return true;
    }

    public boolean hideHotCodeThreads() {
        return true;
    }

    /**
     * Called after a class is reloaded. Nothing is cached here; a subclass that caches data drops
     * it.
     */
    public void removeCacedData() {
    }
}
