// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.ide.plugins;

import com.intellij.ide.plugins.cl.PluginClassLoader;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads plugins as the IDE does: reads META-INF/plugin.xml from the plugin's jar or directory,
 * loads its classes with a PluginClassLoader, starts its application components and registers its
 * actions and extensions.
 */
public class PluginManager {
    private static final Map<PluginId, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<PluginId, IdeaPluginDescriptor>();

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return PLUGINS.get(id);
    }

    public static Collection<IdeaPluginDescriptor> getPlugins() {
        return PLUGINS.values();
    }

    public static IdeaPluginDescriptor loadPlugin(File path) throws Exception {
        // The path itself is the class path, whether jar or directory, whereas IntelliJ IDEA loads
        // a plugin directory's classes from the jars in its lib folder.
        URL url = path.getAbsoluteFile().toURI().toURL();
        Document xml;
        try (URLClassLoader finder = new URLClassLoader(new URL[]{url}, null);
             InputStream in = finder.getResourceAsStream("META-INF/plugin.xml")) {
            if (in == null) {
                throw new IllegalArgumentException("no META-INF/plugin.xml in " + path);
            }
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = xml.getDocumentElement();
        PluginId id = PluginId.getId(text(root, "id"));
        // The plugin loader's parent is only the platform's loader, and any depends entries in
        // plugin.xml are ignored, unlike IntelliJ IDEA, where classes of the plugins a plugin
        // depends on are reachable from its class loader.
        ClassLoader loader = new PluginClassLoader(new URL[]{url}, PluginManager.class.getClassLoader(), id);
        IdeaPluginDescriptor descriptor = new IdeaPluginDescriptor(id, path.getAbsoluteFile(), loader);
        PLUGINS.put(id, descriptor);

        for (Element c : children(root, "project-components", "component")) {
            descriptor.projectComponents.add(text(c, "implementation-class"));
        }
        for (Element c : children(root, "application-components", "component")) {
            BaseComponent component = (BaseComponent) loader.loadClass(text(c, "implementation-class"))
                    .getDeclaredConstructor().newInstance();
            component.initComponent();
        }
        for (Element a : children(root, "actions", "action")) {
            ActionManager.getInstance().registerAction(a.getAttribute("id"),
                    loader.loadClass(a.getAttribute("class")).getDeclaredConstructor().newInstance());
        }
        NodeList extensions = root.getElementsByTagName("extensions");
        for (int i = 0; i < extensions.getLength(); i++) {
            Element ext = (Element) extensions.item(i);
            for (Node n = ext.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element e = (Element) n;
                    Extensions.registerExtension(ext.getAttribute("defaultExtensionNs") + "." + e.getTagName(),
                            loader.loadClass(e.getAttribute("implementation")).getDeclaredConstructor().newInstance());
                }
            }
        }
        return descriptor;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static Collection<Element> children(Element root, String section, String tag) {
        Collection<Element> result = new ArrayList<Element>();
        NodeList sections = root.getElementsByTagName(section);
        for (int i = 0; i < sections.getLength(); i++) {
            NodeList list = ((Element) sections.item(i)).getElementsByTagName(tag);
            for (int j = 0; j < list.getLength(); j++) {
                result.add((Element) list.item(j));
            }
        }
        return result;
    }
}
