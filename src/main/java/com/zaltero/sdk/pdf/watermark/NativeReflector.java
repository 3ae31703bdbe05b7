/*
 * Uses reflection to reach non-public members of other classes: either a (long, boolean)
 * constructor or a one-argument static method, each made accessible only for the duration of the
 * call. Any reflection failure is printed and then reported as a PDFException with UNKNOWN, as is
 * a null result, so callers always get a non-null object or an exception.
 */
package com.zaltero.sdk.pdf.watermark;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

// Reaches non-public SWIG constructors and getCPtr methods of classes in other packages.
class NativeReflector {
    protected static Object createNative(Class<?> classType, long nativeHandle, boolean param) throws PDFException {
        if (classType == null) {
            throw new PDFException(PDFError.UNKNOWN);
        }

        Object obj = null;
        try {
            Class<?>[] paramsClass = {long.class, boolean.class};
            Constructor<?> cs = classType.getDeclaredConstructor(paramsClass);
            cs.setAccessible(true);
            obj = cs.newInstance(nativeHandle, param);
            cs.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (obj == null) {
            throw new PDFException(PDFError.UNKNOWN);
        }
        return obj;
    }

    protected static Object invokeStatic(Class<?> classType, String funcName, Object param) throws PDFException {
        if (classType == null) {
            throw new PDFException(PDFError.UNKNOWN);
        }

        if (param == null) {
            throw new PDFException(PDFError.PARAM_INVALID);
        }

        Object ret = null;
        try {
            // The argument's runtime class is the exact parameter type searched for, and
            // getDeclaredMethod ignores inherited methods, so the method must be declared on
            // classType with exactly that type.
            Class<?>[] paramsClass = {param.getClass()};
            Method method = classType.getDeclaredMethod(funcName, paramsClass);
            method.setAccessible(true);
            // The receiver is null because the method is static; a primitive return value such as
            // long comes back boxed.
            ret = method.invoke(null, param);
            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == null) {
            throw new PDFException(PDFError.UNKNOWN);
        }
        return ret;
    }
}
