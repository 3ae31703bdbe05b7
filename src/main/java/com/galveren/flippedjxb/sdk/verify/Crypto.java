/*
 * Text codecs over UTF-8 bytes: Base16 and unpadded Base32 in both directions, plus Base64
 * decoding for file contents. The Base32 pair moves bits through an int buffer, five at a time
 * going out or coming in, and shares the digit() lookup with Base16 decoding.
 */
package com.galveren.flippedjxb.sdk.verify;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * 书本数据的编码。下载解压出的目录名和文件名按 UTF-8 编码：模块目录名为 Base16（小写十六进制，encode16），
 * 其余目录名、文件名为不带填充的 Base32（RFC 4648 字母表，encode32），都只含文件名可用的字符；
 * XML 等文本文件的内容为 UTF-8 文本的 Base64（decodeText）。
 */
public class Crypto {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    /**
     * Lower-case digits, so encode16 output is lower case, while decode16 accepts either case
     * through Character.digit.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode16(String data) {
        byte[] bytes = data.getBytes(UTF8);
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first; the masks remove sign extension, so byte 0xE4 (-28) gives 'e' and
            // then '4'.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * @throws IllegalArgumentException 不是十六进制串
     */
    public static String decode16(String data) {
        if (data.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length");
        }
        byte[] out = new byte[data.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Two hex digits make one byte, so "4f" gives 4 << 4 | 15 = 0x4F.
            out[i] = (byte) (digit(data.charAt(2 * i), 16) << 4 | digit(data.charAt(2 * i + 1), 16));
        }
        return new String(out, UTF8);
    }

    private static int digit(char c, int radix) {
        // The Base32 lookup upper-cases the character first, so lower-case input decodes too.
        int d = radix == 16 ? Character.digit(c, 16) : BASE32.indexOf(Character.toUpperCase(c));
        if (d < 0) {
            throw new IllegalArgumentException("bad character " + c);
        }
        return d;
    }

    public static String encode32(String data) {
        byte[] bytes = data.getBytes(UTF8);
        // Capacity is the exact output length ceil(8n/5); 2 bytes give (16+4)/5 = 4 characters.
        StringBuilder out = new StringBuilder((bytes.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            // At most 4 leftover bits plus 8 new ones are pending, so the int always holds every
            // bit still needed, and older high bits are masked off by & 31.
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            // The remaining 1 to 4 bits are left-aligned and zero-padded into one last character,
            // and no '=' is added. For "f" (0x66, 01100110), the first five bits 01100 give 'M',
            // and 110 padded to 11000 gives 'Y', so the result is "MY".
            out.append(BASE32.charAt((buffer << (5 - bits)) & 31));
        }
        return out.toString();
    }

    /**
     * 大小写均可，末尾的 '=' 忽略。
     *
     * @throws IllegalArgumentException 含 Base32 以外的字符
     */
    public static String decode32(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        // Stops at the first '=' and ignores everything after it.
        for (int i = 0; i < data.length() && data.charAt(i) != '='; i++) {
            buffer = (buffer << 5) | digit(data.charAt(i), 32);
            bits += 5;
            // Leftover bits below 8 at the end are padding and are dropped, so "MY" decodes back
            // to the single byte 0x66.
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return new String(out.toByteArray(), UTF8);
    }

    /**
     * 解出文本文件的内容。
     *
     * @throws IllegalArgumentException 不是 Base64 文本
     */
    public static String decodeText(String data) throws Exception {
        // Base64.DEFAULT tolerates line breaks in the input; malformed input makes the decoder
        // throw IllegalArgumentException.
        return new String(Base64.decode(data, Base64.DEFAULT), UTF8);
    }
}
