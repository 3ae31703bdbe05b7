/*
 * Reads QR code text from an image file with ZXing. The file is first read for its size only, then
 * decoded at a power-of-two downscale and copied into an RGB luminance source. The image is
 * binarized in two ways in turn, each restricted to QR codes with harder searching and UTF-8 text,
 * and "" is returned when neither way yields a result.
 */
package com.jalrorix.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Finds and reads a QR code in an image file.
 */
public class QrCodeDecoder {

    /** Images are read at most this many pixels on their longer side. */
    private static final int MAX_SIDE = 1024;

    /** The text of the QR code in the image file, or "" when there is none or it can't be read. */
    public static String decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // For example, a 4000x3000 image gives 4000 > 1024, then 2000 > 1024, then 1000, so the
        // sample size is 4 and the image is read at about 1000x750. An unreadable file reports a
        // width of -1, so the loop does not run and the null check below returns "".
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return "";
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The pixels are already copied into the array, so the bitmap's memory is freed before the
        // slower decoding.
        bitmap.recycle();
        return decode(new RGBLuminanceSource(w, h, pixels));
    }

    static String decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // Resetting clears the reader's state from the failed attempt before it is reused with
            // the second binarizer.
            reader.reset();
        }
        try {
            // This binarizer thresholds the whole image by one global histogram instead of by
            // local blocks.
            return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source))).getText();
        } catch (ReaderException e) {
            return "";
        }
    }
}
