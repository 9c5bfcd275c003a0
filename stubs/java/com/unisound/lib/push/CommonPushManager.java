/**
 * Stand-in for the vendor's push client: a background thread polls server/push/poll for the account
 * every 2 s and hands each message to the current listener on the main thread; sendMessage posts
 * an upstream message to server/push/send.
 */
package com.unisound.lib.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unisound.lib.push.bean.PushParam;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommonPushManager {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static CommonPushManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String serverUrl;
    private volatile String accountId;
    private volatile PushMessageListener listener;
    private Thread pollThread;

    public static synchronized CommonPushManager getInstance() {
        if (instance == null) {
            instance = new CommonPushManager();
        }
        return instance;
    }

    /** Sets the account (extras "ka=<id>") and starts the poll, once; a later call switches the account. */
    public synchronized void initPushClient(Context context, PushParam param) {
        serverUrl = OkHttpUtils.serverUrl(context);
        String extras = param.getExtras();
        accountId = extras != null && extras.startsWith("ka=") ? extras.substring(3) : null;
        if (pollThread == null) {
            pollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "push-poll");
            pollThread.setDaemon(true);
            pollThread.start();
        }
    }

    public void setMessageListener(PushMessageListener listener) {
        this.listener = listener;
    }

    /** Dropped while the client has not been started (no server address yet). */
    public void sendMessage(String json) {
        if (serverUrl == null) {
            return;
        }
        client.newCall(request("push/send", json)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    private Request request(String path, String json) {
        return new Request.Builder().url(serverUrl + path).post(RequestBody.create(JSON, json)).build();
    }

    private void poll() {
        while (true) {
            String ka = accountId;
            if (ka != null && !ka.isEmpty()) {
                JsonObject body = new JsonObject();
                body.addProperty("ka", ka);
                try (Response response = client.newCall(request("push/poll", body.toString())).execute()) {
                    for (JsonElement e : JsonParser.parseString(response.body().string())
                            .getAsJsonObject().getAsJsonArray("messages")) {
                        deliver(e.getAsString());
                    }
                } catch (Exception e) {
                    // server not reachable or a bad reply: try again at the next round
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void deliver(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PushMessageListener l = listener;
                if (l != null) {
                    l.onReceiveMessage(message);
                }
            }
        });
    }
}
