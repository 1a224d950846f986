package com.google.android.gms.internal.base;

/**
 * What zas is built with; zat passes none.
 */
public interface zar {
}
