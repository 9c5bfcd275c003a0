/*
 * Renders text as a QR code bitmap with ZXing. The encoder yields a w x h bit matrix, which is
 * copied into an ARGB pixel array and then into a new bitmap. Any encoding failure yields null.
 */
package com.lanrefen.iamjoy.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    /**
     * A black-and-white QR image of content, w x h pixels. The caller passes no logo (null).
     * Returns null on failure.
     */
    public static Bitmap createQRImage(String content, int w, int h, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // The UTF-8 hint makes non-ASCII content, such as Chinese text, encode as UTF-8 bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major index: with w = 200, module (3, 2) lands at 2 * 200 + 3 = 403. Set
                    // modules become opaque black and the rest opaque white.
                    pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
