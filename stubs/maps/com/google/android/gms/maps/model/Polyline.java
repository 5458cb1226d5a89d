// Stand-in for the Google Maps Android API (not served for support-library apps; the real one draws only with
// Google Play services on a device): only the members this app calls, drawn plainly inside the map fragment.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }
}
