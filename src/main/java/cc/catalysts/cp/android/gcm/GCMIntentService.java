/*
 * Receives GCM lifecycle callbacks and hands each to the CpApplication. A new registration ID
 * leads to push registration with the app server, at once or after the application data finishes
 * loading. Incoming messages and error IDs go to the application's GCM handlers, and unregistering
 * clears the registered flag in the preferences. All callbacks share one application reference,
 * which getApp fills on first use.
 */
package cc.catalysts.cp.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cc.catalysts.cp.android.CpApplication;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Intent service handling GCM push notifications.
 */
public class GCMIntentService extends GCMBaseIntentService
{
    public final static String TOKEN = "token";

    public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
    public final static String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
    public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
    public final static String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
    public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private CpApplication app = null;

    /**
     * Casts and caches the Application on first call, so later callbacks reuse the same reference.
     */
    private CpApplication getApp()
    {
        if (app == null)
            app = (CpApplication) getApplication();
        return app;
    }

    /**
     * The direct uses of the app field below depend on getApp() in the if condition having filled
     * it first.
     */
    @Override
    protected void onRegistered(final Context context, String registrationId)
    {
        Log.d(getClass().getSimpleName(), "onRegistered(" + registrationId + ") -> sending registration ID to app server");
        // If the application data is not loaded yet, registration with the app server waits for
        // MSG_LOADING_COMPLETED on the main looper, which outlives this service's worker thread;
        // other messages are left unhandled so the handler returns false.
        if (getApp().isLoaded())
            app.registerPush();
        else
            app.loadAsync(new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    boolean handled = false;
                    // Any message other than MSG_LOADING_COMPLETED returns false without
                    // registering.
                    if (msg.what == CpApplication.MSG_LOADING_COMPLETED)
                    {
                        app.registerPush();
                        handled = true;
                    }
                    return handled;
                }
            }), true);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Log.d(getClass().getSimpleName(), "onMessage(" + intent + ")");
        handleMessage(context, intent);
    }

    /**
     * A private helper, not the Handler.Callback method of the same name above; it only forwards
     * the intent to the application.
     */
    private void handleMessage(Context context, Intent intent)
    {
        getApp().handleGcmMessage(intent);
    }

    @Override
    protected void onError(Context context, String errorId)
    {
        Log.d(getClass().getSimpleName(), "onError(" + errorId + ")");
        getApp().handleGcmError(errorId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        Log.d(getClass().getSimpleName(), "onUnregistered(" + registrationId + ")");
        // Only the preference flag changes here; no message goes to the application.
        getApp().getPreferences().setIsGcmRegistered(false);
    }
}
