package com.sina.sinavideo.util.statistics;

import android.app.Application;

import com.sina.sinavideo.util.receiver.NetworkBroadcastReceiver;

/**
 * Network statistics of the video player package; NetworkMonitor creates it only for that
 * package, so in this app it is never created and reports nothing.
 */
public final class StatisticsReporter implements NetworkBroadcastReceiver.NetworkChangeListener {

    public StatisticsReporter(Application app) {
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkChanged() {
    }

    @Override
    public void onNetworkDisconnected() {
    }

    public void release() {
    }
}
