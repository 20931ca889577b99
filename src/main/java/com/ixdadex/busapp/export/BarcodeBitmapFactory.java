package com.ixdadex.busapp.export;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.a.c_2;
import com.google.a.e_2;
import com.google.a.h;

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
                                com.google.a.a_2 format,
                                int img_width, int img_height)
            throws h{
        // Null is returned both for null contents and for a format the writer rejects, so callers
        // must check for null.
        Bitmap bitmap = null;

        if (contents == null) {
            return bitmap;
        }

        String contentsToEncode =
                contents;
        Map<c_2, Object> hints = null;
        // A charset hint is added only when some character lies above 0xff; otherwise the writer's
        // default is used.
        String encoding = chooseCharsetHint
                (contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>
                    (c_2.class);
            hints.put(c_2.CHARACTER_SET, encoding);
        }
        e_2 writer =
                new e_2();
        com.google.a.b.b_2 matrix = null;
        try {
            matrix = writer.a
                    (contentsToEncode, format,
                            img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return bitmap;
        }
        int width = matrix.b();
        int height = matrix.c();
        // One ARGB value per module, laid out row by row; a 3x2 matrix fills indexes 0-5 with row
        // 1 starting at offset 3.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.a(x, y)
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
        // Returns "UTF-8" at the first character above 0xff; an empty or all-Latin-1 string gives
        // null.
        for (int i = 0; i < text.length(); i++) {
            char nextChar = text.charAt(i);
            if (nextChar > 0xff) {
                return "UTF-8";
            }
        }
        return null;
    }
}
