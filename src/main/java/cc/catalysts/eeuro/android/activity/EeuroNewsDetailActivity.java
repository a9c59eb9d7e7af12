/*
 * Shows one news item with a title bar holding a back button and up/down buttons that step to the
 * previous or next item. Each step plays a slide animation that matches its direction. The menu
 * key is swallowed.
 */
package cc.catalysts.eeuro.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cc.catalysts.cp.android.activity.NewsDetailActivity;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.view.TitleBar;

public class EeuroNewsDetailActivity extends
        NewsDetailActivity<EeuroApplication> implements View.OnClickListener {

    public EeuroNewsDetailActivity() {
        super(EeuroApplication.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitleBar title = (TitleBar) findViewById(R.id.eeuro_title);
        title.setTitleText(R.string.textNews);
        title.setButtonListener(this);
        title.setRightButton(TitleBar.BTN_UP_DOWN);
        title.setBackButton(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Up moves to the previous index and slides down; down moves to the next index and
            // slides up. overridePendingTransition affects the transition just started, so it
            // follows navigate.
            case R.id.titleBtnUp:
                navigate(newsIndex - 1);
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                break;

            case R.id.titleBtnDown:
                navigate(newsIndex + 1);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                break;
            default:break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
