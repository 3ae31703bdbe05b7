package com.zaltero.sdk.pdf.security;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.SecurityHandler;

public class CustomSecurityHandler extends SecurityHandler {
    private transient long cPtr;

    protected CustomSecurityHandler(long cPtr, boolean cMemoryOwn) {
        // The base class gets the pointer upcast to its own native type, while cPtr keeps the
        // original for the calls made by this class.
        super(SecurityJNI.CustomSecurityHandler_SWIGUpcast(cPtr), cMemoryOwn);
        this.cPtr = cPtr;
    }

    protected static long getCPtr(CustomSecurityHandler obj) {
        return (obj == null) ? 0 : obj.cPtr;
    }

    @Override
    protected synchronized void delete() {
        if (cPtr != 0) {
            // swigCMemOwn is inherited, not declared here. Clearing it before super.delete() means
            // the base sees the native object as already freed.
            if (swigCMemOwn) {
                swigCMemOwn = false;
                SecurityJNI.delete_CustomSecurityHandler(cPtr);
            }
            // Zeroed even when this object never owned the memory, so a later delete or method
            // call sees it as gone.
            cPtr = 0;
        }
        super.delete();
    }

    public CustomSecurityHandler() {
        this(SecurityJNI.new_CustomSecurityHandler(), true);
    }


    /**
     * To get the custom security type.
     *
     * @return Integer  the custom security type.
     */
    @Override
    public int getSecurityType() throws PDFException {
        // A zero pointer means the handler has been deleted.
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return SecurityJNI.CustomSecurityHandler_getSecurityType(cPtr, this);
    }

    /**
     * To initialize the custom security handler.
     *
     * @param filter        crypt filter.
     * @param subFilter     sub filter.
     * @param encryptDict   the encrypt dictionary.
     * @param encryptMeta   indicate whether doc metadata should be encrypted.
     * @param security_cb   callback to <a>CustomSecurityCallback</a>.
     * @return <i>true</i> if success, otherwise <i>false</i>
     */
    public boolean initialize(String filter, String subFilter,
                              String encryptDict, boolean encryptMeta,
                              CustomSecurityCallback security_cb) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return SecurityJNI.CustomSecurityHandler_initialize(cPtr, this, filter, subFilter,
                encryptDict, encryptMeta, security_cb);
    }
}
