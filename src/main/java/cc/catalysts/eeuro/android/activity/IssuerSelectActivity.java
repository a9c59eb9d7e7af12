package cc.catalysts.eeuro.android.activity;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.view.TitleBar;

/**
 * This activity allows the user to select an issuer for this app.
 * 
 */
public class IssuerSelectActivity extends EeuroWebviewActivity {

	/**
	 * The JavaScript action name that doAction checks before handling a selection.
	 */
	private String ACTION_SELECT_ISSUER = "selectIssuer";

	public static final String PARAM_ISSUER_ID = "id";

	public static final String PARAM_ISSUER_VALID = "issuer_valid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.create(savedInstanceState, R.layout.activity_webview, PARAM_ISSUER_ID, PARAM_ISSUER_VALID);

		// When no selection is needed, the first available issuer id is set and loading starts;
		// finish is called, but the title lines below still run.
		if (!app.shouldDisplayIssuerSelect()) {
			app.setIssuerId(app.getFirstAvailableIssuerId());

			// load app with specified id
			app.startLoading(this);
			finish();
		}

		title.setTitleText(R.string.title_issuer_selection);
		title.setLeftButton(TitleBar.BTN_HIDDEN);
	}

	@Override
	protected String getUrl() {
		return app.getIssuerSelectUrl();
	}

	/**
	 * This method is called from JS. It takes the id as a parameter. If it wasn't the same issuer, the app is completely reinitialized and started again.<br>
	 * If we have the global extra current activity set (meaningless if app hasn't been started yet), we just leave the activity. Else we start a completely new
	 * MainActivity. <b>Note: Since we don't know the current activity, the back stack may be messed up.</b>
	 */
	@Override
	public void doAction(String action, String... params) {
		// Actions with another name or no parameters are ignored, and the activity stays open.
		if (ACTION_SELECT_ISSUER.equals(action) && params.length > 0) {
			long id = 0;
			try {
				// An id that can't be parsed returns early, so the activity stays open.
				id = Long.parseLong(params[0]);
			} catch (NumberFormatException nfe) {
				// don't do anything if it's not a valid id
				return;
			}

			// Picking the issuer that is already loaded skips the reload; main starts only when no
			// current_activity extra was passed.
			if (app.isLoaded() && id == app.getIssuerId()) {
				// discard selection process, goto main if no current activity
				ComponentName current = getIntent().getParcelableExtra("current_activity");
				if (current == null) {
					startActivity(EeuroMainActivity.class);
				}
			} else {
				if (params.length > 1) {
					boolean isIssuerValid = false;
					try {
						// A second parameter of false marks the invalid issuer notice as shown.
						// parseBoolean treats anything but "true" as false.
						isIssuerValid = Boolean.parseBoolean(params[1]);
						if (!isIssuerValid) {
							app.getPreferences().setInvalidIssuerSelectShown(true);
						}
					} catch (Exception e) {
						// do nothing
					}
				}
				Log.d(LOG_TAG, "calling startLoading, issuerID = " + id);
				app.setIssuerId(id);
				Log.d(LOG_TAG, "calling startLoading, issuerID = " + app.getIssuerId());
				app.startLoading(this);
			}

			// The activity finishes after any selection, whether or not a reload was started.
			finish();
		}

	}

	/**
	 * Back is ignored, so the user must choose an issuer.
	 */
	@Override
	public void onBackPressed() {
		// not possible
	}

	@Override
	protected boolean shouldLoadBeforeStart() {
		return false;
	}
}
