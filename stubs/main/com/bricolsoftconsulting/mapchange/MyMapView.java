/*
 * Stand-in for com.bricolsoftconsulting.mapchange.MyMapView (a MapView that reports changes; not
 * served by any registry), on the Maps v1 stand-in: after a pan, zoom or resize has settled, the
 * listener is called once on the UI thread with the new and the previous centre and zoom.
 */
package com.bricolsoftconsulting.mapchange;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class MyMapView extends MapView {

    public interface OnChangeListener {
        void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnChangeListener listener;
    private GeoPoint lastCenter;
    private int lastZoom;
    private boolean pending;

    private final Runnable notifyChange = new Runnable() {
        public void run() {
            pending = false;
            GeoPoint oldCenter = lastCenter;
            int oldZoom = lastZoom;
            lastCenter = getMapCenter();
            lastZoom = getZoomLevel();
            if (listener != null) {
                listener.onChange(MyMapView.this, lastCenter, oldCenter, lastZoom, oldZoom);
            }
        }
    };

    public MyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastCenter = getMapCenter();
        lastZoom = getZoomLevel();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMapChanged() {
        if (!pending) {
            pending = true;
            handler.post(notifyChange);
        }
    }
}
