/*
 * Shows a page in a WebView. onCreate requests the progress window features, inflates either a
 * custom layout or the default one, enables JavaScript, exposes this activity's doAction to pages
 * as the object named action, and installs a web client subclass and a chrome client. The URL
 * comes from intent extras, optionally mapped to an asset URL by the application; it is loaded in
 * onStart and reloaded in onResume when it changes. Page-load messages arriving through the
 * handler set up by CpActivity invalidate the options menu, so the back and forward items follow
 * the page history. onWebViewError and shouldOverrideUrlLoading let subclasses intercept before
 * the default client behavior.
 */
package cc.catalysts.cp.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.util.web.CpWebViewClient;
import cc.catalysts.cp.android.util.web.WebViewAction;
import cc.catalysts.cp.android.util.web.WebViewActionWrapper;

public abstract class CpWebviewActivity<APP extends CpApplication> extends CpActivity<APP> implements WebViewAction {
    public static final String EXTRA_WEB_ACTION_PARAMS = "web_params";

    public static final String EXTRA_IS_ASSET = "is_asset";

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_URL = "url";

    public static final String INTENT_ACTION = "WEBVIEW";

    protected String url;

    protected WebView web;

    protected boolean ignoreSslErrors = false;

    protected boolean progressBarSupport;

    protected boolean progressBarIndeterminateSupport;

    protected CpWebViewClient client;

    private int contentViewId;

    /**
     * Drives the window progress bars from page progress and turns JavaScript alerts into native
     * dialogs.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        //progress bar & javascript popups
        private CpWebviewActivity<APP> act = CpWebviewActivity.this;

        @Override
        public void onProgressChanged(final WebView view, final int progress) {
            Log.d(LOG_TAG, "onProgressChanged(), progress = " + progress);
            try {
                if (act.progressBarSupport) {
                    // Visible while loading, hidden once progress reaches 100.
                    act.setSupportProgressBarVisibility(progress < 100);
                    // Page progress runs 0 to 100, while the window progress bar takes 0 to 10000,
                    // so 45 becomes 4500.
                    act.setSupportProgress(progress * 100);
                }
                if (act.progressBarIndeterminateSupport) {
                    // The spinner follows the same rule as the bar: shown below 100, hidden at
                    // 100.
                    act.setSupportProgressBarIndeterminateVisibility(progress >= 100 ? false : true);
                }
            } catch (NullPointerException e) {
                // Failures are only logged, for example when the window has no progress bar to
                // update.
                Log.d(LOG_TAG, "can't set progressBar of Activity: " + e.toString());
            }

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Not cancelable, so the only way out is the OK button, which confirms the JsResult;
            // the page's alert call stays blocked until then.
            new AlertDialog.Builder(CpWebviewActivity.this).setTitle(null).setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).create().show();
            // True tells the WebView that this client shows the alert, so no default dialog
            // appears.
            return true;
        }
    };

    public CpWebviewActivity(Class<APP> clazz) {
        super(clazz);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; the returned flags record
        // whether each feature was granted and gate every later progress call.
        progressBarSupport = supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        progressBarIndeterminateSupport = supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // contentViewId is 0 unless setContentViewId ran before onCreate, in which case the
        // default webview layout is used.
        setContentView(getContentViewId() > 0 ? getContentViewId() : R.layout.activity_webview);

        if (progressBarIndeterminateSupport) setSupportProgressBarIndeterminate(true);

        // Null when a custom layout lacks this id; all WebView setup is then skipped, and onStart
        // and onResume check for null before loading.
        web = (WebView) this.findViewById(R.id.activity_webview);

        if (web != null) {
            web.getSettings().setJavaScriptEnabled(true);
            // Pages can call methods of the wrapper through the JavaScript object named action;
            // the wrapper is given this activity as its WebViewAction.
            web.addJavascriptInterface(new WebViewActionWrapper(this), "action");

            String t = getIntent().getStringExtra(EXTRA_TITLE);

            if (t != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(t);
            }

            // Stored so that onResume can tell whether the intent now points somewhere else.
            url = getUrl();

            // app is already set because CpActivity.onCreate called getApp; the parameter names
            // come from the EXTRA_WEB_ACTION_PARAMS extra.
            client = new clientWrapper(app, this, getWebActionParamNames());
            client.setLoadWebUrlsExternal(false);
            web.setWebViewClient(client);
            web.setWebChromeClient(chromeClient);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (url != null && web != null) {
            // Runs on every start, so coming back from the stopped state loads the current URL
            // again.
            web.loadUrl(url);
        }
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // False leaves the decision to the web client; return true to keep the WebView from
        // loading the URL.
        return false;
    }

    /**
     * what to do on receiving a webview error
     *
     * @param errorCode   errorCode from Webview
     * @param description error description from Webview
     * @param failingUrl  url that lead to the Error
     * @return has the error been consumed? if no, it will be handled the default way.
     */
    protected boolean onWebViewError(int errorCode, String description, String failingUrl) {
        // Returning false lets the client's default error handling run after this hook.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        String u = getUrl();
        // Reloads only when the intent yields a different, non-null URL; right after onStart the
        // two are equal, so the page is not loaded twice.
        if (u != null && !u.equals(url)) {
            url = u;
            if (web != null) {
                web.loadUrl(url);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (shouldDisplayNavigationOptions()) {
            getMenuInflater().inflate(R.menu.options_prev_back, menu);
        }
        // Always true, so the menu is shown even without navigation items.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (shouldDisplayNavigationOptions()) {
            // Each item is hidden when the WebView is missing or has no history in that direction.
            menu.findItem(R.id.item_back).setVisible(web != null && web.canGoBack());
            menu.findItem(R.id.item_forward).setVisible(web == null ? false : web.canGoForward());
        }
        return true;
    }

    protected boolean shouldDisplayNavigationOptions() {
        //back/forward buttons define, whether they are shown or not
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_back) {
            goBack();
        } else if (item.getItemId() == R.id.item_forward) {
            goForward();
        }
        // The superclass still runs for every item; back and forward fall into its default case,
        // which decides the returned value.
        return super.onOptionsItemSelected(item);
    }

    protected void goBack() {
        web.goBack();
    }

    protected void goForward() {
        web.goForward();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // page load messages from the web client refresh the navigation buttons
        if (msg.what == CpWebViewClient.MSG_PAGE_LOADING || msg.what == CpWebViewClient.MSG_PAGE_LOADED) {
            // Invalidating the menu makes onPrepareOptionsMenu recompute the back and forward
            // visibility.
            updateNavigationButtons();
            return true;
        }
        return super.handleMessage(msg);
    }

    protected void updateNavigationButtons() {
        // supportInvalidateOptionsMenu leads to onPrepareOptionsMenu being called again.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void doAction(String action, String... params) {
    }

    /**
     * gets the url, either from intent extra or given assetUrl EXTRA_URL (set is_asset to true in intent extras) via APP
     */
    protected String getUrl() {
        String s = getIntent().getStringExtra(EXTRA_URL);
        // With is_asset set, the EXTRA_URL value is passed to the application, which maps it to an
        // asset URL.
        if (getIntent().getBooleanExtra(EXTRA_IS_ASSET, false)) {
            s = app.getAssetUrl(s);
        }
        return s;
    }

    public String[] getWebActionParamNames() {
        // Null when the intent has no such extra.
        return getIntent().getStringArrayExtra(EXTRA_WEB_ACTION_PARAMS);
    }

    public int getContentViewId() {
        return contentViewId;
    }

    protected boolean showNavigationButtons() {
        return true;
    }

    public void setContentViewId(int contentViewId) {
        this.contentViewId = contentViewId;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * forwards web client callbacks to the activity's hooks
     */
    class clientWrapper extends CpWebViewClient {

        /**
         * Forwards web client callbacks to the activity's hooks so subclasses override activity
         * methods instead of the client.
         */
        public clientWrapper(CpApplication app, WebViewAction webAction, String... webActionParams) {
            super(app, webAction, webActionParams);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The default handling runs only when the activity's hook did not consume the error.
            if (!CpWebviewActivity.this.onWebViewError(errorCode, description, failingUrl)) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //outer shouldOverride method has priority
            return !CpWebviewActivity.this.shouldOverrideUrlLoading(view, url)
                    ? super.shouldOverrideUrlLoading(view, url) : true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
