// Stand-in for the AMap 2D map SDK: the map's control settings (the stand-in draws no controls).
package com.amap.api.maps2d;

public class UiSettings {

    UiSettings() {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }
}
