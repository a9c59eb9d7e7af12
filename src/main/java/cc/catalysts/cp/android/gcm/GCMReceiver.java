package cc.catalysts.cp.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * {@link BroadcastReceiver} that receives GCM messages and delivers them to
 * the {@link GCMIntentService}.
 */
public class GCMReceiver extends BroadcastReceiver
{
    /**
     * Public ID shared with code that posts the push notification.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = GCMReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Explicitly specify that GCMIntentService will handle the intent.
        intent.setClassName(context, GCMIntentService.class.getCanonicalName());
        // Start the service.
        ComponentName comp = context.startService(intent);
        Log.v(TAG, "onReceive: " + intent.getAction() + ", service = " + comp);
        // RESULT_OK reports success to the broadcast sender when the service started;
        // RESULT_CANCELED when startService returned null.
        setResult(comp == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null, null);
    }
}
