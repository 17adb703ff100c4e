// Stand-in for the AMap 2D map SDK: the box of positions a camera move fits (the stand-in's map has no camera, so the box keeps nothing).
package com.amap.api.maps2d.model;

public final class LatLngBounds {

    LatLngBounds() {
    }

    public static final class Builder {

        public Builder include(LatLng point) {
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
