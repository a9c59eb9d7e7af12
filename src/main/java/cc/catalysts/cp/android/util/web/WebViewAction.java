/*
 * Callback receiving a named action with its string parameters.
 */
package cc.catalysts.cp.android.util.web;

public interface WebViewAction
{
    public void doAction(String action, String... params);
}
