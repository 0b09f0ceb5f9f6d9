/*
 * Runs submitted tasks on a fixed pool of threads; with one thread, the tasks run one at a time in
 * the order submitted.
 */
package org.mockserver.scheduler;

import java.util.concurrent.*;

public class Scheduler {

    private final ExecutorService executor;

    public Scheduler(int threads) {
        this.executor = Executors.newFixedThreadPool(threads);
    }

    public void submit(Runnable task) {
        executor.submit(task);
    }
}
