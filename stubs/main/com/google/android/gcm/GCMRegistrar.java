/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library (the push service
 * is not available here): registering stores a generated registration id and sends the app the
 * registration intent (com.google.android.c2dm.intent.REGISTRATION, extra registration_id), which
 * the app's GCM receiver hands to its GCMIntentService, so onRegistered runs; without a Google
 * account on the device the intent carries the error ACCOUNT_MISSING instead. Unregistering
 * clears the id and sends the intent with the extra unregistered.
 */
package com.google.android.gcm;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The stand-in's push service is always there. */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException unless the manifest declares the app's C2D_MESSAGE permission
     * and a receiver for the registration intent in the app's category.
     */
    public static void checkManifest(Context context) {
        String pkg = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPermissionInfo(pkg + ".permission.C2D_MESSAGE", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + pkg + ".permission.C2D_MESSAGE");
        }
        Intent intent = new Intent(INTENT_REGISTRATION).setPackage(pkg).addCategory(pkg);
        if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + INTENT_REGISTRATION);
        }
    }

    /** The stored registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Registration needs a Google account on the device; without one the app gets the error ACCOUNT_MISSING. */
    public static void register(Context context, String... senderIds) {
        if (AccountManager.get(context).getAccountsByType("com.google").length == 0) {
            send(context, new Intent(INTENT_REGISTRATION).putExtra(EXTRA_ERROR, "ACCOUNT_MISSING"));
            return;
        }
        String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        send(context, new Intent(INTENT_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove(PROPERTY_REG_ID).commit();
        send(context, new Intent(INTENT_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
    }

    private static void send(Context context, Intent intent) {
        String pkg = context.getPackageName();
        context.sendOrderedBroadcast(intent.setPackage(pkg).addCategory(pkg), null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
