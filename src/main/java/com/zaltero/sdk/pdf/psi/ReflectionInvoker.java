package com.zaltero.sdk.pdf.psi;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

import java.lang.reflect.Method;

/**
 * Calls methods by name through reflection. invokeMethod and invokeStaticMethodWithArg turn any
 * failure into PDFException(8), while invokeStaticMethod returns null instead.
 */
class ReflectionInvoker {

    /**
     * Reflective calls method
     *
     * @param object object to be invoked
     * @param name   method name
     * @param types  all the parameters types
     * @param args   arguments
     * @return return result
     * @throws PDFException with error code 8 if the object is null or the call yields no result
     */
    protected static Object invokeMethod(Object object, String name, Class<?>[] types, Object[] args) throws PDFException {
        // Reject a null target up front, because object.getClass() below would throw
        // NullPointerException.
        if (object == null)
            throw new PDFException(PDFError.UNKNOWN);
        Class<?> clazz = object.getClass();
        Object result = null;

        try {
            // getDeclaredMethod finds any access level but only on the runtime class itself, not
            // inherited methods, and types must match the declared parameters exactly.
            Method method = clazz.getDeclaredMethod(name, types);
            // Lets private or protected members be called from outside their package.
            method.setAccessible(true);
            result = method.invoke(object, args);
            // Skipped when invoke throws.
            method.setAccessible(false);
        } catch (Exception e) {
            // Any reflective failure ends here and leaves result null: missing method, wrong
            // arguments, or an exception thrown by the target.
            e.printStackTrace();
        }

        // Any null result always becomes error 8: a failure above, a void method, or a method that
        // returns null.
        if (result == null) throw new PDFException(PDFError.UNKNOWN);
        return result;
    }

    /**
     * Reflective calls static method
     *
     * @param clazz raw Class object
     * @param name  method name
     * @param types all the parameters types
     * @param args  arguments
     * @return the result of the call, or null if the call failed
     * @throws PDFException with error code 8 if the class is null
     */
    protected static Object invokeStaticMethod(Class<?> clazz, String name, Class<?>[] types, Object[] args) throws PDFException {
        if (clazz == null)
            throw new PDFException(PDFError.UNKNOWN);

        Object result = null;

        try {
            Method method = clazz.getDeclaredMethod(name, types);
            method.setAccessible(true);
            // The receiver is null because the method is static.
            result = method.invoke(null, args);
            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike the other two helpers, failure here yields null, so callers must check.
        return result;
    }

    /**
     * Reflective calls static method
     *
     * @param clazz raw Class object
     * @param name  method name
     * @param obj  parameter
     * @return the result of the call
     * @throws PDFException with error code 8 if the class is null or the call yields no result
     */
    protected static Object invokeStaticMethodWithArg(Class<?> clazz, String name, Object obj) throws PDFException {
        Object result = null;
        if (clazz == null)
            throw new PDFException(PDFError.UNKNOWN);
        // The parameter type is obj's runtime class, so a method declared as taking long or a
        // supertype is not found (e.g. Long.class is not long.class). A null obj throws
        // NullPointerException here, before the try.
        Class<?>[] types = new Class[] { obj.getClass() };
        try {
            Method method = clazz.getDeclaredMethod(name, types);
            method.setAccessible(true);
            result = method.invoke(null, obj);
            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == null) throw new PDFException(PDFError.UNKNOWN);
        return result;
    }

}
