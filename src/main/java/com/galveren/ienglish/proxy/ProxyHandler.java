/*
 * Routes every call on a proxy to a freshly created implementation, chosen from the method's name,
 * its return type and its third argument, then invokes the same method on it.
 */
package com.galveren.ienglish.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyHandler implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        boolean isFlippedResource = false;
        Class<?> returnCass = method.getReturnType();
        Object temp;
        // Any name containing login, such as loginOut, goes to UserImpl.
        if (method.getName().contains("login")) {
            temp = UserImpl.class.newInstance();
        } else {
            // A void return counts as primitive here. For example, syncBookInfo is void, has two
            // arguments and contains sync, so it reaches FlippedFacade; getBookState returns
            // FileState and takes the BookState test below instead.
            if (returnCass.isPrimitive()) {
                if (method.getName().contains("open") || method.getName().contains("Delete")) {
                    isFlippedResource = true;

                } else {
                    if (args != null && args.length >= 3) {
                        if (args[2].getClass().equals(boolean.class)) {
                            isFlippedResource = false;
                        } else if (args[2].getClass().equals(Integer.class)) {
                            isFlippedResource = true;
                        }
                    } else if (method.getName().contains("sync")) {
                        isFlippedResource = true;
                    }
                }
            } else if (method.getName().contains("BookState")) {
                isFlippedResource = true;
            }
            if (isFlippedResource) {
                // A new target is built by reflection on every call, so implementations keep no
                // state between calls.
                temp = FlippedFacade.class.newInstance();
            } else {
                temp = DefaultImpl.class.newInstance();
            }

        }
        // The target must implement the interface that declares the method; otherwise invoke
        // throws. What the target throws reaches the caller as it is (IllegalArgumentException).
        Object r;
        try {
            r = method.invoke(temp, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return r;
    }
}
