/*
 * Computes and checks hex HMAC signatures for locally stored book-permission records, using the
 * sign key from SdkConfig. verify() recomputes the signature from the same three fields and
 * compares it with the stored one.
 */
package com.galveren.flippedjxb.sdk.delete;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地书本权限记录的签名：以接入应用的签名密钥对 失效日期|书本ID|用户 做 HMAC-SHA256。
 * 记录被改动（如改了失效日期）或换了用户、换了密钥后校验不过。没有密钥时不签名，校验一律不过。
 */
public class SignUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * @return 十六进制签名，没有密钥时为 ""
     */
    public static String sign(String lostDate, String bookID, String thirdID) {
        String key = SdkConfig.getInstance().getSignKey();
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA256"));
            // Fields are joined with "|" in a fixed order; a null argument becomes the text "null"
            // in the message.
            byte[] digest = mac.doFinal((lostDate + "|" + bookID + "|" + thirdID).getBytes(UTF8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lower-case hex digits, so the 32-byte digest gives a
                // 64-character string.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any crypto failure also yields "", which verify treats as a mismatch.
            return "";
        }
    }

    public static boolean verify(String lostDate, String bookID, String thirdID, String sign) {
        String expected = sign(lostDate, bookID, thirdID);
        // MessageDigest.isEqual compares without stopping early at the first differing byte; an
        // empty expected value or a null sign returns false.
        return !TextUtils.isEmpty(expected) && sign != null
                && MessageDigest.isEqual(expected.getBytes(UTF8), sign.getBytes(UTF8));
    }
}
