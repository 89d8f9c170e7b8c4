// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Centres the map on point. A null point is ignored. */
    public void setCenter(GeoPoint point) {
        if (point != null) {
            mapView.center = point;
            mapView.postInvalidate();
        }
    }

    /** Same as setCenter: the stand-in does not animate. */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Sets the zoom level, kept within 1..getMaxZoomLevel(), and returns the level set. */
    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(zoomLevel, mapView.getMaxZoomLevel()));
        mapView.postInvalidate();
        return mapView.zoom;
    }
}
