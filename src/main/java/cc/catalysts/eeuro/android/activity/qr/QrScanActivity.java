/*
 * Barcode scanner screen built on the zxing CaptureActivity that turns decoded text into a partner
 * branch. The text is split on spaces and resolved in order by fixed code, online lookup and local
 * parsing. It finishes with the branch, or with RESULT_NO_BRANCH carrying the error and the
 * scanned text. The title bar's right button opens ManualQRInputActivity with the same partner id,
 * and a RESULT_OK from it is passed on as this activity's result.
 */
package cc.catalysts.eeuro.android.activity.qr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.util.ICheckQrCodeResponse;
import cc.catalysts.eeuro.android.util.PartnerBranch;
import cc.catalysts.eeuro.android.view.TitleBar;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import org.apache.commons.lang.StringUtils;

public class QrScanActivity extends CaptureActivity implements View.OnClickListener {

	public final static boolean HAS_ISSUER_ID = false;

	public final static String EXTRA_QRCODE_TEXT = "qrcode_text";
	/**
	 * Result code of a failed scan; the result intent carries the exception under "error" and the
	 * text under EXTRA_QRCODE_TEXT.
	 */
	public final static int RESULT_NO_BRANCH = 463254;

	private EeuroApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// app must be set here because onResume and checkQrCode use it.
		this.app = (EeuroApplication) getApplication();
        setContentView(R.layout.activity_qr_scan);
        TitleBar title = (TitleBar) findViewById(R.id.qrscan_titlebar);
        title.setLeftButton(TitleBar.BTN_BACK);
        title.setTitleText(R.string.textQrScan);
        
        title.setRightButton(TitleBar.BTN_TEXT);
		title.getRightTextButton().setText(R.string.buttonQrScanManual);
        title.setButtonListener(this);
	}

	@Override
	protected void handleDecodeExternally(Result rawResult, Bitmap barcode) {
		// The partner id comes from the starting intent and is 0 when the extra is missing.
		long partnerId = getIntent().getLongExtra("PARTNER_ID", 0);
		decodeBarcodeText(partnerId, rawResult.getText());
	}

	/**
	 * Example: "A B C" gives the parts A, B, C and the online code "A-B-C". Every exception,
	 * including "no branch found", ends in finishWithError.
	 */
	private void decodeBarcodeText(long partnerId, String text) {
		try {
			Log.d(getClass().getSimpleName(), "scanned barcode: " + text);
			String[] params = text.split(" ");
			PartnerBranch branch = EeuroUtils.checkFixedQrCode(partnerId, params);
			// A true result means the online callback will finish the activity, so nothing more
			// happens here.
			if(branch == null && checkQrCode(partnerId, text, this)) {
				return;
			}
			if(branch == null) {
				branch = EeuroUtils.parseQrCodeData(text, false);
			}
			if(branch == null) {
				throw new RuntimeException("no branch found");
			}
			EeuroUtils.finishWithBranch(this, branch);
		} catch(Exception e) {
			finishWithError(e, text);
		}
	}

	/**
	 * Returns checkQrCodeOnline's result; the callback then resolves a null response by parsing
	 * the raw text.
	 */
	private boolean checkQrCode(long partnerId, final String text, final Activity fActivity) {
		String[] params = text.split(" ");
		String qrCode = StringUtils.join(params, "-");
		return app.checkQrCodeOnline(partnerId, qrCode, new ICheckQrCodeResponse() {

			@Override
			public void onResponse(PartnerBranch branch) {
				if(branch == null) {
					try {
						branch = EeuroUtils.parseQrCodeData(text, false);
					} catch (Exception e) {
						// If parsing throws, the activity finishes with that error.
						finishWithError(e, text);
						return;
					}
				}
				if(branch != null) {
					EeuroUtils.finishWithBranch(fActivity, branch);
				} else {
					finishWithError(new RuntimeException("no branch found"), text);
				}
			}
		});
	}


	private void finishWithError(Exception e, String text) {
		Intent result = new Intent();
		// Exception is Serializable, so the whole exception travels in the result intent.
		result.putExtra("error", e);
		result.putExtra(EXTRA_QRCODE_TEXT, text);
		setResult(RESULT_NO_BRANCH, result);
		finish();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.title_bar_text_btn_right) {
			Intent i = new Intent(getApplicationContext(), ManualQRInputActivity.class);
			if(getIntent().hasExtra("PARTNER_ID")) {
				i.putExtra("PARTNER_ID", getIntent().getLongExtra("PARTNER_ID", 0));
			}
			// Reusing the scanner's request code lets onActivityResult tell the manual entry
			// result apart.
			startActivityForResult(i, IntentIntegrator.REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancel, leaves the scanner open.
		if(requestCode == IntentIntegrator.REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK) {
			this.setResult(resultCode, data);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.onActivityResume(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and never reaches the capture activity; other keys go to super.
		return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
	}

}
