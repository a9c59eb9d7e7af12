/*
 * Lays out radar dots: each view is placed at an offset from the centre given by its distance over
 * maxDistance and an angle, with angle 0 straight up. Offsets use the half sizes taken in
 * onLayout, so a placement before the first layout lands at the centre.
 */
package cc.catalysts.eeuro.android.view.ar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RadarOverlay extends RelativeLayout {

	private int halfWidth;
	private int halfHeight;
	private double maxDistance = 1;

	public RadarOverlay(Context context) {
		super(context);
		init();
	}

	public RadarOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadarOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (isInEditMode()) {
			return;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		this.halfWidth = super.getMeasuredWidth() / 2;
		this.halfHeight = super.getMeasuredHeight() / 2;
	}

	public double getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}

	public void clearRadar() {
		super.removeAllViews();
	}

	public void placeViewInRadar(View view, double distance, double viewAngle) {
		if (view == null) {
			throw new IllegalArgumentException("view can't be null");
		}
		// Items beyond the range are skipped, not pinned to the rim.
		if (distance > this.maxDistance) {
			return;
		}
		// With maxDistance 100, distance 50 and angle 90 degrees, x is half of halfWidth and y is
		// 0; angle 0 gives a negative y, above the centre.
		double realDist = (distance / this.maxDistance);
		int x = (int) (halfWidth * (realDist * Math.sin(viewAngle)));
		int y = (int) (halfHeight * (-realDist * Math.cos(viewAngle)));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		view.measure(params.width, params.height);
		// Negative x is measured from the left edge and the rest from the right; either way the
		// view is centred on x.
		if (x < 0) {
			params.leftMargin = halfWidth + x - view.getMeasuredWidth() / 2;
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			params.rightMargin = halfWidth - x - view.getMeasuredWidth() / 2;
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		// In both branches the view's bottom edge lands on the point.
		if (y < 0) {
			params.topMargin = halfHeight + y - view.getMeasuredHeight();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			params.bottomMargin = halfHeight - y;
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		super.addView(view, params);
	}
}
