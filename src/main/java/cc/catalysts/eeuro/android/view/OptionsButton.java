package cc.catalysts.eeuro.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cc.catalysts.eeuro.android.R;

/**
 * Options button for titlebars.
 */
public class OptionsButton extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	/** the image button on the right side */
	private ImageButton options;

	/**
	 * Creates a new <tt>OptionsButton</tt> instance.
	 *
	 * @param context the context.
	 */
	public OptionsButton(Context context) {
		super(context);
		init();
	}

	/**
	 * Creates a new <tt>OptionsButton</tt> instance. with
	 * initial values from attributes.
	 *
	 * @param context the context.
	 * @param attrs the attributes.
	 * @param defStyle the default style.
	 */
	public OptionsButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Creates a new <tt>OptionsButton</tt> instance. with
	 * initial values from attributes.
	 *
	 * @param context the context.
	 * @param attrs the attributes.
	 */
	public OptionsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inflates the button layout and set listeners.
	 */
	private void init() {
		// inflate layout to inner views.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.options_button, this);

		if (!isInEditMode()) {
			// add listener to each child view
			findViewById(R.id.options_button_arrow).setOnClickListener(this);
			// The image button is kept so setOptionsButtonDrawable can change its image; it stays
			// null in edit mode.
			options = (ImageButton) findViewById(R.id.options_button_options);
			options.setOnClickListener(this);
			findViewById(R.id.options_button_arrow).setOnTouchListener(this);
			options.setOnTouchListener(this);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Child clicks are forwarded as a click on this view so its own listener sees them.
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
			newState = new int[]{android.R.attr.state_pressed};
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// reset state of background
			newState = new int[]{};
			break;
		default:
			break;
		}

		if (newState != null) {
			// Throws if no background is set, since getBackground() is not null-checked.
			if (background.setState(newState)) {
				background.invalidateSelf();
			}
		}
		// Returning false leaves the event to the child's click handling.
		return false;
	}

	/**
	 * Sets the options button image resource.
	 */
	public void setOptionsButtonDrawable(Drawable options) {
		// Throws a NullPointerException when called in edit mode, where options is never assigned.
		this.options.setImageDrawable(options);
	}
}
