/**
 * Stand-in for the QR-scanner library's capture fragment. The camera is a device, so this fragment
 * reads its one frame from the PNG file "camera.png" in the app's files folder (deleted once read),
 * decodes it with ZXing core and reports the text, or the failure, to the AnalyzeCallback.
 * Without a frame it looks again every 500 ms while resumed.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CaptureFragment extends Fragment {

    private static final String FRAME_FILE = "camera.png";
    private static final long CHECK_INTERVAL = 500;

    private CodeUtils.AnalyzeCallback analyzeCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done;

    /** Posted only while the fragment is resumed. */
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (done) {
                return;
            }
            File frame = new File(getActivity().getFilesDir(), FRAME_FILE);
            if (!frame.exists()) {
                handler.postDelayed(this, CHECK_INTERVAL);
                return;
            }
            Bitmap bitmap = null;
            try (FileInputStream in = new FileInputStream(frame)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // An unreadable frame counts as one without a code.
            }
            frame.delete();
            done = true;
            String text = decode(bitmap);
            if (text != null) {
                analyzeCallback.onAnalyzeSuccess(bitmap, text);
            } else {
                analyzeCallback.onAnalyzeFailed();
            }
        }
    };

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(CodeUtils.LAYOUT_ID), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.removeCallbacks(check);
        handler.post(check);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(check);
        super.onPause();
    }

    /** The text of the QR code in the frame, or null when it holds none (or is not an image). */
    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
