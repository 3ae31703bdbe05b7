/*
 * Stand-in for the PDF library's native heap (the renderer can't be had here): the JNI stand-ins
 * keep their objects in this table and hand out its numbers as the "native pointers" that the
 * Java wrappers hold. 0 is never a handle.
 */
package com.zaltero.sdk.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Handles {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong next = new AtomicLong(1);

    private Handles() {
    }

    public static long put(Object object) {
        long handle = next.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    /** The object under handle, or null for 0; a freed or foreign handle is a programming error. */
    public static <T> T get(long handle, Class<T> type) {
        if (handle == 0) return null;
        Object object = objects.get(handle);
        if (!type.isInstance(object)) {
            throw new IllegalStateException("no " + type.getSimpleName() + " at handle " + handle);
        }
        return type.cast(object);
    }

    public static void free(long handle) {
        objects.remove(handle);
    }
}
