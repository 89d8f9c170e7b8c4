// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An overlay of items, each drawn as a marker at its point. Subclasses hold the items, answer
 * size() and createItem(i), and call populate() after every change of their list.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    /** Items as read by the last populate(); replaced whole, so readers see a consistent list. */
    private volatile List<Item> items = Collections.emptyList();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through size() and createItem(i). */
    protected final void populate() {
        int n = size();
        List<Item> list = new ArrayList<Item>(n);
        for (int i = 0; i < n; i++) {
            list.add(createItem(i));
        }
        items = list;
    }

    /** The item at position, as read by the last populate(). */
    public final Item getItem(int position) {
        return items.get(position);
    }

    /** Called when item index is tapped. Return true to consume the tap. */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Finds the item whose marker (its drawable's bounds placed at the item's pixel) contains the
     * tapped pixel, the top-most (last drawn) first, and passes its index to onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        List<Item> current = items;
        Point itemPixel = new Point();
        for (int i = current.size() - 1; i >= 0; i--) {
            Item item = current.get(i);
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), itemPixel);
            Rect bounds = new Rect(marker.getBounds());
            bounds.offset(itemPixel.x, itemPixel.y);
            if (bounds.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /** Draws each item's marker at the item's pixel (not in the shadow pass). */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Marker shadows are skipped here; the add-on's ItemizedOverlay draws them in this pass.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point itemPixel = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), itemPixel);
            canvas.save();
            canvas.translate(itemPixel.x, itemPixel.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /** Sets marker's bounds so the middle of its bottom edge sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    /** Sets marker's bounds so its centre sits on the item's point. */
    protected static Drawable boundCenter(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return marker;
    }

    private Drawable markerOf(Item item) {
        return item.marker != null ? item.marker : defaultMarker;
    }
}
