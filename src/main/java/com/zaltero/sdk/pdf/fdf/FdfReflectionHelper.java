/*
 * Calls a static method by name, with one argument, on another class through reflection, matching
 * the parameter type to the argument's runtime class. Reflection failures are printed and surface
 * as UNKNOWN.
 */
package com.zaltero.sdk.pdf.fdf;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

import java.lang.reflect.Method;

class FdfReflectionHelper {
  protected static Object invokeStatic(Class<?> cls, String methodName, Object arg) throws PDFException {
    if (cls == null) {
      throw new PDFException(PDFError.UNKNOWN);
    }

    Object result = null;
    Class<?>[] classTypes = new Class[] {arg.getClass()};
    try {
      Method method = cls.getDeclaredMethod(methodName, classTypes);
      method.setAccessible(true);
      result = method.invoke(null, arg);
      method.setAccessible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // A null return from the invoked method also counts as failure.
    if (result == null) {
      throw new PDFException(PDFError.UNKNOWN);
    }
    
    return result;
  }
}
