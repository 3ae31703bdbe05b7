/*
 * Task priority levels; the queue dequeues lower ordinals first, UI before BACKGROUND.
 */
package com.iss.access.task;

/**
 * 任务优先级，排在前面的先出队。
 */
public enum Priority {
    UI, DEFAULT, BACKGROUND
}
