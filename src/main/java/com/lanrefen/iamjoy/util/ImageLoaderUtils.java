/*
 * Sets the default image first, then loads the url, made absolute against the server base if it is
 * relative, through one shared OkHttpClient. Each view's awaited url is kept in pending; the
 * decoded bitmap is posted to the main thread and set only if the view still waits for that same
 * url, so a reused view never shows an older reply. Failures, error codes and undecodable bodies
 * all leave the default image.
 */
package com.lanrefen.iamjoy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images from the network into ImageViews, showing a default image until (or unless) it comes.
 */
public class ImageLoaderUtils {

    private static ImageLoaderUtils instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The url each view waits for; a reply for an older url (the view was reused) is dropped.
     * Touched on the main thread only.
     */
    private final Map<ImageView, String> pending = new WeakHashMap<>();

    public static synchronized ImageLoaderUtils getInstance() {
        if (instance == null) {
            instance = new ImageLoaderUtils();
        }
        return instance;
    }

    public void getImgFromNetByUrl(String url, final ImageView view, int defaultResId) {
        view.setImageResource(defaultResId);
        // Cleared before the early returns, so an earlier request's reply is dropped even when
        // this call loads nothing.
        pending.remove(view);
        if (url == null || url.isEmpty()) {
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Relative urls point at the server.
            url = OkHttpUtils.serverUrl(view.getContext()) + (url.startsWith("/") ? url.substring(1) : url);
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        // An url that OkHttp cannot parse keeps the default image.
        if (httpUrl == null) {
            return;
        }
        final String key = url;
        pending.put(view, key);
        client.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Bitmap bitmap;
                try {
                    // A non-success status or a body that does not decode gives null, and the
                    // default image stays.
                    bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                } finally {
                    // Closed in finally so the response is released even if decoding throws.
                    response.close();
                }
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compares against the view's latest url; a newer call has replaced or
                        // removed the key.
                        if (key.equals(pending.get(view))) {
                            pending.remove(view);
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
