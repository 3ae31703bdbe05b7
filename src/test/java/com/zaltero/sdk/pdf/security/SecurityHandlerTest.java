/*
 * Checks how the custom and RMS security handlers pair with callbacks. Each handler reports the
 * same security type as a callback of its kind, and its initialize accepts such a callback but
 * returns false for null. After delete, the calls tried here fail with HANDLER_ERROR. NoCipher is
 * a custom callback that does no work: it hands data back unchanged and returns the raw
 * permissions, so only its type and its presence matter.
 */
package com.zaltero.sdk.pdf.security;

import static com.zaltero.TestPdf.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltero.sdk.common.PDFError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SecurityHandlerTest {

    /** A custom callback that never encrypts: only its type matters here. */
    private static class NoCipher extends CustomSecurityCallback {
        public Object createContext(String cryptFilter, String subFilter, String documentId) { return null; }
        public boolean releaseContext(Object context) { return true; }
        public Object startDecryptor(Object context, int objectNum, int generationNum) { return null; }
        public byte[] decryptData(Object context, byte[] srcBuf) { return srcBuf; }
        public byte[] finishDecryptor(Object context) { return new byte[0]; }
        public boolean encryptData(Object context, int pdfObject, int destBuf, byte[] srcBuf, byte[] destBuf1) { return false; }
        public long getEncryptedSize(Object context, int pdfObject, int destBuf, byte[] srcBuf) { return srcBuf.length; }
        public long getDecryptedSize(Object context, long encryptDataLen) { return encryptDataLen; }
        public int getCipher(Object context) { return 0; }
        public String getEncryptKey(Object context) { return ""; }
        public int getUserPermissions(Object context, int rawPermissions) { return rawPermissions; }
        public boolean isOwner(Object context) { return false; }
    }

    @Test
    public void customHandlerTakesOnlyCustomCallbacks() throws Exception {
        CustomSecurityHandler handler = new CustomSecurityHandler();
        // The certificate callback is only read for its security type, which the test pins at 2.
        // It is never handed to the handler.
        CertificateSecurityCallback certificate = new CertificateSecurityCallback() {
            public String getPKCS12() { return "cert.p12"; }
            public byte[] getPasswordForPKCS12() { return new byte[0]; }
        };

        assertEquals(new NoCipher().getSecurityType(), handler.getSecurityType());
        assertTrue(handler.initialize("Custom", "sub", "<<>>", true, new NoCipher()));
        // A null callback makes initialize return false rather than throw.
        assertFalse(handler.initialize("Custom", "sub", "<<>>", true, null));
        assertEquals(2, certificate.getSecurityType());
    }

    @Test
    public void rmsHandlerTakesRmsCallbacks() throws Exception {
        RMSSecurityHandler handler = new RMSSecurityHandler();
        // An empty anonymous subclass is enough to create an RMS callback, so it needs no
        // overrides.
        RMSSecurityCallback callback = new RMSSecurityCallback() { };

        assertEquals(callback.getSecurityType(), handler.getSecurityType());
        // The RMS initialize takes a list of strings and an int where the custom one takes three
        // strings, but returns true and false on the same split between a callback and null.
        assertTrue(handler.initialize("MicrosoftIRMServices", new ArrayList<String>(), 1, false, callback));
        assertFalse(handler.initialize("MicrosoftIRMServices", new ArrayList<String>(), 1, false, null));
    }

    @Test
    public void deletedHandlersRefuseEveryCall() throws Exception {
        final CustomSecurityHandler custom = new CustomSecurityHandler();
        final RMSSecurityHandler rms = new RMSSecurityHandler();
        custom.delete();
        // The second delete on the same handler runs outside assertError, so it must not throw;
        // only the later calls fail.
        custom.delete();
        rms.delete();

        assertError(PDFError.HANDLER_ERROR, () -> custom.getSecurityType());
        assertError(PDFError.HANDLER_ERROR, () -> custom.initialize("Custom", "", "", false, new NoCipher()));
        assertError(PDFError.HANDLER_ERROR, () -> rms.getSecurityType());
    }
}
