package com.sina.mask.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Parallel processing class
 */
public abstract class ParallelTask {
    /** Number of threads */
    private int threadCount;

    /** Block size */
    private int chunkSize;

    /** Total data size */
    private int totalCount;

    /** Thread pool */
    private ExecutorService executor;

    /** Synchronization lock */
    private CountDownLatch doneLatch;

    /**
     * Construction method
     * @param totalCount    Total number of tasks
     * @param threadCount   Number of hoped threads
     */
    public ParallelTask(int totalCount, int threadCount) {
        // Both counts must be positive. If totalCount is 0 or less, threadCount becomes that value
        // and the division below throws ArithmeticException. Threads are capped at 12.
        this.totalCount = totalCount;

        // Upper limit of threads
        int maxThreads = 12;
        // Set number of threads
        this.threadCount = totalCount > 0 ? threadCount : totalCount;
        if (this.threadCount > maxThreads) {
            this.threadCount = maxThreads;
        }
        // Initialize size of each block
        chunkSize = this.totalCount / this.threadCount;

        // Create thread pool
        executor = Executors.newFixedThreadPool(this.threadCount);

        // New synchronization lock
        doneLatch = new CountDownLatch(this.threadCount);
    }

    /**
     * run in a parallel way
     */
    public final void runParallel() {
        // Waiting happens on this extra thread, so runParallel returns at once. onFinished is
        // called on this thread, not the caller's.
        new Thread(new Runnable() {
            public void run() {
                // Run in thread pool
                for (int i = 0; i < threadCount; i++) {
                    final int index = i;
                    executor.execute(new Runnable() {
                        public void run() {
                            int chunkStart = index * chunkSize;
                            int chunkEnd = (index + 1) * chunkSize;
                            if (index == threadCount - 1) {
                                chunkEnd = totalCount;
                            }
                            // Process every item
                            for (int i = chunkStart; i < chunkEnd; i++) {
                                processItem(i);
                            }
                            // Counted only after the whole chunk is done. If processItem throws,
                            // the await below runs out and reports false.
                            doneLatch.countDown();
                        }
                    });
                }
                try {
                    // Waits at most 30 s. Passes false if any chunk is still unfinished.
                    onFinished(doneLatch.await(30, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    onFinished(false);
                    e.printStackTrace();
                }
                if (executor != null) {
                    // Interrupts workers that are still running. Because executor becomes null, an
                    // instance can run only once.
                    executor.shutdownNow();
                    executor = null;
                }
            }
        }).start();
    }

    /**
     * Callback processing for each item
     */
    public abstract void processItem(int index);

    /**
     * callback when finished
     * @param success   did it succeed or not
     */
    public abstract void onFinished(boolean success);
    
    
}
