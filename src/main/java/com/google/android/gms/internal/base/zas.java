/*
 * Builds executor services for the zaq interface: each call makes a fixed-size pool whose idle
 * threads, core ones included, end after sixty seconds.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class zas implements zaq {
    public zas(zar ignored) {
    }

    @Override
    public final ExecutorService zac(int i, ThreadFactory threadFactory, int i2) {
        // Core and maximum size are both i, so with the unbounded queue the pool never exceeds i
        // threads and extra tasks wait; i2 is not read.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(i, i, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The wrapper hides the pool's setters, so callers cannot resize or reconfigure it.
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }
}
