/*
 * Turns a string into a black-and-white Android bitmap using ZXing's MultiFormatWriter. The text
 * is scanned for characters beyond Latin-1 to decide whether a UTF-8 charset hint is passed, the
 * writer produces a bit matrix, and each set bit becomes a black pixel. Null contents or a format
 * the writer rejects yield null instead of a bitmap.
 */
package com.ixdadex.busapp.export;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * This factory class is used to generate bar code
 * images from simple string values.
 */

public class BarcodeBitmapFactory {
    /**
     * Encode the specified contents into a barcode image
     * with the given format and requested size.
     */
    public static Bitmap encode(String contents,
                                BarcodeFormat format,
                                int img_width, int img_height)
            throws WriterException{
        Bitmap bitmap = null;

        if (contents == null) {
            return bitmap;
        }

        String contentsToEncode =
                contents;
        Map<EncodeHintType, Object> hints = null;
        // Hints stay null when every character is at or below 0xff, which leaves the writer's
        // default charset in effect.
        String encoding = chooseCharsetHint
                (contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>
                    (EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer =
                new MultiFormatWriter();
        BitMatrix matrix = null;
        try {
            matrix = writer.encode
                    (contentsToEncode, format,
                            img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return bitmap;
        }
        // The bitmap size comes from the matrix, which can differ from the requested width and
        // height.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so with width 100 the point (3, 2) lands at index 203.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y)
                        ?
                        Color.BLACK : Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0,
                width, height);
        return bitmap;
    }

    private static String
    chooseCharsetHint(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char nextChar = text.charAt(i);
            // Example: "ABC" returns null, while text holding U+20AC returns UTF-8 as soon as that
            // character is reached.
            if (nextChar > 0xff) {
                return "UTF-8";
            }
        }
        return null;
    }
}
