// Stand-in for the AMap search SDK: a reverse geocoder with no geodata, whose address is the position's coordinates.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * getFromLocationAsyn answers on the main looper with code 0 (success) and an address written
 * from the queried coordinates, such as "39.90420, 116.40740". Knowing no finer area, the
 * stand-in gives that same text as the township, and no POIs.
 */
public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onGeocodeSearched(GeocodeResult result, int resultCode);

        void onRegeocodeSearched(RegeocodeResult result, int resultCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        String text = String.format(Locale.US, "%.5f, %.5f", query.getPoint().getLatitude(),
                query.getPoint().getLongitude());
        final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(text, text, new ArrayList<PoiItem>()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 0);
                }
            }
        });
    }
}
