/*
 * Adds a send-vouchers action to the base connectivity service. An intent's boolean extras are
 * copied into fields, and sending runs on a new thread once an issuer is available, after an
 * asynchronous load if none is set yet. Success and failures are reported back through the
 * application object, and login failures are mapped to the ERROR_ codes.
 */
package cc.catalysts.eeuro.android.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cc.catalysts.cp.android.service.ConnectivityService;
import cc.catalysts.cp.shared.client.android.exception.NoNetworkConnectionException;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.util.exception.FailedLoginException;

public class EeuroConnectivityService extends ConnectivityService<EeuroApplication> {

	public static final String EXTRA_IS_STARTUP = "is_startup";

	public static final String EXTRA_NETWORK_TURNED_ON = "network_turned_on";

	/**
	 * Codes passed to loginFailed, chosen by the exception thrown or by a negative return from
	 * sending.
	 */
	public static final int ERROR_WRONG_CREDENTIALS = 1;
	public static final int ERROR_NO_NETWORK = 2;
	public static final int ERROR_SERVER = 3;

	public static final String EXTRA_LOGIN = "login";

	public static final int ACTION_SEND_VOUCHERS = 2;
	public static final String EXTRA_SEND_WHEN_EMPTY = "send_empty";

	/**
	 * Null means no send is pending, and doSendVouchers skips sending while it is null; it is
	 * reset only when the send call returns, not when it throws.
	 */
	private Boolean sendEmpty = null;
	private boolean login = false;
	private boolean startup = false;
	private boolean fromBackground;
	private boolean networkTurnedOn;

	public EeuroConnectivityService() {
		super(EeuroApplication.class);
		// Field initializers run before the constructor body, so RUNNABLE_SEND_VOUCHERS is already
		// non-null when it is put into ACTIONS.
		ACTIONS.put(ACTION_SEND_VOUCHERS, RUNNABLE_SEND_VOUCHERS);
	}

	private final Action<Intent> RUNNABLE_SEND_VOUCHERS = new Action<Intent>() {
		@Override
		public void run(Intent param) {
			sendVouchers(param);
		}
	};

	private void sendVouchers(Intent intent) {
		// A missing extra reads as false; sendEmpty becomes non-null here, which is what lets
		// doSendVouchers send.
		sendEmpty = intent.getBooleanExtra(EXTRA_SEND_WHEN_EMPTY, false);
		login = intent.getBooleanExtra(EXTRA_LOGIN, false);
		startup = intent.getBooleanExtra(EXTRA_IS_STARTUP, false);
		fromBackground = intent.getBooleanExtra("from_background", false);
		networkTurnedOn = intent.getBooleanExtra(EXTRA_NETWORK_TURNED_ON, false);

		// Without an issuer, sending waits until the async load reports MSG_ISSUER_COMPLETED; any other
		// result sends nothing.
		if (getApp().getIssuer() == null) {
			// if no issuer is set, try loading settings from local storage
			app.loadAsync(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					boolean handled = true;
					if (msg.what == EeuroApplication.MSG_ISSUER_COMPLETED) {
						doSendVouchers();
					} else {
						// TODO handle error
						handled = false;
					}
					return handled;
				}
			}), true);
		} else {
			doSendVouchers();
		}
	}

	private void doSendVouchers() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// When the network has just come back, the GCM registration is refreshed before
				// sending.
				if (networkTurnedOn) {
					getApp().updateGcmRegistration();
				}
				if (sendEmpty != null) {
					try {
						int returnValue = getApp().doSendRedeemVouchers(sendEmpty, startup, login);
						sendEmpty = null;
						// A non-negative return counts as success. A negative return fails a login
						// with ERROR_WRONG_CREDENTIALS and is only logged otherwise.
						if (returnValue >= 0) {
							app.sendCallback(EeuroApplication.MSG_VOUCHERS_SENT);
							if (login) {
								app.loginSuccess();
							}
							Log.d(getClass().getSimpleName(), "sending vouchers success: " + returnValue);
						} else {
							Log.d(getClass().getSimpleName(), "sending vouchers returned error: " + returnValue);
							if (login) {
								app.loginFailed(ERROR_WRONG_CREDENTIALS, !login, login);
							}
						}
					} catch (IllegalStateException e) {
						Log.d(getClass().getSimpleName(), "don't send - vouchers already sending");
					} catch (FailedLoginException e) {
						Log.d(getClass().getSimpleName(), "login failed: " + e.toString());
						// Reported even when the login flag is false; the second argument is true
						// only for a send that is neither a login nor from the background.
						app.loginFailed(ERROR_WRONG_CREDENTIALS, !login && !fromBackground, login);
					} catch (NoNetworkConnectionException e) {
						EeuroApplication.log(EeuroConnectivityService.this, "sending vouchers failed", e);
						if (login) {
							app.loginFailed(ERROR_NO_NETWORK, !login, login);
						}
					} catch (Exception e) {
						EeuroApplication.log(EeuroConnectivityService.this, "sending vouchers failed", e);
						if (login) {
							app.loginFailed(ERROR_SERVER, !login, login);
						}
					}
				}
			}
		});
		t.start();
	}
}
