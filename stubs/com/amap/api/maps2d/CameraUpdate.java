// Stand-in for the AMap 2D map SDK: a camera move (the stand-in's map has no camera).
package com.amap.api.maps2d;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
