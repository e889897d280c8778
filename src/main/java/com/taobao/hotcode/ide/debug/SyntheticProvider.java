/*
 * Reports fields and methods whose names start with __hotcode_ as synthetic to the debugger; all
 * other members are not.
 */
package com.taobao.hotcode.ide.debug;

import com.intellij.debugger.engine.SyntheticTypeComponentProvider;
import com.sun.jdi.TypeComponent;

public class SyntheticProvider implements SyntheticTypeComponentProvider {
	@Override
	public boolean isSynthetic(TypeComponent typeComponent) {
		String name = typeComponent.name();
		return name.startsWith("__hotcode_");
	}
}
