// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between GeoPoints and the MapView's pixels with Web-Mercator maths: at zoom level z the
 * whole world is a square of 256 * 2^z pixels, and the map's centre sits at the view's centre.
 * Uses the MapView's state at the time of each call.
 */
public class Projection {
    private static final double TILE_SIZE = 256.0;
    /** Latitude limit of Web Mercator, where the square world ends. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /** Pixel of in, relative to the view's top-left corner, written into out (or a new Point). */
    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double worldSize = worldSize();
        GeoPoint center = mapView.center;
        double dx = worldX(in, worldSize) - worldX(center, worldSize);
        double dy = worldY(in, worldSize) - worldY(center, worldSize);
        out.x = (int) Math.round(mapView.getWidth() / 2.0 + dx);
        out.y = (int) Math.round(mapView.getHeight() / 2.0 + dy);
        return out;
    }

    /** GeoPoint shown at pixel (x, y) of the view. */
    public GeoPoint fromPixels(int x, int y) {
        double worldSize = worldSize();
        GeoPoint center = mapView.center;
        double wx = worldX(center, worldSize) + x - mapView.getWidth() / 2.0;
        double wy = worldY(center, worldSize) + y - mapView.getHeight() / 2.0;
        double longitude = wx / worldSize * 360.0 - 180.0;
        double n = Math.PI * (1.0 - 2.0 * wy / worldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, mapView.zoom);
    }

    private static double worldX(GeoPoint p, double worldSize) {
        double longitude = p.getLongitudeE6() / 1E6;
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private static double worldY(GeoPoint p, double worldSize) {
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6));
        double sinLat = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
    }
}
