/*
 * Runs tasks on a ThreadPoolExecutor whose waiting tasks sit in a PriorityObjectBlockingQueue, so
 * the order of waiting tasks comes from that queue. Core size defaults to 5, threads above the
 * core stop after one idle second, and isBusy reports true once active threads reach the core
 * size.
 */
package com.iss.access.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于优先级队列的线程池
 */
public class PriorityExecutor implements Executor {
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 256;
    private static final int KEEP_ALIVE = 1;

    /**
     * Shared by all instances, so thread names keep counting across pools: "PriorityExecutor #1",
     * "#2", and so on.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "PriorityExecutor #" + counter.getAndIncrement());
        }
    };

    private final BlockingQueue<Runnable> taskQueue = new PriorityObjectBlockingQueue<Runnable>();

    private final ThreadPoolExecutor pool;

    public PriorityExecutor(int poolSize) {
        //使用了优先级队列
        pool = new ThreadPoolExecutor(poolSize, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, taskQueue, threadFactory);
    }

    public PriorityExecutor() {
        this(CORE_POOL_SIZE);
    }

    public boolean isBusy() {
        return pool.getActiveCount() >= pool.getCorePoolSize();
    }

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
