// Stand-in for the AMap location SDK: delivers the position set by the system properties amap.lat, amap.lng and amap.desc.
package com.amap.api.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * requestLocationData reads the properties when it is called and posts one callback on the main
 * looper: a fix at amap.lat/amap.lng whose extras hold amap.desc under "desc", or null (no fix)
 * when either coordinate is unset or not a number. removeUpdates drops the listener's callback if
 * it is not yet delivered; destory drops all of them.
 */
public class LocationManagerProxy {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Delivery> pending = new ArrayList<Delivery>();

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        AMapLocation fix = null;
        String lat = System.getProperty("amap.lat");
        String lng = System.getProperty("amap.lng");
        if (lat != null && lng != null) {
            try {
                fix = new AMapLocation(provider);
                fix.setLatitude(Double.parseDouble(lat));
                fix.setLongitude(Double.parseDouble(lng));
                fix.setTime(System.currentTimeMillis());
                Bundle extras = new Bundle();
                extras.putString("desc", System.getProperty("amap.desc", ""));
                fix.setExtras(extras);
            } catch (NumberFormatException e) {
                fix = null;
            }
        }
        Delivery delivery = new Delivery(listener, fix);
        pending.add(delivery);
        handler.post(delivery);
    }

    public void removeUpdates(AMapLocationListener listener) {
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).listener == listener) {
                handler.removeCallbacks(pending.remove(i));
            }
        }
    }

    public void destory() {
        for (Delivery delivery : pending) {
            handler.removeCallbacks(delivery);
        }
        pending.clear();
    }

    private final class Delivery implements Runnable {
        final AMapLocationListener listener;
        private final AMapLocation fix;

        Delivery(AMapLocationListener listener, AMapLocation fix) {
            this.listener = listener;
            this.fix = fix;
        }

        @Override
        public void run() {
            pending.remove(this);
            listener.onLocationChanged(fix);
        }
    }
}
