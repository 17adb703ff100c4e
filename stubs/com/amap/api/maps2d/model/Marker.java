// Stand-in for the AMap 2D map SDK: a marker on an AMap.
package com.amap.api.maps2d.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final Runnable infoWindow;

    /** Made by AMap.addMarker; infoWindow shows this marker's info window on the map. */
    public Marker(MarkerOptions options, Runnable infoWindow) {
        position = options.getPosition();
        title = options.getTitle();
        this.infoWindow = infoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        infoWindow.run();
    }
}
