/*
 * Exposes a shared zaq through the volatile zab, which starts as the default zas instance zaa.
 */
package com.google.android.gms.internal.base;

public abstract class zat {
    public static final zaq zaa = new zas(null);
    public static volatile zaq zab = zaa;

    public static zaq zaa() {
        return zab;
    }
}
