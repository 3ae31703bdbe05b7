package com.zaltero.sdk.pdf.security;

/**
 * definition of custom security callback.
 */
public abstract class CustomSecurityCallback extends SecurityCallback {

    /**
     * To get the security type.
     *
     * @return Integer the custom security type, 4.
     */
    @Override
    public int getSecurityType() {
        // Type 4 marks custom callbacks. The object returned by createContext is the context
        // passed to every other method here until releaseContext receives it. Decryption runs as
        // startDecryptor, then decryptData for each input block, then finishDecryptor, whose
        // returned bytes belong to the same output.
        return 4;
    }

    /**
     * To create a cipher context for decrypting or encrypting.
     *
     * @param cryptFilter   crypt filter name
     * @param subFilter     specify the format of the data.
     * @param documentId    the document id
     * @return Object the cipher context.
     */
    public abstract Object createContext(String cryptFilter,String subFilter, String documentId);

    /**
     * To release the cipher context.
     *
     * @param context The context need to be released.
     * @return The operation state.
     */
    public abstract boolean releaseContext(Object context);

    /**
     * To start decryption.
     *
     * @param context       The cipher context used to decrypt.
     * @param objectNum     The object number.
     * @param generationNum The generation number.
     * @return The decryptor object.
     */
    public abstract Object startDecryptor(Object context, int objectNum, int generationNum);

    /**
     * To decrypt the input data.
     *
     * @param context The cipher context used to decrypt.
     * @param srcBuf  The ciphertext to be decrypted.
     * @return The decrypted data.
     */
    public abstract byte[] decryptData(Object context, byte[] srcBuf);

    /**
     * To finish decryption.
     *
     * @param context The cipher context used to decrypt.
     * @return The data produced when finishing.
     */
    public abstract byte[] finishDecryptor(Object context);

    /**
     * To encrypt <i>srcBuf</i>, then save to <i>destBuf1</i>.
     *
     * @param context       The cipher context used to encrypt.
     * @param pdfObject     object to describe information of the object to be encrypted
     * @param srcBuf        The buffer of data need be encrypted.
     * @param destBuf1      the output buffer
     * @return <i>true</i> means success.
     */
    public abstract boolean encryptData(Object context, int pdfObject, int destBuf, byte[] srcBuf, byte[] destBuf1);

    /**
     * To get the encrypted length of pdf object.
     *
     * @param context       The cipher context used to encrypt.
     * @param pdfObject     object to describe information of the object to be encrypted
     * @param srcBuf        the data to be encrypted
     * @return The encrypted length.
     */
    public abstract long getEncryptedSize(Object context, int pdfObject,int destBuf, byte[] srcBuf);

    /**
     * To get the decrypted length.
     *
     * @param context           The cipher context used to decrypt.
     * @param encryptDataLen    The encrypted length.
     * @return The decrypted data length.
     */
    public abstract long getDecryptedSize(Object context, long encryptDataLen);

    /**
     * To get the cipher.
     *
     * @param context           The cipher context.
     * @return The cipher value.
     */
    public abstract int getCipher(Object context);

    /**
     * To get the encrypt key.
     *
     * @param context           The cipher context.
     * @return The encrypt key.
     */
    public abstract String getEncryptKey(Object context);

    /**
     * To get authorized permissions.
     *
     * @param context           The cipher context.
     * @param rawPermissions    raw value of permissions
     * @return The authorized permissions.
     */
    public abstract int getUserPermissions(Object context, int rawPermissions);

    /**
     * To return whether user is file owner
     *
     * @param context           The cipher context.
     * @return <i>true</i> means file is open by owner.
     */
    public abstract boolean isOwner(Object context);

    /**
     * Empty by default and separate from releaseContext. Releasing the callback does not release
     * any cipher context it created; each context needs its own releaseContext call.
     */
    @Override
    public void release() {
    }
}
