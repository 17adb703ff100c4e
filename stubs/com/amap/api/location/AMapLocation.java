// Stand-in for the AMap location SDK: a fix, with the place label under the extras key "desc".
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(String provider) {
        super(provider);
    }
}
