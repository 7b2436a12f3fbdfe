/*
 * Holds one process-wide cached thread pool for background tasks.
 */
package com.sf.isort.support.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleThreadPool {

    private static final SimpleThreadPool instance = new SimpleThreadPool();

    /**
     * A cached pool starts new threads as needed, reuses idle ones, and drops threads idle for 60
     * seconds.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static SimpleThreadPool getInstance() {
        return instance;
    }

    /**
     * Returns at once; the task runs later on a pool thread.
     */
    public void execute(Runnable task) {
        pool.execute(task);
    }
}
