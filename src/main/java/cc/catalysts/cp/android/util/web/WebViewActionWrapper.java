/*
 * Exposes a WebViewAction to JavaScript through doAction overloads taking zero to four string
 * parameters. Each overload packs its arguments into an array and forwards them to the held
 * action. The action can be replaced at any time with setAction, and while it is null, calls are
 * ignored.
 */
package cc.catalysts.cp.android.util.web;

import android.webkit.JavascriptInterface;

public class WebViewActionWrapper
{
    private WebViewAction action;

    public WebViewActionWrapper(WebViewAction action)
    {
        this.action = action;
    }

    public WebViewAction getAction()
    {
        return action;
    }

    public void setAction(WebViewAction action)
    {
        this.action = action;
    }

    /**
     * Common path for the overloads; parameters keep their argument order, and null arguments pass
     * on as null elements.
     */
    @JavascriptInterface
    private void doAction(String action, String... params)
    {
        if(this.action != null)
            this.action.doAction(action, params);
    }

    @JavascriptInterface
    public void doAction(String action)
    {
        doAction(action, new String[0]);
    }

    @JavascriptInterface
    public void doAction(String action, String param)
    {
        doAction(action, new String[] {param});
    }

    @JavascriptInterface
    public void doAction(String action, String param1, String param2)
    {
        doAction(action, new String[] {param1, param2});
    }

    @JavascriptInterface
    public void doAction(String action, String param1, String param2, String param3)
    {
        doAction(action, new String[] {param1, param2, param3});
    }

    @JavascriptInterface
    public void doAction(String action, String param1, String param2, String param3, String param4)
    {
        doAction(action, new String[] {param1, param2, param3, param4});
    }
}
