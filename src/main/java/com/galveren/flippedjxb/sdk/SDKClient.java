/*
 * Lazily creates one FlippedApiImpl and hands the same instance to every caller in the process.
 * Only the FlippedApi interface is served.
 */
package com.galveren.flippedjxb.sdk;

import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.api.FlippedApiImpl;

/**
 * SDK 服务入口：getService(FlippedApi.class) 返回进程内唯一的 {@link FlippedApiImpl}。
 */
public class SDKClient {

    private static FlippedApi flippedApi;

    /**
     * The unchecked cast holds because service was just checked to be FlippedApi.class, and
     * synchronized keeps two threads from building separate instances.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> service) {
        // Identity check, so any other class, including a subtype, is rejected.
        if (service != FlippedApi.class) {
            throw new IllegalArgumentException("no service " + service.getName());
        }
        if (flippedApi == null) {
            flippedApi = new FlippedApiImpl();
        }
        return (T) flippedApi;
    }
}
