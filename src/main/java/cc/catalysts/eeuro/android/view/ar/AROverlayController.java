/*
 * Binds a seek bar, two labels and a back button to an AROverlay. The bar's progress is offset by
 * MIN_DISTANCE, so it spans 250 m to 20 km. User moves set the overlay's maximum distance and the
 * label, and the back button finishes the hosting activity. setup must run before any callback.
 */
package cc.catalysts.eeuro.android.view.ar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.util.StringFormat;

public class AROverlayController implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	private AROverlay ar;
	private SeekBar distance;
	private TextView textDistance;
	private TextView textMaxDistance;

	public static final int MIN_DISTANCE = 250; // 250m
	public static final int MAX_DISTANCE = 20000; // 20km

	public void setup(AROverlay ar, ViewGroup controls) {
		this.ar = ar;
		distance = (SeekBar) controls.findViewById(R.id.seekBarDistance);
		// Max progress is 19750; progress 0 stands for 250 m.
		distance.setMax(MAX_DISTANCE - MIN_DISTANCE);
		distance.setOnSeekBarChangeListener(this);
		textDistance = (TextView) controls
				.findViewById(R.id.textViewDistance);
		textMaxDistance = (TextView) controls
				.findViewById(R.id.textViewMaxDistance);
		textMaxDistance.setText(StringFormat.formatDistance(MAX_DISTANCE / 1000));
		updateDistanceViews((int) ar.getMaxDistance());

		controls.findViewById(R.id.buttonARBack).setOnClickListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes from setProgress arrive with fromUser false and are ignored, so
		// updateDistanceViews does not loop back here.
		if (fromUser) {
			int dist = distance.getProgress() + MIN_DISTANCE;
			ar.setMaxDistance(dist);
			updateDistanceViews(dist);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * 1250 m sets progress 1000 and passes 1.25 km to the formatter.
	 */
	private void updateDistanceViews(int dist) {
		distance.setProgress(dist - MIN_DISTANCE);
		textDistance.setText(StringFormat
				.formatDistance((float) dist / 1000f));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonARBack:
			back();
			break;
		}
	}

	private void back() {
		Context c = ar.getContext();
		if (c instanceof Activity) {
			((Activity) c).finish();
		}
	}

}
