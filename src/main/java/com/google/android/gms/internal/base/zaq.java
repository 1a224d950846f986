package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the thread-pool executors (zas is the one zat hands out).
 */
public interface zaq {
    /**
     * Implementations decide what the two int arguments mean; this interface fixes only the call's
     * shape.
     */
    ExecutorService zac(int i, ThreadFactory threadFactory, int i2);
}
