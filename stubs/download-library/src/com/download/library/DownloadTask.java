/*
 * Stand-in for the download library's task (see DownloadImpl): one download and its id.
 */
package com.download.library;

import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask extends Extra {
    public static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    public final int id = NEXT_ID.getAndIncrement();

    public int getId() {
        return id;
    }
}
