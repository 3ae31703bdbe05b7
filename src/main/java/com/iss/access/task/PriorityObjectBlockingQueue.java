/*
 * Keeps a linked list sorted by rank under one ReentrantLock, so each removal takes the head. It
 * is unbounded, so put and the timed offer never block. Takers wait on notEmpty, which each insert
 * signals once.
 */
package com.iss.access.task;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按 {@link PriorityItem#priority} 出队的无界阻塞队列，同一优先级先进先出；
 * 不是 PriorityItem 的元素按 {@link Priority#DEFAULT} 排。
 */
public class PriorityObjectBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

    private final LinkedList<E> items = new LinkedList<E>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();

    /**
     * A PriorityItem ranks by its priority's ordinal and anything else as DEFAULT; for example UI
     * is 0, DEFAULT 1 and BACKGROUND 2.
     */
    private static int rank(Object item) {
        return (item instanceof PriorityItem ? ((PriorityItem<?>) item).priority : Priority.DEFAULT).ordinal();
    }

    @Override
    public boolean offer(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        lock.lock();
        try {
            // Stops at the first item ranking strictly higher, so equal ranks stay first in, first
            // out. Example: offering DEFAULT to [UI, DEFAULT, BACKGROUND] gives index 2 and [UI,
            // DEFAULT, new DEFAULT, BACKGROUND]. Each insert scans linearly.
            int index = 0;
            for (E item : items) {
                if (rank(item) > rank(e)) {
                    break;
                }
                index++;
            }
            items.add(index, e);
            // One signal per element is enough, since each woken taker removes one element.
            notEmpty.signal();
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(E e) {
        offer(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) {
        // The timeout is ignored because offer never waits.
        return offer(e);
    }

    @Override
    public E take() throws InterruptedException {
        // Acquired interruptibly so that an interrupted worker can leave instead of blocking on
        // the lock.
        lock.lockInterruptibly();
        try {
            // A loop because a wakeup can be spurious, or another taker may take the element
            // first.
            while (items.isEmpty()) {
                notEmpty.await();
            }
            return items.removeFirst();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (items.isEmpty()) {
                if (nanos <= 0) {
                    return null;
                }
                // awaitNanos returns the time left; with a 500 ms timeout and a wakeup after 200
                // ms onto an empty list, it waits about 300 ms more.
                nanos = notEmpty.awaitNanos(nanos);
            }
            return items.removeFirst();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll() {
        lock.lock();
        try {
            // Returns null when empty instead of throwing.
            return items.pollFirst();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        lock.lock();
        try {
            return items.peekFirst();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean remove(Object o) {
        lock.lock();
        try {
            return items.remove(o);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        lock.lock();
        try {
            int n = 0;
            // Moves elements head first, so c receives them in priority order; a maxElements of
            // zero or less moves nothing.
            while (n < maxElements && !items.isEmpty()) {
                c.add(items.removeFirst());
                n++;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 返回当前内容的快照。
     */
    @Override
    public Iterator<E> iterator() {
        lock.lock();
        try {
            // Copied under the lock, so the iterator ignores later changes and its remove affects
            // only the copy.
            return new ArrayList<E>(items).iterator();
        } finally {
            lock.unlock();
        }
    }
}
