// Stand-in for the AMap search SDK: a reverse lookup of a position within a radius in meters.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** The radius and the coordinate type are not used: the stand-in knows no places nearby. */
public class RegeocodeQuery {

    private final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
