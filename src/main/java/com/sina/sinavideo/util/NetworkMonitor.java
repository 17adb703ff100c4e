/*
 * Keeps one process-wide connectivity receiver registered on the application so other code can
 * attach network-change listeners to it. init registers it once and, only when the package name is
 * com.sina.sinavideo, also attaches a statistics reporter as a listener. release unregisters and
 * frees both. addListener and removeListener need init to have run and throw otherwise.
 */
package com.sina.sinavideo.util;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sina.sinavideo.util.receiver.NetworkBroadcastReceiver;
import com.sina.sinavideo.util.statistics.StatisticsReporter;

/**
 * 网络类型切换监听
 */
public final class NetworkMonitor {
    private static NetworkBroadcastReceiver networkReceiver;
    private static StatisticsReporter statistics;

    public static void init(Application app) {
        // Calls made while a receiver is already registered do nothing, so a repeated init cannot
        // register twice.
        if (networkReceiver == null) {
            networkReceiver = new NetworkBroadcastReceiver();
            app.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            if ("com.sina.sinavideo".equals(app.getPackageName())) {
                statistics = new StatisticsReporter(app);
                networkReceiver.addListener(statistics);
            }
        }
    }

    public static void release(Application app) {
        if (networkReceiver != null) {
            app.unregisterReceiver(networkReceiver);
            networkReceiver.removeListener(statistics);
            networkReceiver.release();
            networkReceiver = null;
        }
        // The statistics reporter is released and cleared even when the receiver was already gone.
        if (statistics != null) {
            statistics.release();
        }
        statistics = null;
    }

    public static void addListener(NetworkBroadcastReceiver.NetworkChangeListener listener) {
        if (networkReceiver == null) {
            // Thrown before init and after release alike, since both leave the receiver null.
            throw new RuntimeException("mBroadcastReceiver is null, Please use PlayerSDK.init()!");
        }
        networkReceiver.addListener(listener);
    }

    public static void removeListener(NetworkBroadcastReceiver.NetworkChangeListener listener) {
        if (networkReceiver == null) {
            throw new RuntimeException("mBroadcastReceiver is null, Please use PlayerSDK.init()!");
        }
        networkReceiver.removeListener(listener);
    }
}
