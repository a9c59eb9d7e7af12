/*
 * Web-view page with four code fields whose "continue" action turns the entered parts into a
 * partner branch. The parts are joined with hyphens and looked up first among fixed codes, then
 * online, then by local parsing. A found branch is handed to
 * EeuroUtils.checkQrAndFinishWithBranch; otherwise a toast reports an invalid code.
 */
package cc.catalysts.eeuro.android.activity.qr;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.activity.EeuroWebviewActivity;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.util.ICheckQrCodeResponse;
import cc.catalysts.eeuro.android.util.PartnerBranch;

import org.apache.commons.lang.StringUtils;

public class ManualQRInputActivity extends EeuroWebviewActivity {

	private static final String[] PARAM_NAMES = { "code1", "code2", "code3", "code4" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.create(savedInstanceState, -1, PARAM_NAMES);
		this.title.setTitleText(R.string.textQrScanManual);
	}

	@Override
	public void doAction(String action, String... params) {
		// One or two fields only get the invalid-code toast; three or more try a lookup, and other
		// actions are ignored.
		if("continue".equals(action) && params.length >= 1) {
			if(params.length >= 3) {
				// Without a "PARTNER_ID" extra the partner id is 0.
				long partnerId = getIntent().getLongExtra("PARTNER_ID", 0);
				if(checkQrCode(app, this, partnerId, params)) return;
			}
			MiscUtils.toast(getApplicationContext(), R.string.qr_code_manual_invalid);
		}
	}

	@Override
	protected String getUrl() {
		return app.getManualQrPageUrl();
	}

	/**
	 * Returns true when a branch was found here or the online check started; in the latter case
	 * the callback shows the outcome itself. Example: fields A, B, C, D give the code "A-B-C-D".
	 */
	private boolean checkQrCode(final EeuroApplication app, final Activity activity, final long partnerId, final String... params) {
		boolean result = false;
		PartnerBranch branch = null;
		try {
			String qrCode = StringUtils.join(params, "-");
			branch = EeuroUtils.checkFixedQrCode(partnerId, qrCode);
			if(branch == null) {
				result = app.checkQrCodeOnline(partnerId, qrCode, new ICheckQrCodeResponse() {

					@Override
					public void onResponse(PartnerBranch branch) {
						// Online lookup found nothing, so fall back to local parsing inside the
						// callback; input that can't be parsed leaves branch null.
						if(branch == null) {
							try {
								branch = EeuroUtils.parseQrCodeData(params, false);
							} catch(Exception e) {
								// invalid code: the toast below is shown
							}
						}
						if(branch != null) {
							EeuroUtils.checkQrAndFinishWithBranch(activity, branch);
						} else {
							MiscUtils.toast(activity.getApplicationContext(), R.string.qr_code_manual_invalid);
						}
					}
				});
			}
			// Local parsing is the last step only when no online request took over.
			if(!result) {
				if(branch == null) {
					branch = EeuroUtils.parseQrCodeData(params, false);
				}
			}
		} catch(Exception e) {
			// Any exception is only logged; a branch found before it is still used below.
			Log.d(activity.getClass().getSimpleName(), "QR code parse exception: " + e.toString());
		}
		// False reaches doAction, which then shows the invalid-code toast.
		if(!result) {
			if(branch != null) {
				EeuroUtils.checkQrAndFinishWithBranch(activity, branch);
				return true;
			}
		}
		return result;
	}

}
