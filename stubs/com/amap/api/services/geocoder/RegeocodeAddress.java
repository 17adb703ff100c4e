// Stand-in for the AMap search SDK: the address found for a position.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {

    private final String formatAddress;
    private final String township;
    private final List<PoiItem> pois;

    RegeocodeAddress(String formatAddress, String township, List<PoiItem> pois) {
        this.formatAddress = formatAddress;
        this.township = township;
        this.pois = pois;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getTownship() {
        return township;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
