/*
 * Runs doInBackground on an executor wrapped with the task's priority, then posts onPostExecute or
 * onCancelled to the main looper. onPreExecute runs on the caller's thread before submission. The
 * started flag allows one execution, the cancelled flag is checked before the work and again on
 * delivery, and worker lets cancel interrupt the running thread.
 */
package com.iss.access.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 后台任务：doInBackground 在线程池里执行，onProgressUpdate、onPostExecute 和 onCancelled 回到主线程。
 * 已取消的任务结束时调用 onCancelled 而不是 onPostExecute。每个任务只能执行一次。
 */
public abstract class BackgroundTask<Params, Progress, Result> implements CancelableTask {

    /**
     * Used by execute; executeOnExecutor can bypass it with another executor.
     */
    public static final Executor DEFAULT_EXECUTOR = new PriorityExecutor();

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Holds the pool thread only while the job runs; cancel reads it under the object's lock.
     */
    private volatile Thread worker;
    /**
     * Read when the job is submitted, so setPriority after execute does not change that run.
     */
    private Priority priority = Priority.DEFAULT;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Checked only when posting, so values posted just before a cancel still reach
     * onProgressUpdate.
     */
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(DEFAULT_EXECUTOR, params);
    }

    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        // A second call throws, even if the first run was cancelled.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("a task can be executed only once");
        }
        onPreExecute();
        executor.execute(new PriorityRunnable(priority, new Runnable() {
            @Override
            public void run() {
                worker = Thread.currentThread();
                final Result result;
                try {
                    // A task cancelled before the pool reaches it skips doInBackground with a null
                    // result.
                    result = isCancelled() ? null : doInBackground(params);
                } finally {
                    // Shares cancel's lock: cancel either interrupts before this block, whose flag
                    // reset then clears it, or sees worker as null. Either way the interrupt does
                    // not carry over to the pooled thread's next job.
                    synchronized (BackgroundTask.this) {
                        worker = null;
                        Thread.interrupted();
                    }
                }
                // Reached only if doInBackground returned normally; if it throws, neither callback
                // is posted.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, so a cancel after doInBackground
                        // returned still discards the result and calls onCancelled.
                        if (isCancelled()) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        }));
        return this;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // True only for the first cancel; later calls can still interrupt the worker.
        boolean first = cancelled.compareAndSet(false, true);
        synchronized (this) {
            Thread thread = worker;
            if (mayInterruptIfRunning && thread != null) {
                thread.interrupt();
            }
        }
        return first;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled.get();
    }
}
