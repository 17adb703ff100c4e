/*
 * Runs one location request through the AMap SDK and hands the outcome to subclasses.
 * startLocation checks the network, registers this object as the listener and, if the constructor
 * asked for it, posts run() 15 seconds later. Either the first location callback or that timeout
 * calls finishLocating, which ends the request through stopLocation and then calls
 * onLocationFinished. Coordinates from a fix are saved to AppPrefs and replace the cached pair
 * read in the constructor. release stops any pending request and drops the Activity and prefs
 * references.
 */
package com.sina.mask.location;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.sina.mask.utils.AppPrefs;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.NetworkUtils;

/**
 * 地理位置探测者的统一基类
 * 
 */
public abstract class AbstractLocator implements AMapLocationListener, Runnable {
    private Activity activity; // 原始创建本实例的Activity

    /**
     * The constructor overwrites this starting value at once with the cached value from prefs.
     */
    private double latitude = 1002d; // 纬度
    private double longitude = 1002d; // 经度
    /**
     * Stays null when runLocationTimeout is false; every use checks for null, so no timeout is
     * scheduled in that case.
     */
    private Handler handler;
    /**
     * Non-null only while a request is active; startLocation uses it to avoid registering a second
     * request.
     */
    private LocationManagerProxy locationManager = null;
    private AppPrefs prefs;

    public AbstractLocator(Activity activity, boolean runLocationTimeout) {
        super();
        this.activity = activity;
        if (runLocationTimeout) {
            // A Handler created this way posts to the constructing thread's Looper, so the timeout
            // run() executes on that thread.
            handler = new Handler();
        }
        prefs = AppPrefs.peekInstance();

        // 读缓存的经纬度
        latitude = prefs.getLatitude();
        longitude = prefs.getLongitude();
    }

    public AbstractLocator(Activity activity) {
        this(activity, true);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null fix skips the save and the subclass callback but still ends the request below, so
        // the first callback ends the request either way.
        if (amapLocation != null) {
            latitude = amapLocation.getLatitude();
            longitude = amapLocation.getLongitude();

            // Stored as text by string concatenation; for example, a latitude of 39.9 is written
            // as "39.9".
            prefs.putString("last_latitude", latitude + "");
            prefs.putString("last_longitude", longitude + "");

            onLocationReceived(amapLocation);
        }

        Logger.debug("abc", "onLocationChanged mLatitude = " + latitude + " -- mLongitude = " + longitude);
        // 结束一次位置获取
        finishLocating();
    }

    /**
     * 初始化位置数据，如果有网络
     */
    public final void startLocation() {
        Logger.debug("abc", "initLocation aMapLocManager = " + locationManager);
        // With no network the request never starts, so subclasses get onLocationUnavailable and
        // not onLocationFinished.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            onLocationUnavailable();
        } else if (locationManager == null) {
            locationManager = LocationManagerProxy.getInstance(activity);
            // Asks for updates every 5000 ms or every 10 m of movement, but the first callback
            // ends the request.
            locationManager.requestLocationData("lbs", 5000L, 10.0F, this);
            if (handler != null) {
                handler.postDelayed(this, 15000L);
            }
        }
    }

    /**
     * 停止位置数据
     */
    private void stopLocation() {
        Logger.debug("abc", "stopLocation aMapLocManager = " + locationManager);
        if (handler != null) {
            handler.removeCallbacks(this);
        }

        // The listener is removed before the proxy is destroyed. Setting the field to null
        // afterwards lets a later startLocation begin a new request.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
        locationManager = null;
    }

    @Override
    public void run() {// 15秒后停止获取地理信息
        stopLocation();
        finishLocating();
    }

    /**
     * 结束收集地理信息
     */
    private void finishLocating() {
        // Stopping first cancels the pending timeout when a fix arrives. When the timeout fires,
        // it removes the listener before subclasses are notified.
        stopLocation();

        onLocationFinished();
    }

    /**
     * 释放资源，将该关的资源都连同关一下
     * 
     */
    public final void release() {
        stopLocation();
        prefs = null;
        activity = null;
    }

    /**
     * AMapLocationListener的实现
     * 
     */
    public abstract void onLocationReceived(AMapLocation amapLocation);

    /**
     * 位置不可用
     */
    public abstract void onLocationUnavailable();

    /**
     * 收集地理信息结束
     * 
     */
    public abstract void onLocationFinished();
}
