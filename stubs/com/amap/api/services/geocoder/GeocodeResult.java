// Stand-in for the AMap search SDK: the result of a forward lookup (the stand-in makes none).
package com.amap.api.services.geocoder;

public class GeocodeResult {

    private GeocodeResult() {
    }
}
