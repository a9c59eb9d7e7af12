/*
 * Shows one news item's page in a web view and lets the user step to the previous or next item of
 * the id array handed over by the news list. onCreate checks the index and id array from the
 * intent, then refresh loads the page or waits for it. While the screen is resumed, a registered
 * Handler gets the app's messages: MSG_DETAIL_LOADED runs refresh again, and MSG_DETAIL_LOAD_ERROR
 * shows the load-error page.
 * Moving up or down starts a new detail screen with the same array and a different index.
 */
package cc.catalysts.cp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.news.repository.impl.NewsRepository;
import cc.catalysts.cp.android.util.web.CpWebViewClient;

public abstract class NewsDetailActivity <APP extends CpApplication> extends CpWebviewActivity<APP> implements Handler.Callback {
    public static final String EXTRA_NEWS_IDS = "news_ids";
    public static final String EXTRA_NEWS_INDEX = "news_index";
    public static final String INTENT_ACTION = "NEWS_DETAIL";

    protected ProgressBar progress;
    protected long newsId;
    protected int newsIndex;
    protected long[] newsIds;

    public NewsDetailActivity(Class<APP> appClass) {
        super(appClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class inflates the detail layout, which provides
        // the web view and progress bar used below.
        setContentViewId(R.layout.activity_news_detail);
        super.onCreate(savedInstanceState);
        web.setWebViewClient(new CpWebViewClient(app, null));
        progress = (ProgressBar) findViewById(R.id.newsdetail_progress);

        Intent intent = getIntent();
        newsIndex = intent.getIntExtra(EXTRA_NEWS_INDEX, -1);
        newsIds = intent.getLongArrayExtra(EXTRA_NEWS_IDS);

        // A missing array or an index outside it finishes the screen. For example, index 2 with
        // three ids is valid, while index 3 is not.
        if(newsIndex >= 0 && newsIds != null && newsIndex < newsIds.length){
            newsId = newsIds[newsIndex];
            if(app.getNewsRepository().getNewsWithId(newsId) == null){
                finish();
            }else{
                refresh();
            }
        }else{
            finish();
        }
    }

    /**
     * With a page URL the news is marked seen and loaded. Without one, an online device shows the
     * progress bar until a later message calls refresh again, and an offline device loads the
     * no-connection page.
     */
    private void refresh(){
        String url = app.getNewsRepository().getNewsDetailPage(newsId);
        if (url != null) {
            web.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            app.getNewsRepository().setNewsSeen(newsId);
            web.loadUrl(url);
        } else {
            // Fehlerseite oder Ladeanzeige
            if(app.hasNetworkConnection()){
                web.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }else{
                web.setVisibility(View.VISIBLE);
                web.loadUrl(app.getNoConnectionFileName());
                progress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == NewsRepository.MSG_DETAIL_LOADED) {
            refresh();
            return true;
        } else if (msg.what == NewsRepository.MSG_DETAIL_LOAD_ERROR) {
            web.setVisibility(View.VISIBLE);
            web.loadUrl(app.getNewsLoadErrorFileName());
            progress.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setCallbackHandler(new Handler(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.setCallbackHandler(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.options_up_down, menu);
        // Up is shown only past the first item and down only before the last; at index 0 of three
        // ids only down appears.
        menu.findItem(R.id.menu_option_up).setVisible(newsIndex > 0);
        menu.findItem(R.id.menu_option_down).setVisible(newsIndex < newsIds.length - 1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_option_down){
            navigate(newsIndex + 1);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }else if (item.getItemId() == R.id.menu_option_up) {
            navigate(newsIndex - 1);
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }
        return super.onOptionsItemSelected(item);
    }

    protected void navigate(int index){
        // Indexes outside the array are ignored, so nothing starts at either end.
        if(index >= 0 && index < newsIds.length){
            app.startNewsDetail(index, newsIds);
        }
    }

    @Override
    protected boolean shouldDisplayNavigationOptions() {
        return false;
    }

}
