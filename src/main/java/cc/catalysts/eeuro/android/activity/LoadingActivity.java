/*
 * Works as the start screen that waits for issuer data to load before moving on. If the
 * application is already loaded it goes straight to startMain. Otherwise it picks an issuer id
 * when none is set, starts an asynchronous load with itself as the handler callback, and shows the
 * loading layout. In handleMessage, a completed load calls startMain, which replays a saved intent
 * from EXTRA_RESTORE_INTENT or falls back to the main activity. A failed load shows an error
 * dialog that finishes the activity. The back key and the menu key are swallowed while it runs.
 */
package cc.catalysts.eeuro.android.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cc.catalysts.cp.android.activity.CpActivity;
import cc.catalysts.cp.android.view.Banner;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.view.TitleBar;

import java.io.IOException;
import java.io.InputStream;

public class LoadingActivity extends CpActivity<EeuroApplication> implements Handler.Callback {

	/**
	 * Extra holding a Parcelable Intent that is started once loading is done, in place of the main
	 * activity.
	 */
	public static final String EXTRA_RESTORE_INTENT = "restore_intent";

	public LoadingActivity() {
		super(EeuroApplication.class);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (app.isLoaded()) {
			startMain();
		} else {
			setContentView(R.layout.loading_screen);

			// An id of 0 counts as unset, so the first available issuer is chosen before the load
			// starts.
			if (app.getIssuerId() == 0) {
				app.setIssuerId(app.getFirstAvailableIssuerId());
			}

			Log.d(LOG_TAG, "calling loadAsync, issuerID = " + app.getIssuerId());
			app.loadAsync(new Handler(this), false);

			final View b = findViewById(R.id.loadingscreen_banner);
			if (b instanceof Banner) {
				// try-with-resources closes the asset stream, and if the logo asset cannot be
				// opened the banner is hidden rather than left empty.
				try (InputStream logo = getAssets().open("export/logoTop.png")) {
					((Banner) b).setLogo(Drawable.createFromStream(logo, null));
				} catch (IOException e) {
					b.setVisibility(View.GONE);
				}
			}
			((TitleBar) findViewById(R.id.loadingscreen_titlebar)).setTitleText(R.string.textMainTitle);
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		// A completed load starts main; a failed one opens the asset error dialog, whose button
		// finishes this activity.
		if (msg.what == EeuroApplication.MSG_ISSUER_COMPLETED) {
			startMain();
		} else if (msg.what == EeuroApplication.MSG_ISSUER_LOADING_FAILED) {
			showDialog(EeuroUtils.DIALOG_NO_DATA_ASSET, Bundle.EMPTY);
		}
		// Returning false hands the message on to the Handler, which was created without a
		// subclass, so nothing more happens.
		return false;
	}

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		// Only DIALOG_NO_DATA_ASSET is built here, and its Runnable finishes this activity; other
		// ids go to the base class.
		return id == EeuroUtils.DIALOG_NO_DATA_ASSET ? EeuroUtils.errorDialog(this, R.string.noDataAsset,
				new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}) : super.onCreateDialog(id, args);
	}

	private void startMain() {
		final Intent i = getIntent();
		Intent restore = null;
		if (i != null) {
			restore = i.getParcelableExtra(EXTRA_RESTORE_INTENT);
		}
		boolean startedActual = false;
		if (restore != null) {
			try {
				Log.d(getClass().getSimpleName(), "Restoring intent: " + restore);
				// If no activity matches the restore intent, the ActivityNotFoundException is
				// logged and startedActual stays false, so the main activity is started instead.
				startActivity(restore);
				startedActual = true;
			} catch (ActivityNotFoundException ex) {
				Log.d(getClass().getSimpleName(), "Restore intent error", ex);
			}
		}

		// if the intent was not handled correctly, start the main activity
		if (!startedActual) {
			// CLEAR_TOP brings an existing main activity to the front and removes the activities
			// above it.
			startActivity(new Intent(getApplicationContext(),
					EeuroMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP));
		}
		// The loading screen finishes on both paths, so it is not left on the back stack.
		finish();
	}

	@Override
	protected boolean shouldLoadBeforeStart() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returning true consumes the menu key, so no options menu opens during loading.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;

		return super.onKeyDown(keyCode, event);
	}
}
