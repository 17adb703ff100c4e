// Stand-in for the AMap 2D map SDK: a marker icon (the stand-in draws no marker, so the icon keeps nothing).
package com.amap.api.maps2d.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
