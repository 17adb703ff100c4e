package com.sina.sinavideo.core.http;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A task for the handler's priority queue. Tasks compare by creation order, so the queue runs
 * them first in, first out.
 */
public abstract class PriorityTask implements Runnable, Comparable<PriorityTask> {

    private static final AtomicLong sequencer = new AtomicLong();

    private final long sequence = sequencer.getAndIncrement();

    /**
     * maxRetries is accepted for the request's setting; no task retries.
     */
    public PriorityTask(int maxRetries) {
    }

    @Override
    public final int compareTo(PriorityTask other) {
        return Long.compare(sequence, other.sequence);
    }
}
