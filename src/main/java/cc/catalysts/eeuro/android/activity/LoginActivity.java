package cc.catalysts.eeuro.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.util.web.WebViewAction;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.view.TitleBar;

/**
 * Activity handling login and logout. Provides logged users the opportunity to logout ButtonListener. Finishes after login or logout.
 * 
 */
public class LoginActivity extends EeuroWebviewActivity implements WebViewAction, View.OnClickListener, Handler.Callback {

	/** dialog telling the user the app is working on login */
	private Dialog dialog;

	private Handler handler = new Handler(this);

	/** login url */
	private String url;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The trailing arguments name the username and password fields.
		super.create(savedInstanceState, -1, "username", "password");
		// The app's callback handler is set to this activity's handler, so login results arrive in
		// handleMessage.
		app.setCallbackHandler(handler);
		title.setTitleText(R.string.textLogin);
		title.setButtonListener(this);

		if (app.getPreferences().isLoggedIn()) {
			title.setRightButton(TitleBar.BTN_CUSTOM);
			title.getRightButton().setImageResource(R.drawable.logout);
		}

	}

	@Override
	public String getUrl() {
		return app.getAssetUrl("export/login.html");
	}

	@Override
	public void doAction(final String action, final String... params) {
		if (action.equals("login") && params.length >= 1) {
			// A missing password is passed as null. The progress dialog is only shown when login
			// returns true, and it is posted through the handler.
			if (app.login(params[0], params.length >= 2 ? params[1] : null)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						final CharSequence message = getString(R.string.messageProgress);
						final CharSequence title = getString(R.string.textLoginProgress);
						dialog = ProgressDialog.show(LoginActivity.this, title, message, true, false);
					}
				});
			}
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.title_bar_btn_right) {
			app.logout(true);
			MiscUtils.toast(getApplicationContext(), R.string.textLogoutSuccess);
			finish();
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		boolean result = true;
		// On a failed login the dialog closes and the activity stays; on success the activity
		// finishes. Other codes return false, so they stay unhandled.
		if (msg.what == EeuroApplication.MSG_LOGIN_FAILED) {
			// login failed
			if (dialog != null) {
				dialog.dismiss();
			}
		} else if (msg.what == EeuroApplication.MSG_LOGIN_SUCCESS) {
			// login done
			if (dialog != null) {
				dialog.dismiss();
			}
			finish();
		} else {
			result = false;
		}
		return result;
	}
}
