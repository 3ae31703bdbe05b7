package com.zaltero.sdk.pdf.security;

/**
 * abstract class of security callback
 */
public abstract class SecurityCallback {

    /**
     * To get the  security type which indicates the security callback should be which
     *
     * @return Integer  security type, -1 by default
     */
    public int getSecurityType() { return -1; }

    /**
     * To release resources used by the callback. Does nothing by default.
     */
    public void release() {
    }

}
