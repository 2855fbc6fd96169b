/*
 * Checks that AsyncTask runs a task in the submitting thread once its single worker is busy and
 * its one-slot queue is full.
 */
package com.velberia.ks3util.asyn;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncTaskTest {
    @Test
    public void aFullQueueRunsTheTaskInTheSubmittingThread() throws Exception {
        AsyncTask task = new AsyncTask(1, 1, 1);
        CountDownLatch release = new CountDownLatch(1);
        task.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Fills the only queue slot while the first task holds the only worker.
        task.getExecutor().submit(() -> { });
        String[] ranIn = new String[1];
        // With worker and queue both taken, CallerRunsPolicy runs this task here, so ranIn is set
        // before execute returns.
        task.execute(() -> ranIn[0] = Thread.currentThread().getName());
        assertEquals(Thread.currentThread().getName(), ranIn[0]);
        // Releases the blocked task so shutdown can finish.
        release.countDown();
        task.getExecutor().shutdown();
        task.getExecutor().awaitTermination(10, TimeUnit.SECONDS);
    }
}
