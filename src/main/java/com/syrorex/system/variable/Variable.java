package com.syrorex.system.variable;

/**
 * Values the web-view library hands to the page scripts; the app sets APP_ID from SwingVariable.APP_ID.
 */
public class Variable {
    /**
     * This stays empty until WebActivity.onCreate copies SwingVariable.APP_ID into it.
     */
    public static String APP_ID = "";
    public static String TMP_PW = "";
}
