package cc.catalysts.cp.android.gcm;

import android.content.Context;
import android.util.Log;

import cc.catalysts.cp.android.R;

import com.google.android.gcm.GCMRegistrar;

import org.apache.commons.lang.StringUtils;

public class GCMRegistrationUtil
{
    private static final String TAG = "GCM";

    /**
     * Registers the app for push notifications.
     *
     * @param applicationContext The application context (not the context of an activity).
     * @return true if the device already has a registration ID.
     * @throws IllegalStateException Thrown when the device or manifest does not support GCM.
     */
    public static boolean registerPush(Context applicationContext) throws IllegalStateException
    {
        boolean verified = false;
        String senderID = applicationContext.getString(R.string.gcm_sender_id);
        // check if push should be used (e.g. GCM)
        if (StringUtils.isBlank(senderID))
        {
            Log.i(TAG, "No GCM sender ID -> not registering for push notifications");
        }
        else
        {
            Log.i(TAG, "Registering push for account: " + senderID);

            // check if GCM is available and registered
            GCMRegistrar.checkDevice(applicationContext);
            GCMRegistrar.checkManifest(applicationContext);
            final String regId = GCMRegistrar.getRegistrationId(applicationContext);
            // An existing non-empty registration ID means no new register call; the caller gets
            // true and no onRegistered callback follows.
            if (regId != null && !"".equals(regId))
                verified = true;
            else
            {
                // register, will result in an onRegistered callback
                GCMRegistrar.register(applicationContext, senderID);
            }
        } // if not blank has sender ID

        return verified;
    }

    /**
     * Also asynchronous; completion is reported through GCMIntentService.onUnregistered.
     */
    public static void unregisterPush(Context applicationContext)
    {
        GCMRegistrar.unregister(applicationContext);
    }
}
