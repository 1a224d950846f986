package com.syrorex.webapp.activity;

/**
 * The web screen as the bookmark list knows it; WebActivity implements it.
 */
public interface Myinterface {
}
