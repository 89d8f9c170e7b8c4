// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

/** A latitude/longitude pair in microdegrees (degrees times 1E6). */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
