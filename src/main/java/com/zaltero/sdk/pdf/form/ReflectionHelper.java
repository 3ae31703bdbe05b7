/*
 * Creates objects and calls static methods by reflection, so code in this package can reach
 * non-public constructors and static methods of other classes. Each helper makes the member
 * accessible, calls it, then sets accessibility back; any reflective failure is printed and
 * swallowed, not rethrown.
 */
package com.zaltero.sdk.pdf.form;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class ReflectionHelper {

    /**
     * Needs a declared (long, boolean) constructor; if lookup or construction fails, object stays
     * null and a PDFException with UNKNOWN follows.
     */
    protected static Object createInstance(Class<?> clazz, long obj, boolean cMemOwn) throws PDFException {
        if (clazz == null) throw new PDFException(PDFError.UNKNOWN);
        Class<?>[] mParam = new Class<?>[]{long.class, boolean.class};
        Object object = null;
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(mParam);
            constructor.setAccessible(true);
            object = constructor.newInstance(obj, cMemOwn);
            constructor.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (object == null) throw new PDFException(PDFError.UNKNOWN);
        return object;
    }

    /**
     * Unlike the other two helpers, returns null rather than throwing when the lookup or call
     * fails or the method itself returns null.
     */
    protected static Object invokeStaticMethod(Class<?> clazz, String mName, Class<?>[] mParam, Object[] objects) throws PDFException {
        if (clazz == null) throw new PDFException(PDFError.UNKNOWN);
        Object object = null;
        try {
            Method method = clazz.getDeclaredMethod(mName, mParam);
            method.setAccessible(true);
            object = method.invoke(null, objects);
            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    protected static Object invokeStaticMethodWithArg(Class<?> clazz, String mName, Object arg) throws PDFException {
        if (clazz == null) throw new PDFException(PDFError.UNKNOWN);
        Object object = null;
        // The parameter type is the argument's runtime class, so a boxed Long matches only a
        // method declared with Long, never long.
        Class<?>[] mParam = new Class<?>[]{arg.getClass()};
        try {
            Method method = clazz.getDeclaredMethod(mName, mParam);
            method.setAccessible(true);
            object = method.invoke(null, arg);
            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (object == null) throw new PDFException(PDFError.UNKNOWN);
        return object;
    }

}
