// Stand-in for the AMap location SDK: the listener that receives fixes.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    /** Called with null when no fix can be had. */
    void onLocationChanged(AMapLocation location);
}
