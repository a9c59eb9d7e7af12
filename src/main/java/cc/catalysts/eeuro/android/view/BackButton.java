package cc.catalysts.eeuro.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cc.catalysts.eeuro.android.R;

/**
 * Back button with back arrow which is part of the titlebar.
 */
public class BackButton extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	public BackButton(Context context) {
		super(context);
		init();
	}

	public BackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inflates the button layout and set listeners.
	 */
	private void init() {
		// inflate layout to inner views.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Children are inflated directly into this layout, so the ids below are looked up within
		// it.
		inflater.inflate(R.layout.back_button, this);

		// Listeners are skipped in the layout editor, where only the inflated views are shown.
		if (!isInEditMode()) {
			// add listener to each child view
			findViewById(R.id.back_button_arrow).setOnClickListener(this);
			findViewById(R.id.back_button_img).setOnClickListener(this);
			findViewById(R.id.back_button_arrow).setOnTouchListener(this);
			findViewById(R.id.back_button_img).setOnTouchListener(this);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Forwards child clicks to this view so listeners set on the BackButton itself receive
		// them.
		performClick();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Drawable background = getBackground();
		int[] newState = null;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// set states of background
			newState = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// reset state of background
			newState = new int[]{android.R.attr.state_enabled};
			break;
		default:
			break;
		}

		// apply state as background of view. if possible
		if (newState != null) {
			// invalidate current background of view, if the state is changed
			if (background.setState(newState)) {
				background.invalidateSelf();
			}
		}
		// Returning false leaves the event unconsumed so the child's click listener still fires.
		return false;
	}
}
