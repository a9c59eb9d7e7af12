/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (not served by any
 * registry), a map renderer: keeps centre, zoom, overlays and a projection, draws the overlays on
 * a plain background (another colour in satellite mode), pans by dragging, zooms with its built-in
 * "-" and "+" buttons and hands taps to the overlays. Child views are placed at a GeoPoint through
 * MapView.LayoutParams. toString tells what the map shows: mode, centre, zoom, the pins in view and
 * the views on it that take taps, each with the window pixel to tap.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MIN_ZOOM;
    private boolean satellite;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final Projection projection = new Projection(this);
    private final MapController controller = new MapController(this);
    private float downX, downY;
    private GeoPoint downCenter;
    private boolean dragging;
    private LinearLayout zoomControls;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
    }

    /**
     * The apiKey argument is ignored here, while the add-on's MapView needs a valid key before it
     * can load its map tiles.
     */
    public MapView(Context context, String apiKey) {
        this(context, (AttributeSet) null);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setBuiltInZoomControls(boolean on) {
        if (on && zoomControls == null) {
            // Plain Button views added as an ordinary child that stay shown, where the add-on's
            // built-in zoom controls appear on touch and fade out again.
            zoomControls = new LinearLayout(getContext());
            zoomControls.addView(zoomButton("-", -1));
            zoomControls.addView(zoomButton("+", 1));
            addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
                    Gravity.BOTTOM | Gravity.RIGHT));
        }
        if (zoomControls != null) {
            zoomControls.setVisibility(on ? VISIBLE : GONE);
        }
    }

    private Button zoomButton(String text, final int step) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                controller.setZoom(zoom + step);
            }
        });
        return b;
    }

    void moveTo(GeoPoint point, int zoomLevel) {
        center = point;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        requestLayout();
        invalidate();
        if (!dragging) {
            onMapChanged();
        }
    }

    /** Called after the centre, the zoom or the size changed (for a drag: when it ends). */
    protected void onMapChanged() {
    }

    int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onMapChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A flat background colour takes the place of the map or satellite tiles that the add-on's
        // MapView draws.
        canvas.drawColor(satellite ? 0xFF3B5530 : 0xFFEDE8DC);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            // Each overlay is drawn once, with shadow false, whereas the add-on first draws every
            // overlay with shadow true and then again with shadow false.
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downCenter = center;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (dragging || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    center = downCenter;
                    moveTo(projection.fromPixels((int) (getWidth() / 2 - dx), (int) (getHeight() / 2 - dy)), zoom);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    onMapChanged();
                } else {
                    GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (lp.point != null) {
                projection.toPixels(lp.point, p);
            } else {
                // no position: aligned in the view
                p.set(hg == Gravity.RIGHT ? r - l : 0, vg == Gravity.BOTTOM ? b - t : 0);
            }
            int x = p.x + lp.x - (hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0);
            // kept inside the view sideways, so all of a balloon shows
            x = Math.max(0, Math.min(x, r - l - w));
            int y = p.y + lp.y - (vg == Gravity.BOTTOM ? h : 0);
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public String toString() {
        List<String> lines = new ArrayList<String>();
        int[] origin = new int[2];
        getLocationInWindow(origin);
        for (Overlay overlay : overlays) {
            if (overlay instanceof ItemizedOverlay) {
                ((ItemizedOverlay<?>) overlay).describe(this, origin, lines);
            }
        }
        StringBuilder s = new StringBuilder(String.format(Locale.ROOT, "%s, centre %.5f,%.5f, zoom %d, %d pins",
                satellite ? "satellite" : "map", center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6, zoom,
                lines.size()));
        Rect r = new Rect();
        for (View v : getTouchables()) {
            if (v != this && v.getGlobalVisibleRect(r)) {
                // the part on screen; a group (a balloon) is tapped near its top left corner, clear of its buttons
                boolean group = v instanceof ViewGroup;
                lines.add(String.format(Locale.ROOT, "tap %s @%d,%d", v instanceof TextView ? ((TextView) v).getText()
                        : v.getClass().getSimpleName(), group ? r.left + Math.min(4, r.width() / 2) : r.centerX(),
                        group ? r.top + Math.min(4, r.height() / 2) : r.centerY()));
            }
        }
        for (String line : lines) {
            s.append("\n  ").append(line);
        }
        return s.toString();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0);
    }

    /** Places a child view at a position of the map. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            this(width, height, point, 0, 0, alignment);
        }

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
