/*
 * A search field made by inflating the search_box layout into this frame: an EditText plus a close
 * view that clears it. While there is text, the close view shows and the field gets right padding
 * to make room for it. Any editor action drops focus and hides the soft keyboard. In the layout
 * editor the layout is only inflated, and no listeners are wired.
 */
package cc.catalysts.cp.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.util.MiscUtils;

public class SearchBox extends FrameLayout implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener
{
	EditText searchBox;
	View close;
	
	public SearchBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public SearchBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public SearchBox(Context context)
    {
        super(context);
        init(null);
    }
    
    /**
     * Being final, this cannot be overridden, so every constructor runs it; a null attrs, as from
     * the one-argument constructor, skips the hint.
     */
    public final void init(AttributeSet attrs)
    {
		LayoutInflater inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inf.inflate(R.layout.search_box, this);
		
		if(!isInEditMode())
		{
			searchBox = (EditText)findViewById(R.id.search_box_edit);
			searchBox.addTextChangedListener(this);
			searchBox.setOnEditorActionListener(this);
			
			close = findViewById(R.id.search_box_close);
			
			findViewById(R.id.search_box_close).setOnClickListener(this);

            if(attrs != null)
            {
                final TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.SearchBox);

                // Index 0 of the SearchBox styleable is the hint, and an absent attribute yields a
                // null hint.
                searchBox.setHint(arr.getString(0));

                arr.recycle();
            }
		}
    }

	@Override
	public void onClick(View v)
	{
		// Clearing the text fires onTextChanged, which hides the close view again.
		searchBox.setText("");
	}

	public EditText getTextBox()
    {
		return searchBox;
	}

	@Override
	public void afterTextChanged(Editable s)
    {	
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
    {
		boolean hasNoText = s.length() == 0;

		int padd = MiscUtils.DpToPx(getContext(), 44);
		
		// Left padding is always 44dp, and right padding is 44dp only when there is text; for
		// example, empty text gives (44dp, 0, 0, 0) and a hidden close view.
		searchBox.setPadding(padd, 0, hasNoText ? 0 : padd, 0);
		close.setVisibility(hasNoText ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
		boolean handled = false;
		
		// Only actions from the inner EditText are handled and consumed; any other view gets
		// false.
		if(v.equals(searchBox))
		{
			searchBox.clearFocus();
			
			InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			handled = true;
		}
		
		return handled;
	}
}
