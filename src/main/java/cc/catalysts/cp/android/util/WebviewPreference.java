/*
 * A settings entry that starts an activity to show a web page when tapped. The URL, an asset flag
 * and an optional intent action come from XML attributes, and a click sends them as Intent extras
 * along with the title. Its row gets a fixed background drawable each time it is bound.
 */
package cc.catalysts.cp.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import cc.catalysts.cp.android.R;

public class WebviewPreference extends Preference
{
    private String action;
    private String url;
    private boolean isAsset;

    public WebviewPreference(Context context)
    {
        // Without attributes, url and action stay null and isAsset stays false, so a click sends
        // the default action with a null url.
        super(context);
    }

    public WebviewPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public WebviewPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        // Indices 0 to 2 are read as url, isAsset (default false) and action; recycle must follow
        // the last read.
        final TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.WebviewPreference);
        url = arr.getString(0);
        isAsset = arr.getBoolean(1, false);
        action = arr.getString(2);
        arr.recycle();
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        view.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.menu_item_bg));
    }

    @Override
    protected void onClick()
    {
        super.onClick();

        Intent intent = new Intent(action == null ? getContext().getPackageName() + ".WEBVIEW" : action);

        intent.putExtra("is_asset", isAsset);
        intent.putExtra("url", url);
        intent.putExtra("title", getTitle());

        getContext().startActivity(intent);
    }
}
