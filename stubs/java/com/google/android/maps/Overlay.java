// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over a MapView that may react to taps. Does nothing by default. */
public abstract class Overlay {

    /** Called by MapView when it draws itself. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Called by MapView for a tap at point p. Return true to consume the tap. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
