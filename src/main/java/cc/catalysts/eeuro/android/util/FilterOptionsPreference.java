/*
 * A checkbox preference that shows one of two icons depending on its checked state. It hides the
 * title and summary rows when their text is null or empty, and can hide the checkbox widget frame.
 * Icons and widget visibility come from XML attributes or setters. Each setter calls notifyChanged
 * so the row is bound again, and onBindView applies the current state to the standard android
 * views.
 */
package cc.catalysts.eeuro.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cc.catalysts.eeuro.android.R;

public class FilterOptionsPreference extends CheckBoxPreference {
	
	private Drawable iconChecked = null;
	private Drawable iconUnchecked = null;
	private boolean widgetVisible;
	
	
	/**
	 * This constructor reads no attributes, so both icons stay null and widgetVisible stays false
	 * until set.
	 */
	public FilterOptionsPreference(Context context) {
		super(context);
	}

	public FilterOptionsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public FilterOptionsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FilterOptionsPreference);
		iconChecked = a.getDrawable(R.styleable.FilterOptionsPreference_iconChecked);
		iconUnchecked = a.getDrawable(R.styleable.FilterOptionsPreference_iconUnchecked);
		// The widget is visible by default when the XML omits the attribute, unlike in the
		// one-argument constructor.
		setWidgetVisible(a.getBoolean(R.styleable.FilterOptionsPreference_widgetVisible, true));
		a.recycle();
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		View iconImageView = view.findViewById(android.R.id.icon);
		if(iconImageView instanceof ImageView) {
			Drawable icon = getCurrentIcon();
			// A null icon for the current state hides the icon view instead of leaving an earlier
			// drawable showing.
			if(icon != null) {
				((ImageView)iconImageView).setImageDrawable(icon);
				iconImageView.setVisibility(View.VISIBLE);
			}
			else {
				iconImageView.setVisibility(View.GONE);
			}
		}
		view.findViewById(android.R.id.title).setVisibility(
				getVisibility(getTitle() != null && !"".equals(getTitle())));
		view.findViewById(android.R.id.summary).setVisibility(
				getVisibility(getSummary() != null && !"".equals(getSummary()))); 
		view.findViewById(android.R.id.widget_frame).setVisibility(
				getVisibility(isWidgetVisible()));
	}
	
	public Drawable getCurrentIcon() {
		return isChecked() ? iconChecked : iconUnchecked;
	}
	
	private int getVisibility(boolean expression) {
		return expression ? View.VISIBLE : View.GONE;
	}

	public void setIconChecked(Drawable drawable) {
		iconChecked = drawable;
		notifyChanged();
	}
	public void setIconUnchecked(Drawable drawable) {
		iconUnchecked = drawable;
		notifyChanged();
	}
	
	public void setIconChecked(int drawableId) {
		setIconChecked(getContext().getResources().getDrawable(drawableId));
	}
	public void setIconUnchecked(int drawableId) {
		setIconUnchecked(getContext().getResources().getDrawable(drawableId));
	}

	public boolean isWidgetVisible() {
		return widgetVisible;
	}

	public void setWidgetVisible(boolean widgetVisible) {
		this.widgetVisible = widgetVisible;
		notifyChanged();
	}
	
}
