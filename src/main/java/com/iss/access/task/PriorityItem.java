/*
 * Pairs a payload with a priority, using Priority.DEFAULT when none is given.
 */
package com.iss.access.task;

public class PriorityItem<E> {
    public final Priority priority;
    public final E payload;

    public PriorityItem(Priority priority, E payload) {
        this.priority = priority == null ? Priority.DEFAULT : priority;
        this.payload = payload;
    }
}
