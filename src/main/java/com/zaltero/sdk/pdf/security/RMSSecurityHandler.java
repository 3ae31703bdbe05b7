package com.zaltero.sdk.pdf.security;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.SecurityHandler;

import java.util.ArrayList;

/**
 * Definition of RMS security handler.
 */
public class RMSSecurityHandler extends SecurityHandler {
    private transient long cPtr;

    protected RMSSecurityHandler(long cPtr, boolean cMemoryOwn) {
        // The base class gets the pointer upcast to its own type; cPtr keeps the original pointer
        // for the RMS-specific native calls.
        super(SecurityJNI.RMSSecurityHandler_SWIGUpcast(cPtr), cMemoryOwn);
        this.cPtr = cPtr;
    }

    protected static long getCPtr(RMSSecurityHandler obj) {
        return (obj == null) ? 0 : obj.cPtr;
    }

    /**
     * Frees the native handler when the object is collected. Object.finalize is deprecated, hence
     * the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() {
        delete();
    }

    @Override
    protected synchronized void delete() {
        if (cPtr != 0) {
            // swigCMemOwn is inherited, not declared here. Clearing it before super.delete() keeps
            // the base from freeing the same native object a second time.
            if (swigCMemOwn) {
                swigCMemOwn = false;
                SecurityJNI.delete_RMSSecurityHandler(cPtr);
            }
            // Zeroed even when memory was not owned, so repeat calls do nothing.
            cPtr = 0;
        }
        super.delete();
    }

    /**
     * To construct the RMSSecurityHandler object
     */
    public RMSSecurityHandler() {
        this(SecurityJNI.new_RMSSecurityHandler(), true);
    }


    /**
     * To get the RMS security type.
     *
     * @return integer the RMS security type.
     */
    @Override
    public int getSecurityType() throws PDFException {
        // A zero pointer means the handler was deleted, possibly by the finalizer.
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return SecurityJNI.RMSSecurityHandler_getSecurityType(cPtr, this);
    }

    /**
     * To initialize the RMS security handler.
     *
     * @param encryptMeta   indicate whether doc meta data should be encrypted
     * @param security_cb   callback to <a>RMSSecurityCallback</a>
     * @return <i>true</i> if success, otherwise <i>false</i>
     */
    public boolean initialize(String filter, ArrayList<String> list,
                              float value, boolean encryptMeta, RMSSecurityCallback security_cb) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return SecurityJNI.RMSSecurityHandler_initialize(cPtr, this, filter, list,
                value, encryptMeta, security_cb);
    }
}
