/*
 * Supplies the debugger with a single fixed class filter that matches every class under
 * com.taobao.hotcode2; each call returns the same shared one-element list.
 */
package com.taobao.hotcode.ide.debug;

import com.intellij.ui.classFilter.ClassFilter;
import com.intellij.ui.classFilter.DebuggerClassFilterProvider;

import java.util.Collections;
import java.util.List;

public class DebuggerClassFilter implements DebuggerClassFilterProvider {
    private final static List<ClassFilter> FILTERS =
            Collections.singletonList(new ClassFilter("com.taobao.hotcode2.*"));

    public List<ClassFilter> getFilters() {
        return FILTERS;
    }
}
