/*
 * Draws an augmented-reality layer: each nearby location's view sits at the screen point matching
 * its bearing against the device heading and the device's roll, and a small radar in the
 * bottom-right corner has a rotating north-south marker. Location updates give every object the
 * viewer position and re-sort by distance once the viewer has moved far enough. Orientation
 * updates store azimuth and roll and rebuild all overlays. Views not built yet are queued on an
 * ARBackgroundHelper thread and show on a later redraw. Listeners are registered in the
 * constructor and removed, and the helper interrupted, on detach.
 */
package cc.catalysts.eeuro.android.view.ar;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.util.ILocationProvider;
import cc.catalysts.eeuro.android.util.OrientationListener;
import cc.catalysts.eeuro.android.util.OrientationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AROverlay extends FrameLayout implements OrientationListener,
        EeuroApplication.LocationListener {

    private RadarOverlay radar;

    private Handler handler;

    private final OrientationManager orientation;
    private ILocationProvider app;

    private List<ARLocation> objects;
    private Location location;
    private Location lastSortLocation = null;

    /**
     * Metres the viewer must move from lastSortLocation before objects are sorted again.
     */
    private float sortDistance = 10f;
    /**
     * In metres; it is also the radar radius and the depth scale in getScreenY.
     */
    private float maxDistance = 100;
    /**
     * Half view angles in radians, 30 and 22.5 degrees by default; the setters take full angles in
     * degrees.
     */
    private double viewAngleHor = Math.PI / 6d;
    private double viewAngleVert = Math.PI / 8d;
    private float azimuth;
    private float roll;

    private RelativeLayout itemContainer;
    private int width;
    private int height;
    private int halfWidth;
    private int halfHeight;

    private int radarSize;
    private int radarMargin;
    private ARViewAdapter adapter;

    /**
     * Limits the views placed per redraw. It also sized the helper's queues at construction, so
     * later changes do not resize them.
     */
    private int maxDisplayObjs = 15;

    /**
     * Kept across objects, so an object with no view yet is tested with the last measured size.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * One radar dot per location, reused across redraws.
     */
    private Map<ARLocation, View> radarViews;
    private Drawable radarImage;
    private float radarNSScale;
    private int radarNSWidth;
    private int radarNSHeight;
    private ImageView radarNS;

    private ARBackgroundHelper helper;

    private boolean showRadar = true;

    public AROverlay(Context context, ARViewAdapter adapter,
            OrientationManager orientation, ILocationProvider locationProvider,
            int width, int height) {
        this(context, adapter, orientation, locationProvider, width, height,
                new ArrayList<ARLocation>());
    }

    public AROverlay(Context context, ARViewAdapter adapter,
            OrientationManager orientation, ILocationProvider locationProvider,
            int width, int height, List<ARLocation> objects) {
        super(context);
        this.orientation = orientation;
        setAdapter(adapter);

        this.app = locationProvider;
        this.width = width;
        this.height = height;
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        this.orientation.addListener(this);
        locationProvider.addLocationListener(this);

        itemContainer = new RelativeLayout(getContext());
        this.addView(itemContainer, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        // For a 480x800 overlay the radar is 120 px and the margin 24 px.
        this.radarSize = Math.min(width, height) / 4;
        this.radarMargin = radarSize / 5;

        // add radar views
        this.radarViews = new HashMap<ARLocation, View>();
        this.radarImage = getResources().getDrawable(R.drawable.radar_item);
        this.radar = new RadarOverlay(context);
        this.radar.setMaxDistance(maxDistance);
        this.radar.setBackgroundResource(R.drawable.radar_background);
        LayoutParams params = new LayoutParams(radarSize, radarSize,
                Gravity.BOTTOM | Gravity.RIGHT);
        params.bottomMargin = params.rightMargin = radarMargin;
        this.addView(radar, params);
        BitmapDrawable radarNSDrawable = (BitmapDrawable) getResources()
                .getDrawable(R.drawable.radar_ns);
        // Scales the marker so its height equals radarSize plus radarMargin; with 144 px and an
        // intrinsic height of 72 the scale is 2.
        this.radarNSScale = (float) (radarSize + radarMargin)
                / (float) radarNSDrawable.getIntrinsicHeight();
        this.radarNSWidth = (int) (radarNSDrawable.getIntrinsicWidth() * radarNSScale);
        this.radarNSHeight = (int) (radarNSDrawable.getIntrinsicHeight() * radarNSScale);
        this.radarNS = new ImageView(getContext());
        this.radarNS.setImageDrawable(radarNSDrawable);
        this.radarNS.setScaleType(ImageView.ScaleType.MATRIX);
        setRadarNSPositionWithAngle(0);
        this.addView(radarNS);

        setObjects(objects);

    }

    /**
     * Null is rejected because updateLocation and updateOverlays iterate the list without a check.
     */
    private void setObjects(List<ARLocation> objects) {
        if (objects == null)
            throw new IllegalArgumentException(
                    "AROverlay.objects can't be null");
        this.objects = objects;
        // The helper starts here and ends when the overlay leaves the window; the view cache holds
        // five times the display limit.
        this.helper = new ARBackgroundHelper(this.adapter, this.maxDisplayObjs,
                maxDisplayObjs * 5);
        this.helper.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the current location at once, so objects have distances before the first
        // location event; a null location is ignored.
        updateLocation(this.app.getCurrentLocation());
    }

    /**
     * The overlay leaves the window when its screen closes: it stops listening and ends the helper
     * thread, so neither keeps the overlay and its context.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.orientation.removeListener(this);
        this.app.removeLocationListener(this);
        this.helper.interrupt();
    }

    public float getMaxDistance() {
        return this.maxDistance;
    }

    /**
     * Only full angles strictly between 0 and 180 degrees are taken, and half is stored; 60 gives
     * 30 degrees, about 0.524 radians.
     */
    public void setVerticalViewAngle(float verticalViewAngle) {
        if (verticalViewAngle > 0 && verticalViewAngle < 180)
            this.viewAngleVert = Math.toRadians(verticalViewAngle / 2f);
    }

    public void setHorizontalViewAngle(float horizontalViewAngle) {
        if (horizontalViewAngle > 0 && horizontalViewAngle < 180)
            this.viewAngleHor = Math.toRadians(horizontalViewAngle / 2f);
    }

    /**
     * Redraws at once, so objects beyond the new range disappear and the radar rescales.
     */
    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
        this.radar.setMaxDistance(this.maxDistance);
        updateOverlays();
    }

    public List<ARLocation> getObjects() {
        return objects;
    }

    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.roll = roll;
        updateOverlays();
        if (radarNS != null) {
            // Turns the marker against the heading; an azimuth of 30 gives -120 degrees.
            setRadarNSPositionWithAngle(-azimuth - 90);
        }
    }

    /**
     * Scales first, then moves the scaled image's centre onto the radar centre, then rotates about
     * that centre, so the marker spins in place.
     */
    private void setRadarNSPositionWithAngle(float angle) {
        Matrix matrix = new Matrix();
        matrix.postScale(this.radarNSScale, this.radarNSScale);
        int radarCenterX = width - radarSize / 2 - radarMargin;
        int radarCenterY = height - radarSize / 2 - radarMargin;
        matrix.postTranslate(radarCenterX - radarNSWidth / 2, radarCenterY
                - radarNSHeight / 2);
        matrix.postRotate(angle, radarCenterX, radarCenterY);
        radarNS.setImageMatrix(matrix);
    }

    @Override
    public void onSideChanged(OrientationManager.Side side) {
    }

    @Override
    public void onLocationUpdated(Location location) {
        updateLocation(location);
    }

    /**
     * Every object gets the new viewer location, which clears its cached distance and bearing.
     * Sorting happens only on the first fix or after moving more than sortDistance: a 12 m move
     * sorts, an 8 m move does not.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            this.location = location;
            for (ARLocation obj : objects) {
                obj.setFromLocation(location);
            }
            if (this.lastSortLocation == null
                    || location.distanceTo(lastSortLocation) > sortDistance) {
                Collections.sort(this.objects);
                this.lastSortLocation = location;
            }
        }
    }

    /**
     * Clears and rebuilds both containers each call. It stops at the first object beyond
     * maxDistance or once maxDisplayObjs are placed, which relies on the list being sorted nearest
     * first.
     */
    private void updateOverlays() {
        if (this.location != null) {
            int dispObjsCount = 0;
            itemContainer.removeAllViews();
            radar.clearRadar();
            for (ARLocation obj : this.objects) {
                if (dispObjsCount >= this.maxDisplayObjs
                        || obj.getDistance() > this.maxDistance) {
                    return;
                }
                // Brings the bearing difference into -180 to 180; bearing 10 and azimuth 350 give
                // -340, then 20.
                float deltaHorDeg = obj.getBearing() - this.azimuth;
                while (deltaHorDeg < -180)
                    deltaHorDeg += 360;
                while (deltaHorDeg > 180)
                    deltaHorDeg -= 360;
                double deltaHor = Math.toRadians(deltaHorDeg);
                // Roll 90 or -90 counts as level; roll 100 and roll -80 both give 10 degrees.
                double deltaVert = Math.toRadians(roll >= 0 ? roll - 90
                        : roll + 90);
                if (showRadar) {
                    placeInRadar(obj, deltaHor);
                }
                // Admits objects a little past the field of view: with the default 30 degree
                // half-angle, up to 36 degrees horizontally.
                float horRange = 1.2f;
                float vertRange = 1.3f;
                if (deltaHor < horRange * viewAngleHor
                        && deltaHor > -horRange * viewAngleHor
                        && deltaVert < vertRange * viewAngleVert
                        && deltaVert > -vertRange * viewAngleVert) {
                    View v = obj.getView(this.adapter);
                    RelativeLayout.LayoutParams p = null;
                    if (v != null) {
                        p = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        if (p == null)
                            p = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);
                        // Unspecified specs of the screen size with the view's own layout size let
                        // wrap_content views report their natural size.
                        v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), 0, p.width),
                                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED), 0, p.height));
                        viewWidth = v.getMeasuredWidth();
                        viewHeight = v.getMeasuredHeight();
                    }
                    if (viewWidth >= 0 && viewHeight >= 0) {
                        int x = getScreenX(deltaHor) - viewWidth / 2;
                        int y = getScreenY(deltaVert, obj.getDistance())
                                - viewHeight / 2;
                        // The view may stick out left, right or top, but its bottom edge must lie
                        // above the screen's bottom.
                        if (x > -viewWidth
                                && x < width
                                && y > -viewHeight
                                && y < height - viewHeight) {
                            dispObjsCount++;
                            // An object in frame without a view still counts toward the cap; its
                            // view is queued and appears on a later redraw.
                            if (v == null) {
                                getViewAsync(obj);
                            } else {
                                p.leftMargin = x;
                                p.topMargin = y;
                                v.setLayoutParams(p);
                                // Inserting at index 0 puts each farther object beneath the nearer
                                // ones already added, so the nearest view draws on top.
                                itemContainer.addView(v, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The radar was cleared before this redraw, so the reused dot is added back each time.
     */
    private void placeInRadar(ARLocation obj, double deltaHor) {
        View radarView = radarViews.get(obj);
        if (radarView == null) {
            View newView = new ImageView(getContext());
            ((ImageView) newView).setImageDrawable(radarImage);
            ((ImageView) newView).setScaleType(ImageView.ScaleType.CENTER);
            radarViews.put(obj, radarView = newView);
        }
        radar.placeViewInRadar(radarView, obj.getDistance(), deltaHor);
    }

    /**
     * With no tilt, distance 0 lands at the bottom, maxDistance at the top and half of maxDistance
     * at the centre; a tilt equal to the half-angle moves the point down by half the height.
     */
    private int getScreenY(double deltaVert, float distance) {
        return (int) (halfHeight * (2 + Math.tan(deltaVert)
                / Math.tan(viewAngleVert) - 2f * (distance / maxDistance)));
    }

    /**
     * On a 480 px screen, deltaHor 0 gives 240 and deltaHor equal to the half-angle gives 480, the
     * right edge.
     */
    private int getScreenX(double deltaHor) {
        return (int) (halfWidth * (1 + Math.tan(deltaHor)
                / Math.tan(viewAngleHor)));
    }

    /**
     * The new object has no viewer location and is not sorted until the next location update.
     */
    public void addObject(ARLocation obj) {
        this.objects.add(obj);
    }

    public ARViewAdapter getAdapter() {
        return adapter;
    }

    public final void setAdapter(ARViewAdapter adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException(
                    "AROverlay.adapter can't be null");
        }
        this.adapter = adapter;
    }

    public void setMaxDisplayObjs(int maxDisplayObjs) {
        this.maxDisplayObjs = maxDisplayObjs;
    }

    void getViewAsync(ARLocation location) {
        this.helper.addLocation(location);
    }

    public boolean isShowRadar() {
        return showRadar;
    }

    /**
     * While hidden, placeInRadar is skipped in updateOverlays.
     */
    public void setShowRadar(boolean showRadar) {
        this.showRadar = showRadar;
        radar.setVisibility(showRadar ? View.VISIBLE : View.GONE);
        radarNS.setVisibility(showRadar ? View.VISIBLE : View.GONE);
    }

}
