/*
 * Stand-in for the PDF library's RMS security callback (com.zaltero.sdk.pdf.security): the
 * callback that RMSSecurityHandler.initialize takes, known by its security type.
 */
package com.zaltero.sdk.pdf.security;

public abstract class RMSSecurityCallback extends SecurityCallback {

    /**
     * To get the RMS security type.
     *
     * @return Integer the RMS security type, 5.
     */
    @Override
    public int getSecurityType() {
        return 5;
    }
}
