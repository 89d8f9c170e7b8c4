// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** One item of an ItemizedOverlay: a point, a title and an optional own marker. */
public class OverlayItem {
    private final GeoPoint point;
    private final String title;
    /** Null means the overlay's default marker is used. Bounds are relative to the point. */
    Drawable marker;

    /**
     * Drops snippet, which the add-on keeps for getSnippet().
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
