/*
 * Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on (not served by any
 * registry): converts between positions and the MapView's pixels, Web-Mercator style, with a
 * world of 256 * 2^zoom pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the Maps add-on, where Projection is an interface obtained from MapView.getProjection(),
 * this is a class; each conversion reads the view's current centre and zoom.
 */
public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    static double worldSize(int zoom) {
        return 256.0 * Math.pow(2, zoom);
    }

    static double worldX(GeoPoint p, int zoom) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize(zoom);
    }

    static double worldY(GeoPoint p, int zoom) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, p.getLatitudeE6() / 1E6)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize(zoom);
    }

    public GeoPoint fromPixels(int x, int y) {
        int zoom = mapView.getZoomLevel();
        double size = worldSize(zoom);
        double wx = worldX(mapView.getMapCenter(), zoom) + x - mapView.getWidth() / 2.0;
        double wy = worldY(mapView.getMapCenter(), zoom) + y - mapView.getHeight() / 2.0;
        double lon = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    public Point toPixels(GeoPoint in, Point out) {
        int zoom = mapView.getZoomLevel();
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(worldX(in, zoom) - worldX(mapView.getMapCenter(), zoom) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in, zoom) - worldY(mapView.getMapCenter(), zoom) + mapView.getHeight() / 2.0);
        return out;
    }
}
