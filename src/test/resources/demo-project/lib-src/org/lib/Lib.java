/*
 * Empty library class inside the demo project's library sources.
 */
package org.lib;

public class Lib {
}
