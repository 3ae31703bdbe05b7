package com.iss.access.task;

/**
 * 可以取消的任务。
 */
public interface CancelableTask {

    /**
     * @param mayInterruptIfRunning 为 true 时中断正在执行的线程
     * @return 取消前未曾取消过时为 true
     */
    boolean cancel(boolean mayInterruptIfRunning);

    boolean isCancelled();
}
