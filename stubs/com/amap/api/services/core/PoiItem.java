// Stand-in for the AMap search SDK: a point of interest (the stand-in geocoder knows none).
package com.amap.api.services.core;

public class PoiItem {

    private final String title;

    public PoiItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
