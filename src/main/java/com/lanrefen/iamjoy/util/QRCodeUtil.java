package com.lanrefen.iamjoy.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    /**
     * A black-and-white QR image of content, w x h pixels, with logo (when given) in the centre.
     * Returns null on failure.
     */
    public static Bitmap createQRImage(String content, int w, int h, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            if (logo != null) {
                // The logo takes a fifth of the width, which the error correction tolerates.
                int size = w / 5;
                Bitmap small = Bitmap.createScaledBitmap(logo, size, size * logo.getHeight() / logo.getWidth(), true);
                new Canvas(bitmap).drawBitmap(small, (w - small.getWidth()) / 2f, (h - small.getHeight()) / 2f, null);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
