/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on (not served by
 * any registry): moves and zooms its MapView (without animation).
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point, mapView.getZoomLevel());
    }

    public int setZoom(int zoomLevel) {
        mapView.moveTo(mapView.getMapCenter(), zoomLevel);
        return mapView.getZoomLevel();
    }

    /** Zooms to the closest level that shows the given spans (microdegrees) around the centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        GeoPoint c = mapView.getMapCenter();
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM) {
            GeoPoint a = new GeoPoint(c.getLatitudeE6() + latSpanE6 / 2, c.getLongitudeE6() - lonSpanE6 / 2);
            GeoPoint b = new GeoPoint(c.getLatitudeE6() - latSpanE6 / 2, c.getLongitudeE6() + lonSpanE6 / 2);
            if (Projection.worldX(b, zoom) - Projection.worldX(a, zoom) <= mapView.viewWidth()
                    && Projection.worldY(b, zoom) - Projection.worldY(a, zoom) <= mapView.viewHeight()) {
                break;
            }
            zoom--;
        }
        setZoom(zoom);
    }
}
