/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on (not served by any
 * registry): something drawn on a MapView that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Called for a tap on the map at point p; true if handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
