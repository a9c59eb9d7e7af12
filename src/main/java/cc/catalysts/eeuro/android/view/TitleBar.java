package cc.catalysts.eeuro.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cc.catalysts.eeuro.android.R;

/**
 * TitleBar view with configurable buttons of type:
 * {@link #BTN_CUSTOM}, {@link #BTN_INFO}, {@link #BTN_BACK}, {@link #BTN_OPTIONS},
 * {@link #BTN_UP_DOWN}, {@link #BTN_DOWN}, {@link #BTN_UP}.
 */
public class TitleBar extends FrameLayout implements View.OnClickListener {

	/** constant for title bar button with custom image resource. */
	public static final int BTN_CUSTOM = 0;

	/** constant for title bar button with info image. */
	public static final int BTN_INFO = 1;

	/** constant for title bar button with back image. */
	public static final int BTN_BACK = 2;

	/** constant for title bar button with options image. */
	public static final int BTN_OPTIONS = 3;

	/** constant for title bar button with up and down image. with two separated buttons. */
	public static final int BTN_UP_DOWN = 4;

	/** constant for title bar button with down image. */
	public static final int BTN_DOWN = 5;

	/** constant for title bar button with up image. */
	public static final int BTN_UP = 6;

	/** constant for title bar button with text button. */
	public static final int BTN_TEXT = 7;

	/** constant to indicate hidden button. */
	public static final int BTN_HIDDEN = -1;

	/** the inner text view */
	private TextView textViewTitle;

	/** the left button */
	private ImageButton btnLeft;

	/** the right button */
	private ImageButton btnRight;

	/** the right text button */
	private Button textBtnRight;

	/** the upper button of up and down buttons */
	private ImageView btnUp;

	/** the lower button of up and down buttons */
	private ImageView btnDown;

	/** the options button */
	private OptionsButton btnOptions;

	/** the back button in action bar */
	private BackButton btnBack;

	/** the image view inside the title bar view. */
	private ImageView imageViewTitle;

	/** the listener for btnLeft and btnRight */
	private View.OnClickListener buttonListener;

	/** constant to extend the tag of a button to mark it. */
	private static final int BTN_TAG_KEY = 0x12345678;

	/**
	 * Creates a new <tt>TitleBar</tt> instance.
	 *
	 * @param context the context.
	 */
	public TitleBar(Context context) {
		super(context);
		init();
	}

	/**
	 * Creates a new <tt>TitleBar</tt> instance. with
	 * initial values from attributes.
	 *
	 * @param context the context.
	 * @param attrs the attributes.
	 * @param defStyle the default style.
	 */
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attribute-based constructors read the styleable values after inflating.
		init(attrs);
	}

	/**
	 * Creates a new <tt>TitleBar</tt> instance. with
	 * initial values from attributes.
	 *
	 * @param context the context.
	 * @param attrs the attributes.
	 */
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Initializes the title bar from attributes.
	 *
	 * @param attrs  bundle of attributes to configure the title bar.
	 */
	private void init(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TitleBar);
		// Inflation must come first so the views exist before the attribute values are applied.
		init();
		setImageViewVisible(typedArray.getBoolean(R.styleable.TitleBar_showTitleImage, false));
		setTextViewVisible(typedArray.getBoolean(R.styleable.TitleBar_showTitleText, true));
		setTitleText(typedArray.getString(R.styleable.TitleBar_titleText));
		if (typedArray.getBoolean(R.styleable.TitleBar_showBackButton, false)) {
			setBackButton(true);
		}
		typedArray.recycle();
	}

	/**
	 * Inflates the title bar layout and initialize it.
	 */
	private void init() {
		// inflate action bar to inner view.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.title_bar, this);

		textViewTitle = (TextView) findViewById(R.id.title_bar_text);
		btnLeft = (ImageButton) findViewById(R.id.titleBtnLeft);
		// In the layout editor only the title text and left button are looked up, so other fields
		// stay null and the setters that check for null skip them.
		if (!isInEditMode()) {
			// add listener to left button
			imageViewTitle = (ImageView) findViewById(R.id.title_bar_image);
			btnLeft.setOnClickListener(this);

			// add listener to right button
			btnRight = (ImageButton) findViewById(R.id.title_bar_btn_right);
			btnRight.setOnClickListener(this);

			textBtnRight = (Button) findViewById(R.id.title_bar_text_btn_right);
			textBtnRight.setOnClickListener(this);

			// add listener to up button
			btnUp = (ImageView) findViewById(R.id.titleBtnUp);
			btnUp.setOnClickListener(this);

			// add listener to down button
			btnDown = (ImageView) findViewById(R.id.titleBtnDown);
			btnDown.setOnClickListener(this);

			// add listener to options button
			btnOptions = (OptionsButton) findViewById(R.id.titleBtnOptions);
			btnOptions.setOnClickListener(this);

			// add listener to back button
			btnBack = (BackButton) findViewById(R.id.titleBtnBack);
			btnBack.setOnClickListener(this);
			// The tag marks the back button so onClick triggers a back press for it.
			btnBack.setTag(BTN_TAG_KEY, Integer.valueOf(BTN_BACK));
		}
	}

	/**
	 * Calls the listener for the buttons of the title bar if available and handles the back button.
	 */
	@Override
	public void onClick(View v) {
		if (buttonListener != null) {
			// The external listener always runs first, including for the back button, before the
			// built-in back handling.
			buttonListener.onClick(v);
		}

		// process button type tag
		Object tag = v.getTag(BTN_TAG_KEY);
		// Views without a type tag, such as the up and down buttons, only reach the external
		// listener.
		if (tag instanceof Integer) {
			switch (((Integer) tag).intValue()) {
			case BTN_BACK:
				back();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Issues an action bar back command to this activity.
	 */
	private void back() {
		Context c = getContext();
		// Back only works when the view was inflated with an Activity context; otherwise the click
		// does nothing.
		if (c instanceof Activity) {
			Activity activity = (Activity) c;
			activity.onBackPressed();
		}
	}

	/**
	 * Gets the left button of the action bar.
	 *
	 * @return the left action bar button.
	 */
	public ImageButton getLeftButton() {
		return btnLeft;
	}

	/**
	 * Gets the right button of the action bar.
	 *
	 * @return the right action bar button.
	 */
	public ImageButton getRightButton() {
		return btnRight;
	}

	/**
	 * Gets the right text button of the action bar.
	 *
	 * @return the right action bar text button.
	 */
	public Button getRightTextButton() {
		return textBtnRight;
	}

	/**
	 * Gets the internal listener for the buttons of the action bar.
	 *
	 * @return get click listener of the buttons for the action bar.
	 */
	public View.OnClickListener getButtonListener() {
		return buttonListener;
	}

	/**
	 * Sets the internal listener for the buttons of the action bar.
	 *
	 * @param buttonListener on click listener of the buttons for the action bar.
	 */
	public void setButtonListener(View.OnClickListener buttonListener) {
		this.buttonListener = buttonListener;
	}

	/**
	 * Sets the title text of the action bar.
	 *
	 * @param text the title text of the action bar.
	 */
	public void setTitleText(CharSequence text) {
		if (textViewTitle != null) {
			textViewTitle.setText(text);
		}
	}

	/**
	 * Sets the title text of the action bar.
	 *
	 * @param textId the id of the string resource.
	 */
	public void setTitleText(int textId) {
		// Unlike the CharSequence overload, this one has no null check on the text view.
		textViewTitle.setText(textId);
	}

	/**
	 * Gets the title text of the action bar.
	 *
	 * @return title text of the action bar.
	 */
	public CharSequence getTitleText() {
		return textViewTitle.getText();
	}

	/**
	 * Sets the left button type.
	 *
	 * @param btnType the type of the button. if invalid value then the button is set to hidden.
	 */
	public void setLeftButton(int btnType) {
		// The back button and the left image button share the slot, so any earlier back button is
		// hidden first.
		setBackButton(false);
		setButton(btnLeft, btnType);
	}

	/**
	 * Sets the right button type.
	 *
	 * @param btnType the type of the button. if invalid value then the button is set to hidden.
	 */
	public void setRightButton(int btnType) {
		setOptionsButton(false);
		// The right slot is reset to a plain image button before the new type is applied, because
		// several types share it.
		setUpDownButtons(false, false);
		textBtnRight.setVisibility(View.GONE);
		setButton(btnRight, btnType);
	}

	/**
	 * Enables or disables the image view in view of the action bar.
	 *
	 * @param visible <code>true</code> if visibility of the view is {@link View#VISIBLE}.
	 * Otherwise <code>false</code>.
	 */
	public void setImageViewVisible(boolean visible) {
		if (imageViewTitle != null) {
			imageViewTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Enables or disables the title text view in view of the action bar.
	 *
	 * @param visible <code>true</code> if visibility of the view is {@link View#VISIBLE}.
	 * Otherwise <code>false</code>.
	 */
	public void setTextViewVisible(boolean visible) {
		if (textViewTitle != null) {
			textViewTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the button image resource.
	 *
	 * @param btn the button image view. It must be the button, which is part of this action bar.
	 * @param btnType the type of the button. if invalid value then the button is set to hidden.
	 */
	private void setButton(ImageView btn, int btnType) {
		// The type is stored on the button so onClick can tell which kind was clicked.
		btn.setTag(BTN_TAG_KEY, Integer.valueOf(btnType));
		switch (btnType) {
		case BTN_CUSTOM:
			setCustomButton(btn);
			break;
		case BTN_INFO:
			setInfoButton(btn);
			break;
		case BTN_BACK:
			// The back button is only allowed on the left and the options, up/down and text types
			// only on the right; on the wrong side nothing visible changes.
			if (btn.equals(btnLeft)) {
				setBackButton(true);
			}
			break;
		case BTN_OPTIONS:
			if (btn.equals(btnRight)) {
				setOptionsButton(true);
			}
			break;
		case BTN_UP_DOWN:
			if (btn.equals(btnRight)) {
				setUpDownButtons(true, true);
			}
			break;
		case BTN_DOWN:
			if (btn.equals(btnRight)) {
				setUpDownButtons(false, true);
			}
			break;
		case BTN_UP:
			if (btn.equals(btnRight)) {
				setUpDownButtons(true, false);
			}
			break;
		case BTN_TEXT:
			if (btn.equals(btnRight)) {
				setRightTextButton(true);
			}
			break;
		default:
			// Unknown types, including BTN_HIDDEN, hide the button and clear its image.
			setNoButton(btn);
			break;
		}
	}
	
	/**
	 * Switches the right side between the image button and the text button.
	 *
	 * @param text <code>true</code> to show the text button instead of the image button.
	 */
	private void setRightTextButton(boolean text){
		btnRight.setVisibility(text ? View.GONE : View.VISIBLE);
		textBtnRight.setVisibility(text ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the custom button.
	 *
	 * @param btn the button, which is used for custom purpose.
	 */
	private void setCustomButton(ImageView btn) {
		btn.setVisibility(View.VISIBLE);
		// Reference comparison is used here while setButton uses equals, which gives the same
		// result for views.
		if (btn == btnRight) {
			textBtnRight.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the button to hidden.
	 *
	 * @param btn the button to hide.
	 */
	private void setNoButton(ImageView btn) {
		btn.setVisibility(View.GONE);
		// The image is cleared so a later custom type does not show the old picture.
		btn.setImageDrawable(null);
	}

	/**
	 * Sets the button image to info symbol.
	 *
	 * @param btn the button, which is used for info purpose.
	 */
	private void setInfoButton(ImageView btn) {
		btn.setVisibility(View.VISIBLE);
		// Only the image changes; any tag or listener set earlier is kept.
		btn.setImageResource(R.drawable.info);
	}

	/**
	 * Sets the back button visibility.
	 *
	 * @param backButton the back button visibility.
	 * <code>true</code> to set visible. Otherwise <code>false</code>.
	 */
	public void setBackButton(boolean backButton) {
		if (btnBack != null) {
			int visibility = backButton ? View.VISIBLE : View.GONE;
			btnBack.setVisibility(visibility);
		}
		if (btnLeft != null) {
			int visibility = backButton ? View.GONE : View.VISIBLE;
			btnLeft.setVisibility(visibility);
		}
	}

	/**
	 * Sets the up and down buttons visibility.
	 *
	 * @param up the up button visibility.
	 * <code>true</code> to set visible. Otherwise <code>false</code>.
	 * @param down the down button visibility.
	 * <code>true</code> to set visible. Otherwise <code>false</code>.
	 */
	public void setUpDownButtons(boolean up, boolean down) {
		int upVis = (up) ? View.VISIBLE : View.GONE;
		int downVis = (down) ? View.VISIBLE : View.GONE;
		// The plain right button shows only when neither arrow is shown, since they share the
		// slot.
		int otherVis = (up || down) ? View.GONE : View.VISIBLE;
		btnDown.setVisibility(downVis);
		btnUp.setVisibility(upVis);
		btnRight.setVisibility(otherVis);
		// The options button is always hidden, since it shares the right slot with the arrows.
		btnOptions.setVisibility(View.GONE);
	}

	/**
	 * Sets the options button visibility.
	 *
	 * @param optionsButton the options button visibility.
	 * <code>true</code> to set visible. Otherwise <code>false</code>.
	 */
	private void setOptionsButton(boolean optionsButton) {
		int visibility  = (optionsButton) ? View.VISIBLE : View.GONE;
		// The right image button is shown exactly when the options button is hidden.
		int nVis  = (optionsButton) ? View.GONE : View.VISIBLE;
		btnOptions.setVisibility(visibility);
		btnRight.setVisibility(nVis);
		btnDown.setVisibility(View.GONE);
		btnUp.setVisibility(View.GONE);
	}
}
