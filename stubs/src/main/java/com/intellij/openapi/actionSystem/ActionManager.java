// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered actions, by id.
 */
public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, Object> actions = new ConcurrentHashMap<String, Object>();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public void registerAction(String id, Object action) {
        actions.put(id, action);
    }

    public Object getAction(String id) {
        return actions.get(id);
    }
}
