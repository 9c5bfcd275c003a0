/*
 * Keeps a static reference to itself, starts the chat client and registers one connectivity
 * receiver that turns each change into a status code for registered listeners. Listeners join with
 * addOnNetWorkChangeListener and leave with removeOnNetWorkChangeListener. The status passed on is
 * the active network's type, or -1.
 */
package com.lanrefen.iamjoy.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: tells the registered listeners when the network connection changes.
 */
public class KarApplication extends Application {

    private static KarApplication instance;

    private final List<OnNetWorkChangeListener> listeners = new ArrayList<>();

    /**
     * Returns null until onCreate has run.
     */
    public static KarApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance works from here on.
        instance = this;
        EMClient.getInstance().init(this);
        registerReceiver(netWorkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addOnNetWorkChangeListener(OnNetWorkChangeListener listener) {
        // Adding the same listener twice has no effect, so it is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnNetWorkChangeListener(OnNetWorkChangeListener listener) {
        listeners.remove(listener);
    }

    private final BroadcastReceiver netWorkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // The connection type (ConnectivityManager.TYPE_*), or -1 when there is none.
            int status = (info != null && info.isConnected()) ? info.getType() : -1;
            // Iterating a copy lets a listener add or remove listeners during its own callback
            // without a ConcurrentModificationException.
            for (OnNetWorkChangeListener listener : new ArrayList<>(listeners)) {
                listener.onNetWorkStatusChange(status);
            }
        }
    };

    public interface OnNetWorkChangeListener {
        void onNetWorkStatusChange(int currentStatus);
    }
}
