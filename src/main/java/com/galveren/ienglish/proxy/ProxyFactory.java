/*
 * Hands out one dynamic proxy per interface, each backed by its own ProxyHandler, and caches them
 * in a map so that repeated requests return the same object.
 */
package com.galveren.ienglish.proxy;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class ProxyFactory {
    private final Map<Class<?>, Object> proxies = new HashMap<Class<?>, Object>();

    @SuppressWarnings("unchecked")
    public final <T> T getProxy(Class<T> interfaceClass) {
        // Classes are rejected because Proxy can only implement interfaces.
        if (!interfaceClass.isInterface()) {
            throw new IllegalArgumentException(
                    "Only accept interface: " + interfaceClass);
        }
        // The lookup and the insert share one lock, so two threads cannot create two proxies for
        // the same interface.
        synchronized (proxies) {
            Object proxyObj = proxies.get(interfaceClass);
            if (proxyObj == null) {
                proxyObj = Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                        new Class<?>[]{interfaceClass},
                        new ProxyHandler());
                if (proxyObj != null) {
                    proxies.put(interfaceClass, proxyObj);
                }
            }
            return (T) proxyObj;
        }
    }
}
