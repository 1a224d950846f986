/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.syrorex.webapp.javascript;

public abstract class SwingJavaScriptModuleApiModelOutline6 {
}
