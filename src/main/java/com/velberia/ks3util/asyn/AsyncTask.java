package com.velberia.ks3util.asyn;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool for batch work. When the queue is full the submitting thread runs the task itself,
 * so no task is rejected and the submitter is slowed down.
 */
public class AsyncTask {
    private ThreadPoolExecutor executor;

    public AsyncTask(int queueSize, int coreThreads, int maxThreads) {
        // Math.max keeps the maximum from falling below the core size, which ThreadPoolExecutor
        // rejects. Threads above the core size start only when the queue is full and end after 60
        // s idle.
        executor = new ThreadPoolExecutor(coreThreads, Math.max(coreThreads, maxThreads), 60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueSize), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
