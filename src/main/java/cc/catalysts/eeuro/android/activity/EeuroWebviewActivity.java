/*
 * Abstract base for web-view screens in this app: it picks the layout, passes the names of web
 * action parameters to the parent through the intent, has web links opened outside the app, and
 * adds a back button to the title bar. Subclasses call create with their own layout and parameter
 * names instead of super.onCreate.
 */
package cc.catalysts.eeuro.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import cc.catalysts.cp.android.activity.CpWebviewActivity;
import cc.catalysts.cp.android.util.web.WebViewAction;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.view.TitleBar;

public abstract class EeuroWebviewActivity extends
        CpWebviewActivity<EeuroApplication> implements WebViewAction {

    protected TitleBar title;

    public EeuroWebviewActivity() {
        super(EeuroApplication.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // -1 selects the default web-view layout and no web action parameters.
        create(savedInstanceState, -1);
    }

    /**
     * The layout id and the parameter names must be in place before super.onCreate, which reads
     * them. client and the title view exist only after it returns. A contentViewId of zero or less
     * falls back to the default layout.
     */
    protected void create(Bundle savedInstanceState, int contentViewId, String... webActionParamNames) {
        super.setContentViewId(contentViewId <= 0 ? R.layout.activity_webview : contentViewId);
        getIntent().putExtra(EXTRA_WEB_ACTION_PARAMS, webActionParamNames);
        super.onCreate(savedInstanceState);

        client.setLoadWebUrlsExternal(true);
        title = (TitleBar) findViewById(R.id.eeuro_title);
        title.setLeftButton(TitleBar.BTN_BACK);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // mute menu
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Swallowing the menu key keeps the parent's options menu from opening.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
