package com.sina.sinavideo.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives CONNECTIVITY_ACTION and tells the listeners when the network comes up, switches type
 * or goes down. The sticky broadcast delivered at registration only records the current state.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onNetworkConnected();

        void onNetworkChanged();

        void onNetworkDisconnected();
    }

    private final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<NetworkChangeListener>();

    /**
     * Type of the connected network, -1 for none, -2 before the first broadcast.
     */
    private int lastType = -2;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        int type = (info != null && info.isConnected()) ? info.getType() : -1;
        int previous = lastType;
        lastType = type;
        if (isInitialStickyBroadcast() || type == previous) {
            return;
        }
        for (NetworkChangeListener listener : listeners) {
            if (type == -1) {
                listener.onNetworkDisconnected();
            } else if (previous < 0) {
                listener.onNetworkConnected();
            } else {
                listener.onNetworkChanged();
            }
        }
    }

    public void addListener(NetworkChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        listeners.clear();
    }
}
