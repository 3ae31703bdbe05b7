/*
 * Reaches non-public members of other classes by reflection so action wrappers can build and
 * unwrap native-backed objects. createInstance calls a (long, boolean) constructor, and the two
 * invokeStatic overloads call a static method by name. Each one makes the member accessible for
 * the call and prints reflection errors rather than rethrowing them.
 */
package com.zaltero.sdk.pdf.action;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class ReflectionHelper {
  protected static Object createInstance(Class<?> cls, long cPtr, boolean cMemoryOwn) throws PDFException {
    if (cls == null) {
      throw new PDFException(PDFError.UNKNOWN);
    }

    Object uo = null;
    Class<?>[] classes = new Class[] {long.class, boolean.class};
    try {
      Constructor<?> construct = cls.getDeclaredConstructor(classes);
      construct.setAccessible(true);
      uo = construct.newInstance(cPtr, cMemoryOwn);
      construct.setAccessible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // A missing constructor or one that throws leaves uo null, which is reported as UNKNOWN.
    if (uo == null) {
      throw new PDFException(PDFError.UNKNOWN);
    }

    return uo;
  }

  protected static Object invokeStatic(Class<?> cls, String methodName, Class<?>[] classTypes, Object[] args) throws PDFException {
    if (cls == null) {
      throw new PDFException(PDFError.UNKNOWN);
    }

    Object result = null;
    try {
      Method method = cls.getDeclaredMethod(methodName, classTypes);
      method.setAccessible(true);
      result = method.invoke(null, args);
      method.setAccessible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Unlike the single-argument overload, a failure here returns null rather than throwing.
    return result;
  }

  protected static Object invokeStatic(Class<?> cls, String methodName, Object arg) throws PDFException {
    if (cls == null) {
      throw new PDFException(PDFError.UNKNOWN);
    }

    Object result = null;
    // The parameter type comes from arg's runtime class, so the method must declare exactly that
    // type, and arg must not be null.
    Class<?>[] classTypes = new Class[] {arg.getClass()};
    try {
      Method method = cls.getDeclaredMethod(methodName, classTypes);
      method.setAccessible(true);
      result = method.invoke(null, arg);
      method.setAccessible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (result == null) {
      throw new PDFException(PDFError.UNKNOWN);
    }

    return result;
  }
}
