package com.zaltero.sdk.pdf.signature;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

import java.lang.reflect.Constructor;

/**
 * Builds native-wrapper objects through their non-public (long, boolean) constructors.
 */
class ConstructorInvoker {

    /**
     * Reflective instantiated constructor of class
     *
     * @param clazz raw Class object
     * @param cPtr long pointer to C object
     * @param memoryOwn whether the new object owns the C object
     * @return a new object created by calling the constructor this object represents
     * @throws PDFException with error code 8 if the class is null or no object could be created
     */
    protected static Object newInstance(Class<?> clazz, long cPtr, boolean memoryOwn) throws PDFException {
        if (clazz == null)
            throw new PDFException(PDFError.UNKNOWN);
        // The target class must declare exactly a (long, boolean) constructor, the shape used by
        // wrappers such as Watermark(long, boolean).
        Class<?>[] types = new Class[] { long.class, boolean.class };
        Object result = null;
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            // cPtr and memoryOwn are boxed here and unboxed into the primitive parameters.
            result = constructor.newInstance(cPtr, memoryOwn);
            constructor.setAccessible(false);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Every failure printed above ends here as error 8.
        if (null == result)
            throw new PDFException(PDFError.UNKNOWN);
        return result;
    }
}
