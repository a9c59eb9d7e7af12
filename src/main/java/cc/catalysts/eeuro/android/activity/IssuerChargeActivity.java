/*
 * Shows the issuer charge web page and turns its "charge" action into an asynchronous charge
 * request. A non-empty code from the page is kept in chargingCode and handed to the application
 * loader, whose handler callback maps each negative result to an error dialog and any other result
 * to a success dialog that carries an intent for the main activity. A "toLogin" action opens the
 * login screen instead.
 */
package cc.catalysts.eeuro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.util.NotificationUtil;
import cc.catalysts.cp.android.util.web.WebViewAction;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;

import org.apache.commons.lang.StringUtils;

/***************
 * Activity for IssuerChargeCode WebView.
 */
public class IssuerChargeActivity extends EeuroWebviewActivity implements WebViewAction {

	/** field to pass charging code */
	private String chargingCode;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.create(savedInstanceState, -1, "code");
		NotificationUtil.clearAppNotifications(this);
		// The title is formatted with the issuer's plural currency name, so app.getIssuer() must
		// already return an issuer when this activity is created.
		title.setTitleText(getApplicationContext().getString(R.string.textAdvantageCharge, app.getIssuer().getCurrencyPlural()));
	}

	@Override
	public String getUrl() {
		return app.getIssuerChargeUrl();
	}

	@Override
	public void doAction(final String action, final String... params) {
		// action must not be null, and any action other than "charge" or "toLogin" is ignored.
		if (action.equals("charge")) {
			// A charge action with no params does nothing, not even a toast.
			if (params.length > 0) {
				// The code is stored before it is checked, so the field holds the latest value
				// even when it is empty.
				chargingCode = params[0];

				if (StringUtils.isEmpty(chargingCode)) {
					// no charging code entered
					MiscUtils.toast(getApplicationContext(), getString(R.string.enter_alpha_numeric_number));
				} else {
					doSubmit();
				}
			}

		} else if (action.equals("toLogin")) {
			app.startLogin(this, 0);
		}

	}
	
	
	/**
	 * method to load issuer charge via code
	 */
	private void doSubmit() {
		
		// The handler reports each charge failure with a negative code; any other value counts as
		// success, with the new account total in msg.what and the amount charged in arg1.
		app.loadAsyncIssuerCharge(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(final Message msg) {
				boolean handled = false;
				if (msg.what == -1) {
					handled = showMsgDialog(getString(R.string.invalid_issuer_charge_text));
					
				} else if (msg.what == -2) {
					handled = showMsgDialog(getString(R.string.unauthenticated_consumer_charge_text));
					
				} else if (msg.what == -3) {
					handled = showMsgDialog(getString(R.string.valid_charge_code_text));
					
				} else if (msg.what == -4) {
					handled = showMsgDialog(getString(R.string.unable_charge_text));
					
				} else if (msg.what == -5) {
					handled = showMsgDialog(getString(R.string.charge_code_already_used_text));
					
				} else if (msg.what == -6) {
					handled = showMsgDialog(getString(R.string.charging_connection_failed_text));
					
				} else {
					// The currency names for the success text come from the repository's issuer,
					// not from app.getIssuer().
					String currencyPlural = RepositoryFactory.getIssuerRepository().getIssuer().getCurrencyPlural();
					String currencySingular = RepositoryFactory.getIssuerRepository().getIssuer().getCurrencySingular();
					// The format arguments are arg1, plural, singular, then what; for arg1 = 5 and
					// what = 20 the text gets 5 in the first slot and 20 in the last.
					handled = showMsgDialog(getString(R.string.successfully_charge_text, msg.arg1, currencyPlural, currencySingular, msg.what), getBackToPreviousIntent());
				}
				
				// Error dialogs return true and the success dialog returns false; with a
				// Handler.Callback, false lets the Handler's own handleMessage run as well.
				return handled;
			}
		}), chargingCode);
	}
	
	

	private boolean showMsgDialog(final String msg) {
		MiscUtils.showMessageDialog(this, msg, "");
		return true;
	}
	
	private boolean showMsgDialog(final String msg, Intent intent) {
		MiscUtils.showMessageDialog(this, msg, "", intent);
		return false;
	}

	/**
	 * Builds a new intent for EeuroMainActivity, which is handed to the success dialog.
	 */
	public Intent getBackToPreviousIntent() {
		return new Intent(this, EeuroMainActivity.class);
	}

}
