/*
 * Round-trips text that mixes ASCII and Myanmar script through BarcodeBitmapFactory.encode and
 * ZXing's QR reader, and checks that null contents give a null bitmap.
 */
package com.ixdadex.busapp.export;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BarcodeBitmapFactoryTest {
    @Test
    public void encodesMyanmarTextAsUtf8AndNothingForNullContents() throws Exception {
        assertNull(BarcodeBitmapFactory.encode(null, BarcodeFormat.QR_CODE, 300, 300));

        String text = "BK1001 ရန်ကုန်";
        Bitmap qr = BarcodeBitmapFactory.encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The bitmap's ARGB pixels feed RGBLuminanceSource, so the reader decodes exactly what was
        // drawn; equal text shows the multi-byte characters survived encoding.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(text, new QRCodeReader().decode(image).getText());
    }
}
