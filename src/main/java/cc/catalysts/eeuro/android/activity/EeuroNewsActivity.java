/*
 * Shows the news list for one issuer, with a title bar holding a back button and a settings button
 * that opens the news settings dialog. An issuer id in the starting intent is applied before the
 * parent sets up, and a concrete news id switches loading to a full app load. The list adapter is
 * the app's own news adapter, created once.
 */
package cc.catalysts.eeuro.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import cc.catalysts.cp.android.activity.NewsActivity;
import cc.catalysts.cp.android.news.repository.impl.CachedNewsDto;
import cc.catalysts.cp.android.util.DtoListAdapter;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.news.EeuroNewsAdapter;
import cc.catalysts.eeuro.android.view.TitleBar;

import java.util.List;

public class EeuroNewsActivity extends NewsActivity<EeuroApplication>
        implements View.OnClickListener {

    /**
     * Intent extra holding the issuer whose news is shown; only values greater than zero are
     * applied.
     */
    public static final String EXTRA_ISSUER_ID = "issuer_id";

    public EeuroNewsActivity() {
        super(EeuroApplication.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set issuer id of news from the started intent
        if (getIntent().hasExtra(EXTRA_ISSUER_ID)) {
            // Set before super.onCreate so the parent's setup already uses this issuer.
            long id = getIntent().getLongExtra(EXTRA_ISSUER_ID, 0);
            if (id > 0) {
                getApp().setIssuerId(id);
            }
        }

        super.onCreate(savedInstanceState);
        final TitleBar title = (TitleBar) findViewById(R.id.news_title);
        title.setTitleText(R.string.textNews);
        title.setLeftButton(TitleBar.BTN_BACK);
        title.setButtonListener(this);
        // The options button is replaced right away by the custom settings icon in addRightButton.
        title.setRightButton(TitleBar.BTN_OPTIONS);
        addRightButton(title, R.drawable.settings_news);
    }

    /**
     * Start loading. If we have a concrete news id, start app loading, otherwise
     * load news.
     */
    @Override
    protected void startLoading() {

        // concrete news id given
        if (getIntent().hasExtra("news_id")) {
            // With a specific news item requested, the whole app data is loaded instead of just
            // the news list.
            app.startLoading(this, true);

        } else { // load news
            super.startLoading();
        }
    }


    private void addRightButton(TitleBar title, int resId) {
        title.setRightButton(TitleBar.BTN_CUSTOM);
        title.getRightButton().setImageResource(resId);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_btn_right:
                showDialog(DIALOG_NEWS_SETTINGS);
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected DtoListAdapter<CachedNewsDto> getAdapter(
            List<CachedNewsDto> values) {
        // The adapter is built only on the first call and reused afterwards; the parent's
        // getAdapter is then handed null rather than the values list.
        if (newsAdapter == null) {
            newsAdapter = new EeuroNewsAdapter(getApplicationContext(), getApp()
                    .getNewsRepository(), getDefaultValues());
        }
        return super.getAdapter(null);
    }
}
