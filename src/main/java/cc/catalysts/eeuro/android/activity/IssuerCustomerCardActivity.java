/*
 * Shows the issuer's customer card web page, forced into landscape and titled with the issuer's
 * plural currency name. On creation it clears the app's notifications, and it loads whatever URL
 * the application supplies for the customer card.
 */
package cc.catalysts.eeuro.android.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cc.catalysts.cp.android.util.NotificationUtil;
import cc.catalysts.eeuro.android.R;

/***************
 * Activity for IssuerCustomerCard WebView.
 */
public class IssuerCustomerCardActivity extends EeuroWebviewActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.create(savedInstanceState, -1);
		NotificationUtil.clearAppNotifications(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		title.setTitleText(getApplicationContext().getString(R.string.textCustomerCard, app.getIssuer().getCurrencyPlural()));
	}

	
	
	@Override
	public String getUrl() {
		return app.getIssuerCustomerCardUrl();
	}

}
