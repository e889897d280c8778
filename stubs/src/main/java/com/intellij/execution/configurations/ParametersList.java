// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of command line parameters; -Dkey=value ones are also readable as properties.
 */
public class ParametersList {
    private final List<String> parameters = new ArrayList<String>();

    public List<String> getParameters() {
        return new ArrayList<String>(parameters);
    }

    public void add(String parameter) {
        parameters.add(parameter);
    }

    public Map<String, String> getProperties() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String p : parameters) {
            if (p.startsWith("-D")) {
                int eq = p.indexOf('=');
                result.put(eq < 0 ? p.substring(2) : p.substring(2, eq), eq < 0 ? "" : p.substring(eq + 1));
            }
        }
        return result;
    }
}
