/**
 * Stand-in for the robot vendor's library: its HTTP client. One OkHttpClient; every request carries
 * its tag, and the callbacks (onBefore, onResponse or onError, onAfter) run on the main thread.
 */
package com.unisound.unikar.karlibrary.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OkCallBack {
        void onBefore(Request request, Object tag);

        void onAfter(Object tag);

        void onError(Call call, Response response, Exception e, Object tag);

        void onResponse(Object response, Object tag);
    }

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /** The server address, from the app's server_url string resource; ends with "/". */
    public static String serverUrl(Context ctx) {
        String url = ctx.getString(ctx.getResources().getIdentifier("server_url", "string", ctx.getPackageName()));
        return url.endsWith("/") ? url : url + "/";
    }

    /** Posts the JSON text to serverUrl + path with the tag. */
    static void postJson(Context ctx, String path, String json, Object tag, OkCallBack cb) {
        getInstance().post(serverUrl(ctx) + path, json, tag, cb);
    }

    /** Cancels the queued and running calls with this tag; their callbacks are not delivered. */
    public void cancelTag(Object tag) {
        List<Call> calls = new ArrayList<>(client.dispatcher().queuedCalls());
        calls.addAll(client.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private void post(String url, String json, final Object tag, final OkCallBack cb) {
        final Request request = new Request.Builder().url(url).tag(tag).post(RequestBody.create(JSON, json)).build();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb.onBefore(request, tag);
        } else {
            handler.post(() -> cb.onBefore(request, tag));
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(call, null, e, null, tag, cb);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody.string();
                } catch (IOException e) {
                    finish(call, response, e, null, tag, cb);
                    return;
                }
                if (response.isSuccessful()) {
                    finish(call, response, null, body, tag, cb);
                } else {
                    finish(call, response, new IOException("HTTP " + response.code()), null, tag, cb);
                }
            }
        });
    }

    private void finish(final Call call, final Response response, final Exception e, final String body,
                        final Object tag, final OkCallBack cb) {
        handler.post(() -> {
            if (call.isCanceled()) {
                return;
            }
            if (e == null) {
                cb.onResponse(body, tag);
            } else {
                cb.onError(call, response, e, tag);
            }
            cb.onAfter(tag);
        });
    }
}
