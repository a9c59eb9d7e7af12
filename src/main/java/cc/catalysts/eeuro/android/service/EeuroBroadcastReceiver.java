package cc.catalysts.eeuro.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.catalysts.cp.android.service.ConnectivityService;
import cc.catalysts.eeuro.android.EeuroApplication;

/**
 * After the phone's restart, registers the proximity alerts again; when a network connection is there
 * again, renews the push registration and sends the waiting vouchers.
 */
public class EeuroBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		EeuroApplication app = (EeuroApplication) context.getApplicationContext();
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			app.startService(new Intent(app, GeofencingService.class).putExtra(GeofencingService.ACTION_RESTART_SERVICE, true));
		} else if (app.hasNetworkConnection()) {
			Intent i = new Intent(app.getFullIntentAction("CONNECTIVITY_SERVICE")).setPackage(app.getPackageName());
			i.putExtra(ConnectivityService.EXTRA_FROM_BACKGROUND, true);
			i.putExtra(EeuroConnectivityService.EXTRA_NETWORK_TURNED_ON, true);
			i.putExtra("action", EeuroConnectivityService.ACTION_SEND_VOUCHERS);
			app.startService(i);
		}
	}
}
