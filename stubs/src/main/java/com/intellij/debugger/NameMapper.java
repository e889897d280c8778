// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.debugger;

import com.intellij.psi.PsiClass;

/**
 * Gives the JVM name a class has in the target, or null to leave the debugger's own naming.
 */
public interface NameMapper {
    String getQualifiedName(PsiClass psiClass);
}
