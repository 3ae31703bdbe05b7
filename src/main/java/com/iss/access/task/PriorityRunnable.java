/*
 * Runnable carrying a priority whose run simply runs the wrapped payload.
 */
package com.iss.access.task;

public class PriorityRunnable extends PriorityItem<Runnable> implements Runnable {

    public PriorityRunnable(Priority priority, Runnable runnable) {
        super(priority, runnable);
    }

    @Override
    public void run() {
        this.payload.run();
    }
}
