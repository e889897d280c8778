// Stand-in for IntelliJ IDEA's platform API (the host that loads this plugin): only the members the plugin calls.
package com.intellij.psi;

/**
 * A class by its qualified name, nested in its containing class when it has one.
 */
public class PsiClass {
    private final String qualifiedName;
    private final PsiClass containingClass;

    public PsiClass(String qualifiedName, PsiClass containingClass) {
        this.qualifiedName = qualifiedName;
        this.containingClass = containingClass;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public String getName() {
        return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    }

    public PsiClass getContainingClass() {
        return containingClass;
    }
}
