/**
 * Stand-in for the vendor chat SDK's client: talks JSON to the chat part of the stand-in server
 * (<server>/chat/...). The app calls init(Context) once (from its Application) so the client can
 * read the server address; login starts the message poll, logout stops it.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EMClient {

    private static final EMClient INSTANCE = new EMClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    final Gson gson = new Gson();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private Context context;
    private volatile String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /** Stores the application context, used to read the server address. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** The logged-in user, or "" when nobody is logged in. */
    public String getCurrentUser() {
        String user = currentUser;
        return user == null ? "" : user;
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    /** Logs in on the server, then starts the message poll. The callback runs on the main thread. */
    public void login(final String user, String password, final EMCallBack callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        body.addProperty("password", password);
        postAsync("chat/login", body, new Reply() {
            @Override
            public void onReply(JsonObject reply, String error) {
                if (error != null) {
                    callBack.onError(reply == null ? EMError.SERVER_NOT_REACHABLE
                            : EMError.USER_AUTHENTICATION_FAILED, error);
                    return;
                }
                currentUser = user;
                chatManager.startPolling(user);
                callBack.onSuccess();
                for (EMConnectionListener l : connectionListeners) {
                    l.onConnected();
                }
            }
        });
    }

    /** Ends the session at once; the server is told in the background. Safe on the main thread. */
    public void logout(boolean unbindToken) {
        String user = currentUser;
        currentUser = null;
        chatManager.stopPolling();
        groupManager.clear();
        if (user != null) {
            JsonObject body = new JsonObject();
            body.addProperty("user", user);
            postAsync("chat/logout", body, null);
        }
    }

    /** Called by the poll when the server no longer knows the session. */
    void sessionLost(int errorCode) {
        currentUser = null;
        chatManager.stopPolling();
        for (EMConnectionListener l : connectionListeners) {
            l.onDisconnected(errorCode);
        }
    }

    // ---- HTTP ----

    interface Reply {
        /** Main thread. error is null on success; reply is null when the server was not reached. */
        void onReply(JsonObject reply, String error);
    }

    private Request request(String path, JsonObject body) {
        return new Request.Builder().url(OkHttpUtils.serverUrl(context) + path)
                .post(RequestBody.create(JSON, body.toString())).build();
    }

    private static JsonObject parse(Response response) throws IOException {
        try {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("bad reply: " + e.getMessage());
        } finally {
            response.close();
        }
    }

    private static String errorOf(JsonObject reply) {
        return reply.has("error") ? reply.get("error").getAsString() : null;
    }

    void postAsync(String path, JsonObject body, final Reply reply) {
        http.newCall(request(path, body)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(reply, null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JsonObject json = parse(response);
                    deliver(reply, json, errorOf(json));
                } catch (IOException e) {
                    deliver(reply, null, e.getMessage());
                }
            }
        });
    }

    private void deliver(final Reply reply, final JsonObject json, final String error) {
        if (reply == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reply.onReply(json, error);
            }
        });
    }

    /** Blocking call (worker threads only): throws on an {"error"} reply or an IO failure. */
    JsonObject postSync(String path, JsonObject body) throws HyphenateException {
        JsonObject json;
        try {
            json = parse(http.newCall(request(path, body)).execute());
        } catch (IOException e) {
            throw new HyphenateException(String.valueOf(e.getMessage()));
        }
        String error = errorOf(json);
        if (error != null) {
            throw new HyphenateException(error);
        }
        return json;
    }

    /** A request body holding the current user; throws when nobody is logged in. */
    JsonObject userBody() throws HyphenateException {
        String user = currentUser;
        if (user == null) {
            throw new HyphenateException("not logged in");
        }
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        return body;
    }
}
