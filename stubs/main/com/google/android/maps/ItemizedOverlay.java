/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on (not served
 * by any registry): draws a marker per item and hands a tap on a marker to onTap(int).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the bottom centre of the drawable is the point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth()
                - d.getIntrinsicWidth() / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items anew through size() and createItem(int). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
        lastFocusedIndex = -1;
    }

    /** The item as read by the last populate(). */
    public final Item getItem(int position) {
        return items.get(position);
    }

    protected int getLastFocusedIndex() {
        return lastFocusedIndex;
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    /** Called when the item at index was tapped; true if handled. */
    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        if (marker == null) {
            return defaultMarker;
        }
        if (marker.getBounds().isEmpty()) {
            boundCenterBottom(marker);
        }
        return marker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point p = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /** Adds a line for each item whose marker shows in the view: its title and where to tap it (window pixels). */
    void describe(MapView mapView, int[] origin, List<String> lines) {
        Point p = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            Rect bounds = new Rect(markerOf(item).getBounds());
            bounds.offset(p.x, p.y);
            if (bounds.centerX() >= 0 && bounds.centerX() < mapView.getWidth() && bounds.centerY() >= 0
                    && bounds.centerY() < mapView.getHeight()) {
                lines.add(String.format(Locale.ROOT, "pin %s @%d,%d", item.getTitle(), origin[0] + bounds.centerX(),
                        origin[1] + bounds.centerY()));
            }
        }
    }

    @Override
    public boolean onTap(GeoPoint tap, MapView mapView) {
        Point t = mapView.getProjection().toPixels(tap, null);
        Point p = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), p);
            Rect bounds = new Rect(markerOf(items.get(i)).getBounds());
            bounds.offset(p.x, p.y);
            if (bounds.contains(t.x, t.y)) {
                lastFocusedIndex = i;
                return onTap(i);
            }
        }
        return false;
    }
}
