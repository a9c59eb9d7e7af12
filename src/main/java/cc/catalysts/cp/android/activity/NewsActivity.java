/*
 * Shows the cached news as a list that can be searched, refreshed and opened into a detail screen.
 * The base list activity builds the list during super.onCreate by calling getDefaultValues and
 * getAdapter, which copy the news cache into values and the shared NewsAdapter. The app reports
 * progress by posting messages to the Handler that onResume registers, and handleMessage turns
 * them into header, list and toast updates. An id passed in the start intent either opens at once
 * or waits in newsToDisplay until a later list reload.
 */
package cc.catalysts.cp.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.gcm.GCMReceiver;
import cc.catalysts.cp.android.news.NewsAdapter;
import cc.catalysts.cp.android.news.NewsCache;
import cc.catalysts.cp.android.news.repository.impl.CachedNewsDto;
import cc.catalysts.cp.android.news.repository.impl.NewsRepository;
import cc.catalysts.cp.android.util.DtoListAdapter;
import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.util.NotificationUtil;
import cc.catalysts.cp.android.view.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class NewsActivity<APP extends CpApplication> extends SearchableListActivity<APP, CachedNewsDto> implements
    Handler.Callback, PullToRefreshListView.OnRefreshListener {
    public static final String EXTRA_ENABLE_PULL_TO_REFRESH = "enable_pull_to_refresh";
    public static final String EXTRA_ENABLE_MARK_ALL_READ = "enable_mark_all_read";
    public static final String INTENT_ACTION = "NEWS_ACTIVITY";
    public static final String EXTRA_NEWS_ID = "news_id";
    protected static final int DIALOG_NEWS_SETTINGS = 92;

    /**
     * News cache taken from the app; it is replaced when a reload succeeds.
     */
    private NewsCache news;

    private ListView list;
    private SimpleDateFormat format;
    private View noElements;
    private String refreshingText;
    private String noConnectionText;

    protected NewsAdapter newsAdapter;

    /**
     * Id of a news item asked for by the start intent that was not in the repository yet; -1 means
     * none is waiting.
     */
    private long newsToDisplay = -1;

    public NewsActivity(Class<APP> appClass) {
        super(appClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        news = getApp().getNews();
        // Must come before super.onCreate, because the base class reads this id there to pick the
        // layout it inflates.
        setContentViewId(R.layout.activity_news);
        super.onCreate(savedInstanceState);
        refreshingText = getString(R.string.ptr_refreshing);
        noConnectionText = getString(R.string.newsloading_no_connection);
        list = getListView();
        // Header setup only applies when the layout gives a pull-to-refresh list; a plain ListView
        // skips it, and every later header call makes the same check.
        if(list instanceof PullToRefreshListView){
            PullToRefreshListView ptrList = (PullToRefreshListView) list;
            if(!isPullToRefreshEnabled()){
                ptrList.setPullToRefreshEnabled(false);
            }else{
                ptrList.setLastUpdatedDateFormat(getDateFormat());
                ptrList.setOnRefreshListener(this);
                // With no recorded update the header's last-updated time is left unset.
                if(news.getLastUpdate() != null){
                    ptrList.setLastUpdated(news.getLastUpdate().getTime());
                }
                ptrList.setShowLastUpdatedText(true);
                ptrList.setTextRefreshing(refreshingText);
            }
        }
        noElements = findViewById(R.id.news_no_elements);
        // Here values has already been filled by super.onCreate through getAdapter, so the
        // empty-list view matches the first contents.
        noElements.setVisibility(values.size() > 0 ? View.GONE : View.VISIBLE);

        // A saved state means the activity is being recreated, so the load request and the
        // intent's news id are not acted on a second time.
        if(savedInstanceState == null){
            refreshNews();
            checkExtras();
        }

        // Clears the news push notification once the news list is open.
        NotificationUtil.clearAppNotifications(this, GCMReceiver.NOTIFICATION_ID);
    }

    private boolean isPullToRefreshEnabled(){
        // Both flags default to true when the intent does not carry them.
        return getIntent().getBooleanExtra(EXTRA_ENABLE_PULL_TO_REFRESH, true);
    }

    private boolean isMarkAllNewsReadEnabled(){
        return getIntent().getBooleanExtra(EXTRA_ENABLE_MARK_ALL_READ, true);
    }

    /**
     * A negative id is ignored. An id already in the repository opens right away; otherwise it is
     * stored and opened when the list reload arrives in handleMessage.
     */
    private void checkExtras(){
        if(getIntent().hasExtra(EXTRA_NEWS_ID)){
            long id = getIntent().getLongExtra(EXTRA_NEWS_ID, -1);
            if(id >= 0){
                CachedNewsDto n = app.getNewsRepository().getNewsWithId(id);
                if(n != null){
                    startNewsDetail(id);
                }else{
                    newsToDisplay = id;
                }
            }
        }
    }

    /**
     * Built once and reused for the header's last-updated text.
     */
    private SimpleDateFormat getDateFormat(){
        if(format == null){
            format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        }
        return format;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.activity_news, menu);
        // The refresh menu item appears only when pull-to-refresh is off, so only one of the two
        // ways to refresh is shown.
        menu.findItem(R.id.news_action_refresh).setVisible(!isPullToRefreshEnabled());
        menu.findItem(R.id.news_action_settings).setVisible(isMarkAllNewsReadEnabled());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Routes the app's messages to handleMessage while this screen is in front; onPause
        // removes it, so nothing arrives while paused.
        app.setCallbackHandler(new Handler(this));
        // Messages sent while paused were not received, so the header is brought in line with the
        // repository's current loading state.
        refreshHeader();
        // Redraws the visible rows with current data after returning to the screen.
        list.invalidateViews();
    }

    @Override
    protected void onPause() {
        app.setCallbackHandler(null);
        super.onPause();
    }

    private void refreshHeader(){
        if(app.getNewsRepository().isNewsListLoading()){
            refreshingStarted();
        }else{
            refreshingComplete(false);
        }
    }

    /**
     * Rebuilds values from the news cache rather than using any list passed in. It runs first from
     * getAdapter inside super.onCreate, before noElements is looked up, hence the null check. The
     * adapter is created once and then only given the new list, and the news are sorted after each
     * rebuild.
     */
    private void refreshList(){
        values = getDefaultValues();
        if(noElements != null){
            noElements.setVisibility(values.size() > 0 ? View.GONE : View.VISIBLE);
        }
        if(newsAdapter == null){
            newsAdapter = new NewsAdapter(this.getApplicationContext(), app.getNewsRepository(), values);
        }else{
            newsAdapter.setList(values);
        }
        newsAdapter.sortNews();
    }


    protected void refreshNews() {
        Log.d("news", "refresh news");
        // The returned flag decides whether the header shows the loading text or the no-connection
        // text.
        boolean connection = app.loadNewsListAsync();
        if(list instanceof PullToRefreshListView) {
            PullToRefreshListView ptrList = (PullToRefreshListView) list;
            // With no connection the header is put into its refreshing state but without a spinner
            // and without locking scrolling, so it just shows the no-connection text.
            if(!connection){
                ptrList.setRefreshing();
                ptrList.setSpinnerVisible(false);
                ptrList.setLockScrollWhileRefreshing(false);
                ptrList.setTextRefreshing(noConnectionText);
            }else{
                ptrList.setLockScrollWhileRefreshing(true);
                // The loading text is set again because an earlier failed attempt may have left
                // the no-connection text in the header.
                ptrList.setTextRefreshing(refreshingText);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CpApplication.MSG_NEWS_COUNT_CHANGED){
            refreshNews();
            return false;
        }
        if (msg.what == CpApplication.MSG_NEWSLIST_LOADED){
            // Takes the reloaded cache, closes the header as successful, rebuilds the list, and
            // then opens any news id that was waiting from the start intent.
            news = app.getNews();
            refreshingComplete(true);
            refreshList();
            if(newsToDisplay >= 0){
                startNewsDetail(newsToDisplay);
                newsToDisplay = -1;
            }
            return true;
        }
        if (msg.what == CpApplication.MSG_NEWSLIST_NOT_LOADED) {
            refreshingComplete(false);
            return true;
        }
        if (msg.what == CpApplication.MSG_NEWSLIST_LOAD_ERROR) {
            MiscUtils.toast(getApplicationContext(), R.string.news_not_loaded);
            // The waiting id is dropped so it does not open after some later reload.
            if(newsToDisplay >= 0){
                newsToDisplay = -1;
            }
            refreshingComplete(false);
            return true;
        }
        if(msg.what == CpApplication.MSG_NEWSLIST_LOAD_STARTED){
            refreshingStarted();
            return true;
        }
        if(msg.what == NewsRepository.MSG_IMAGE_LOADED){
            // Only rows on screen are searched for the news whose id is in arg1. ListView children
            // are indexed from the first visible position, so with rows 10 to 15 showing, a match
            // at 12 is child 2.
            int start = list.getFirstVisiblePosition();
            int end = list.getLastVisiblePosition();
            for(int i=start; i<=end; i++){
                CachedNewsDto n = (CachedNewsDto) list.getItemAtPosition(i);
                if(n != null && n.getNews() != null){
                    if(msg.arg1 == n.getNews().getId()){
                        View view = list.getChildAt(i - start);
                        newsAdapter.refreshNewsIcon(view, n);
                        Log.d(getClass().getSimpleName(), "refreshing view: " + view);
                        break;
                    }
                }
            }
            return false;
        }
        if(msg.what == NewsRepository.MSG_SET_ALL_NEWS_READ_ERROR){
            MiscUtils.toast(getApplicationContext(), R.string.news_set_all_read_error);
            return true;
        }
        if(msg.what == NewsRepository.MSG_SET_ALL_NEWS_READ_SUCCESS){
            refreshList();
            return true;
        }
        return false;
    }

    /**
     * Closes the header's refreshing state; success is passed through to the list.
     */
    private void refreshingComplete(boolean success){
        if(list instanceof PullToRefreshListView) {
            PullToRefreshListView ptrList = (PullToRefreshListView) list;
            ptrList.onRefreshComplete(success);
        }
    }

    private void refreshingStarted(){
        if(list instanceof PullToRefreshListView) {
            PullToRefreshListView ptrList = (PullToRefreshListView) list;
            ptrList.setRefreshing();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (item.getItemId() == R.id.news_action_settings) {
            showDialog(DIALOG_NEWS_SETTINGS);
        } else if (item.getItemId() == R.id.news_action_refresh) {
            refreshNews();
        } else{
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows carry their news id as a Long tag; rows with any other tag do nothing.
        if(v.getTag() instanceof Long){
            startNewsDetail((Long)v.getTag());
        }
    }

    /**
     * Sends the detail screen the ids of the whole adapter list and the position of the chosen
     * one, which lets it move up and down. For ids [5, 8, 3] and newsId 8 it passes index 1 and
     * [5, 8, 3]; an id not in the list gives index -1.
     */
    private void startNewsDetail(long newsId){
        List<CachedNewsDto> newsList = newsAdapter.getList();
        long[] newsIds = new long[newsList.size()];
        int index = 0;
        int newsIndex = -1;
        for(CachedNewsDto dto: newsList){
            long id = dto.getNews().getId();
            if(newsId == id){
                newsIndex = index;
            }
            newsIds[index++] = id;
        }
        app.startNewsDetail(newsIndex, newsIds);
    }

    @Override
    public void onRefresh() {
        refreshNews();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog d;

        if (id == DIALOG_NEWS_SETTINGS) {
            CharSequence[] items = getResources().getStringArray(R.array.preferencesNewsSettingsItems);
            // The second entry's label is swapped for enable or disable notifications according to
            // the current setting.
            if(items.length > 1){
                items[1] = getResources().getString((app.getPreferences().isNewsNotifactionsActive() ? R.string.news_disable_notifications : R.string.news_enable_notifications));
            }
            d = new AlertDialog.Builder(this).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        // mark all read
                        app.getNewsRepository().setAllNewsSeen();
                    } else if (item == 1) {
                        // toggle notifications
                        app.getPreferences().toggleNewsNotifactionsActive();
                        // Removing the dialog makes the next showDialog build it again, so the
                        // swapped label follows the toggled setting.
                        removeDialog(DIALOG_NEWS_SETTINGS);
                    }
                }
            }).create();
        } else {
            d = super.onCreateDialog(id, args);
        }

        return d;
    }

    @Override
    protected List<CachedNewsDto> getDefaultValues() {
        // Copies the cache's values into a new list, so sorting and filtering do not touch the
        // cache's own collection.
        return new ArrayList<CachedNewsDto>(app.getNews().getNews().values());
    }

    @Override
    protected boolean hasSearchbarDefaultValue() {
        // The search bar stays hidden unless the start intent asks for it.
        return false;
    }

    @Override
    protected long getId(CachedNewsDto val) {
        return val.getNews().getId();
    }

    @Override
    protected CachedNewsDto getValue(Long id) {
        return app.getNewsRepository().getNewsWithId(id);
    }

    @Override
    protected DtoListAdapter<CachedNewsDto> getAdapter(List<CachedNewsDto> values) {
        // The argument is not used: the list is rebuilt from the news cache and the one shared
        // adapter is returned.
        refreshList();
        return newsAdapter;
    }

}
