// Stand-in for the Baidu LBS SDK's location client (not served). The positioning device doesn't
// run here: start() and requestLocation() hand every registered listener, on the calling thread,
// the fix the system properties obdenor.lat, obdenor.lon and obdenor.locationName name
// (0, 0 and no name when unset).
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
    }

    /** Delivers the current fix; 0 when it was delivered, 1 when the client isn't started. */
    public int requestLocation() {
        if (!started) return 1;
        BDLocation location = new BDLocation();
        location.setLatitude(Double.parseDouble(System.getProperty("obdenor.lat", "0")));
        location.setLongitude(Double.parseDouble(System.getProperty("obdenor.lon", "0")));
        location.setLocationDescribe(System.getProperty("obdenor.locationName"));
        for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
        return 0;
    }
}
