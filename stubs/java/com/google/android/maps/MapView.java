// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map view without map tiles: it keeps a centre and a zoom level, draws a plain background and
 * its overlays, and passes taps to the overlays as GeoPoints.
 */
public class MapView extends ViewGroup {
    private static final int MAX_ZOOM_LEVEL = 19;
    private static final int BACKGROUND_COLOR = 0xFFE8E4DC;

    /** Read and written by MapController and Projection. */
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private ZoomButtonsController zoomButtonsController;

    /**
     * Any Context works; the add-on's MapView requires a MapActivity and an API key.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** The overlays, drawn first to last; taps go to the last one first. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    /** No tiles are drawn, so the map mode has no effect. */
    public void setSatellite(boolean on) {
    }

    /** No tiles are drawn, so the traffic layer has no effect. */
    public void setTraffic(boolean on) {
    }

    /** The zoom buttons are the ones of getZoomButtonsController(); they are never shown here. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** Zoom buttons whose taps zoom the map in and out. */
    public ZoomButtonsController getZoomButtonsController() {
        if (zoomButtonsController == null) {
            zoomButtonsController = new ZoomButtonsController(this);
            zoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
                public void onZoom(boolean zoomIn) {
                    controller.setZoom(zoom + (zoomIn ? 1 : -1));
                }

                public void onVisibilityChanged(boolean visible) {
                }
            });
        }
        return zoomButtonsController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    /** A finger lifted on the view is a tap at that pixel. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled: dragging never pans, unlike the add-on's MapView.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            tap((int) event.getX(), (int) event.getY());
            performClick();
        }
        return true;
    }

    /** Gives the tapped point to the overlays, last first, until one returns true. */
    private void tap(int x, int y) {
        GeoPoint point = projection.fromPixels(x, y);
        Overlay[] current = overlays.toArray(new Overlay[0]);
        for (int i = current.length - 1; i >= 0; i--) {
            if (current[i] != null && current[i].onTap(point, this)) {
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, r - l, b - t);
            }
        }
    }
}
