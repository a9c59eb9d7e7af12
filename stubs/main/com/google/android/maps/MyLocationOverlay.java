/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on (not served
 * by any registry): follows the LocationManager and draws the user's position as a dot, and with
 * the compass on, a needle at the top left pointing north as the orientation sensor reports.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener, SensorEventListener {
    private final Context context;
    private final MapView mapView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location location;
    private float azimuth = Float.NaN;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    public boolean enableMyLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        for (String provider : lm.getProviders(true)) {
            try {
                lm.requestLocationUpdates(provider, 1000, 0, this);
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && location == null) {
                    location = last;
                }
                enabled = true;
            } catch (SecurityException e) {
                // provider not permitted
            }
        }
        mapView.postInvalidate();
        return enabled;
    }

    public void disableMyLocation() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @SuppressWarnings("deprecation")
    public boolean enableCompass() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        return sensor != null && sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void disableCompass() {
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        azimuth = Float.NaN;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (location != null) {
            Point p = mapView.getProjection().toPixels(new GeoPoint((int) (location.getLatitude() * 1E6),
                    (int) (location.getLongitude() * 1E6)), null);
            paint.setColor(0xFF1E64DC);
            // A plain dot of fixed size, while the add-on's overlay draws a marker image and a
            // circle for the accuracy of the fix.
            canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
        }
        if (!Float.isNaN(azimuth)) {
            float r = 20 * mapView.getResources().getDisplayMetrics().density;
            canvas.save();
            canvas.translate(r * 1.5f, r * 1.5f);
            canvas.rotate(-azimuth);
            paint.setColor(0xFFD01818);
            paint.setStrokeWidth(r / 5);
            canvas.drawLine(0, 0, 0, -r, paint);
            canvas.restore();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        mapView.postInvalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        azimuth = event.values[0];
        mapView.postInvalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
