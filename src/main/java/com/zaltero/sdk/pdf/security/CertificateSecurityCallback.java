package com.zaltero.sdk.pdf.security;

/**
 * definition of certificate security callback
 */
public abstract class CertificateSecurityCallback extends SecurityCallback {

    /**
     * To get the PKCS12 file.
     *
     * @return String the PKCS12 file path
     */
    public abstract String getPKCS12();

    /**
     * To get the password for the PKCS12 file.
     *
     * @return byte[] the password for the PKCS12 file.
     */
    public abstract byte[] getPasswordForPKCS12();

    /**
     * To get the certificate security type.
     *
     * @return Integer the certificate security type, 2.
     */
    @Override
    public int getSecurityType() {
        // Type 2 sets certificate callbacks apart from the base default of -1 and the custom
        // callback's 4.
        return 2;
    }

    /**
     * Does nothing; a subclass that holds resources must override it.
     */
    @Override
    public void release() {
    }
}
