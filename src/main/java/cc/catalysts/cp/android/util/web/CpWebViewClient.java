/*
 * Routes WebView navigation for the app. Asset links with an action query parameter become
 * WebViewAction calls, using named query parameters as arguments. Data links and, by default, http
 * links load in place, and every other link goes to app.browseUrl. Page start and finish are
 * reported through app.sendCallback. Asset URLs carrying a query string are served from the
 * AssetManager, and connection failures can be redirected to a configured fallback page.
 */
package cc.catalysts.cp.android.util.web;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.util.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class CpWebViewClient extends WebViewClient
{
    private static final String URL_ENCODING = "utf-8";

    public static final int MSG_PAGE_LOADED = 6541985;
    public static final int MSG_PAGE_LOADING = 6541986;

    private boolean loadWebUrlsExternal = false;

    private CpApplication app;
    private AssetManager am;
    private WebViewAction action;
    /**
     * Names of the query parameters passed to the action, in this order. A null array becomes an
     * empty one, and a null name leaves a null in its slot.
     */
    private String[] paramNames;

    private String noConnectionFileName;

    public CpWebViewClient(CpApplication app, WebViewAction action, String... paramNames)
    {
        this.app = app;
        am = app.getAssets();
        this.action = action;
        this.paramNames = paramNames == null ? new String[0] : paramNames;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.d(getClass().getSimpleName(), "loading url: " + url);

        // An asset URL without a non-empty action parameter, or with no action set, falls through
        // to browseUrl at the end.
        if(CpApplication.isAssetUrl(url))
        {
            Uri uri = Uri.parse(url);

            try
            {
                String actionStr = uri.getQueryParameter("action");
                if (actionStr != null && actionStr.length()>0 && action != null)
                {
                    // Slots match paramNames: with names {"id","q"} and ?action=open&id=5&q=x,
                    // doAction receives "open" and {"5","x"}.
                    String[] params = new String[paramNames.length];
                    for (int i = 0; i < params.length; i++)
                    {
                        String paramName = paramNames[i];
                        if (paramName == null)
                            continue;
                        params[i] = uri.getQueryParameter(paramName);
                        try
                        {
                            // If decoding throws, the failure is only logged and the slot keeps
                            // the value read from the Uri.
                            params[i] = URLDecoder.decode(params[i], URL_ENCODING);
                        } catch (Exception e)
                        {
                            Log.d(getClass().getSimpleName(), "URL decoding not possible: " + e.toString());
                        }
                    }
                    action.doAction(actionStr, params);
                    return true;
                }
            }
            catch(UnsupportedOperationException e)
            {
                // getQueryParameter throws this for non-hierarchical URIs; returning false lets
                // the WebView load the URL itself.
                return false;
            }
        }
        else if(MiscUtils.isDataUrl(url))
        {
            return false;
        }
        else if(MiscUtils.isHttpUrl(url) && !isLoadWebUrlsExternal())
        {
            // Web links stay in the WebView unless external loading was switched on, in which case
            // they reach browseUrl.
            return false;
        }

        // Any URL not returned above is opened outside this WebView with a chooser title, and the
        // WebView skips it.
        app.browseUrl(url, R.string.browser_chooser_title);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        app.sendCallback(MSG_PAGE_LOADED);

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        app.sendCallback(MSG_PAGE_LOADING);

        super.onPageStarted(view, url, favicon);
    }

    /**
     * Serves asset URLs that carry a query string directly from the assets, without the query part.
     */
    @SuppressLint("NewApi")
	@Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        WebResourceResponse response = null;

        // This applies only from Honeycomb on and only to asset URLs with a query; every other
        // request returns null and loads normally.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB  && url.indexOf("file:///android_asset") == 0 && url.contains("?"))
        {
            String file = url.substring(22, url.length());
            file = file.substring(0, file.indexOf('?'));

            try
            {
                InputStream is = am.open(file);
                // The MIME type is always text/html; if opening fails, the IOException is
                // swallowed and null means normal loading.
                response = new WebResourceResponse("text/html", "UTF-8", is);
            }
            catch (IOException e)
            {
            }
        }

        return response;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        Log.d(getClass().getSimpleName(), "onReceivedError(): errorCode = " + errorCode);

        // Only connect and host-lookup errors with a fallback name set are redirected, and the
        // name is passed to loadUrl as a URL.
        if(isConnectionError(errorCode) && getNoConnectionFileName() != null)
        {
            view.loadUrl(getNoConnectionFileName());
        }
        else
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    public boolean isLoadWebUrlsExternal()
    {
        return loadWebUrlsExternal;
    }

    public void setLoadWebUrlsExternal(boolean loadWebUrlsExternal)
    {
        this.loadWebUrlsExternal = loadWebUrlsExternal;
    }

    public String getNoConnectionFileName()
    {
        return noConnectionFileName;
    }

    public void setNoConnectionFileName(String noConnectionFileName)
    {
        this.noConnectionFileName = noConnectionFileName;
    }

    public static boolean isConnectionError(int errorCode)
    {
        return errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP;
    }
}
