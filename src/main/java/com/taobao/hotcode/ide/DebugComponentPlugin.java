/*
 * Installs an application-wide JDI configuration when the IDE starts and captures the JDI virtual
 * machine manager so it can be restored later. initComponent first replaces the Configuration
 * singleton with an anonymous subclass. It then reflectively calls the static
 * virtualMachineManager() factory on VirtualMachineManagerImpl and keeps the result in a static
 * field. HotCodeEnabler reads that field back through getVirtualMachineManager, both to wrap it
 * and to reinstate it.
 */
package com.taobao.hotcode.ide;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.taobao.hotcode.jdi.util.Configuration;

import java.io.File;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

/**
 * @description: sets the JDI configuration object and keeps the original virtual machine manager
 */
public class DebugComponentPlugin implements ApplicationComponent {

    private static final Logger logger = Logger.getInstance(DebugComponentPlugin.class);

    /**
     * Null until initComponent's reflective lookup succeeds, and it stays null if that lookup
     * throws.
     */
    private static Object virtualMachineManager;

    @Override
    public void initComponent() {
        logger.info("initComponent");
        Configuration.setInstance(new Configuration() {
            @Override
            public File getFileToLogJDIExceptions() {
                // Resolves to <user.home>/.hotcode2/ex/hotcode2.jdi.exception.log.
                return new File(System.getProperty("user.home") + File.separator + ".hotcode2" + File.separator + "ex", "hotcode2.jdi.exception.log");
            }

            @Override
            public String ideIdentification() {
                return ApplicationInfo.getInstance().getVersionName() + " " + ApplicationInfo.getInstance().getBuild().asString() + "HotCode2 plugin";
            }

            @Override
            public boolean asyncAttach() {
                return true;
            }

            @Override
            public long ideIdentificationAsCode() {
                return 100;
            }

            @Override
            public boolean pumpEvents() {
                return true;
            }
        });
        try {
            Class c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
            Method m = c.getDeclaredMethod("virtualMachineManager");
            Object vmm = m.invoke(null);
            // A null result leaves any value already stored in place.
            if (vmm != null)
                virtualMachineManager = vmm;
        } catch (Exception e) {
            logger.error("failed to get original vmm", e);
        }
    }

    @Override
    public void disposeComponent() {
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "HotCode2IdeaDebuggerPlugin";
    }

    public static Object getVirtualMachineManager() {
        return virtualMachineManager;
    }

}
