// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's position from the LocationManager (GPS, then network), drawn as a dot. Runs the
 * first-fix runnables once a position is known.
 */
public class MyLocationOverlay extends Overlay {
    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };

    private final Context context;
    private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location fix;

    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            setFix(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        dotPaint.setColor(0xFF2A6FDB);
    }

    /** Takes the last known position and listens for new ones. Returns false if none can come. */
    public boolean enableMyLocation() {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        boolean listening = false;
        for (int i = PROVIDERS.length - 1; i >= 0; i--) {
            try {
                Location last = manager.getLastKnownLocation(PROVIDERS[i]);
                if (last != null) {
                    setFix(last); // GPS is read last, so it wins over network
                }
                manager.requestLocationUpdates(PROVIDERS[i], 0, 0, listener, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: try the other one
            }
        }
        return listening;
    }

    /** Stops listening for new positions. */
    public void disableMyLocation() {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(listener);
        }
    }

    /** There is no compass here; nothing is drawn for it. */
    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    /** The latest position, or null if none is known yet. */
    public GeoPoint getMyLocation() {
        Location location;
        synchronized (this) {
            location = fix;
        }
        if (location == null) {
            return null;
        }
        return new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
                (int) Math.round(location.getLongitude() * 1E6));
    }

    /** Runs runnable now if a position is known (and returns true), else at the first fix. */
    public boolean runOnFirstFix(Runnable runnable) {
        synchronized (this) {
            if (fix == null) {
                firstFixRunnables.add(runnable);
                return false;
            }
        }
        runnable.run();
        return true;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint point = getMyLocation();
        if (shadow || point == null) {
            return;
        }
        Point pixel = mapView.getProjection().toPixels(point, null);
        // A fixed 8-pixel dot without the add-on's accuracy circle.
        canvas.drawCircle(pixel.x, pixel.y, 8, dotPaint);
    }

    private void setFix(Location location) {
        List<Runnable> toRun;
        synchronized (this) {
            boolean first = fix == null;
            fix = location;
            if (!first) {
                return;
            }
            toRun = new ArrayList<Runnable>(firstFixRunnables);
            firstFixRunnables.clear();
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
    }
}
