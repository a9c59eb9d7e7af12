/*
 * Shows one partner's detail page and drives redeeming either an amount or a voucher with that
 * partner. The page's "submit" action parses an amount into app.getRedeemAmount(). For amounts the
 * balance is checked first, while vouchers skip that check. On both paths a QR scan may run first
 * to learn the branch id; its result comes back through onActivityResult and onCheckQrResult.
 * Every path ends at the confirm dialog, which is given this activity as its Runnable. run()
 * creates the voucher and posts loading of the confirm page to the handler. Title arrows step
 * through a partner id list passed in extras, and the back key walks from the barcode page to the
 * confirm page to the detail page.
 */
package cc.catalysts.eeuro.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;

import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.android.util.NotificationUtil;
import cc.catalysts.cp.android.util.web.WebViewAction;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.activity.environment.EnvironmentActivity;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.service.GeofencingService;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.util.ICheckQrScanResult;
import cc.catalysts.eeuro.android.util.PartnerBranch;
import cc.catalysts.eeuro.android.view.TitleBar;
import cc.catalysts.eeuro.shared.entities.IssuerExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collections;

/**
 * Shows the details of a partner.
 * 
 * 
 */
public class PartnerDetailActivity extends EeuroWebviewActivity implements Runnable, View.OnClickListener, WebViewAction, ICheckQrScanResult {

	/**
	 * Default for the branchIdFromLocation extra, so that when the extra is missing,
	 * shouldScanQRCode treats the branch id as still needing an update.
	 */
	private static final boolean ALWAYS_OBTAIN_BRANCH_ID = true;

	/**
	 * Extra holding a long[] of partner ids that the title arrows step through.
	 */
	public static final String EXTRA_PARTNERS = "partners";

	/**
	 * Extra holding the int position of the current partner in that array.
	 */
	public static final String EXTRA_PARTNER_INDEX = "partner_index";

	/** URL of barcode page */
	private String barcodeUrl;

	/** confirm submit dialog */
	private AlertDialog dialog = null;

	/** ids of the partners that can be navigated through */
	private long[] partners = null;

	/** current partner index */
	private int partnerIndex;

	/** Issuer of this app */
	private IssuerExportDto issuer;

	/**
	 * Created during field initialisation on the main thread, so runnables posted from run()
	 * execute on the main thread.
	 */
	private Handler handler = new Handler();

	/** identifier of the partner */
	private long partnerId;

	/** identifier of partner branch */
	private long branchId;

	/** has the partner branch ID been retrieved successfully? */
	private boolean branchIdObtained = false;

	/** is partner a coupon voucher or a charge code */
	private boolean isCouponVoucher = false;

	/** does the partner use QR codes */
	private boolean usesQrCode;

	/** url of partner confirm submit */
	private String partnerConfirmUrl;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.create(savedInstanceState, -1, "amount");
		issuer = app.getIssuer();
		NotificationUtil.clearAppNotifications(this, GeofencingService.NOTIFICATION_ID);
		final Intent i = getIntent();
		// -1 marks a missing partner or branch; a negative branchId later forces a QR scan when
		// the partner uses QR codes.
		partnerId = i.getLongExtra("partnerId", -1);
		branchId = i.getLongExtra("branchId", -1);
		// Without a partner or loaded data the activity finishes at once, and the remaining fields
		// keep their defaults.
		if (partnerId < 0 || !app.isLoaded()) {
			finish();
		} else {
			PartnerExportDto partner = RepositoryFactory.getIssuerRepository().getPartnerById(partnerId);
			isCouponVoucher = partner.getVoucher();
			usesQrCode = partner.getUseQrCode();
			// isCouponVoucher must be set before this call, because the detail URL depends on it.
			url = getUrl();
			web.requestFocus(View.FOCUS_DOWN);
			web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			barcodeUrl = app.getBarcodeUrl(partnerId);

			if (i.hasExtra(EXTRA_PARTNERS)) {
				partners = i.getLongArrayExtra(EXTRA_PARTNERS);
				// A missing index becomes -1, which matches neither end in showTitleArrows, so
				// both arrows show when there are at least two partners.
				partnerIndex = i.getIntExtra(EXTRA_PARTNER_INDEX, -1);
				showTitleArrows();
			} else {
				// When no list is given, a map-pin button is shown instead of the arrows; it opens
				// the environment view.
				title.setRightButton(TitleBar.BTN_CUSTOM);
				title.getRightButton().setImageResource(R.drawable.ic_pin_map);
			}

			title.setButtonListener(this);
			title.setTitleText(R.string.textPartnerDetail);
		}
	}

	@Override
	public String getUrl() {
		return app.getPartnerDetailUrl(partnerId, isCouponVoucher);
	}

	private void showTitleArrows() {
		// The arrows are hidden when there are fewer than two partners; the first index shows only
		// down, the last only up, and any other both.
		if (partners == null || partners.length < 2) {
			title.setRightButton(TitleBar.BTN_HIDDEN);
		} else if (partnerIndex == 0) {
			title.setRightButton(TitleBar.BTN_DOWN);
		} else if (partnerIndex == partners.length - 1) {
			title.setRightButton(TitleBar.BTN_UP);
		} else {
			// For example, with 3 partners at index 1, both arrows are shown.
			title.setRightButton(TitleBar.BTN_UP_DOWN);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			// Only the scanner's request code is handled here; this activity, which implements
			// ICheckQrScanResult, is passed along with the partner id.
			app.checkQrScanResult(resultCode, intent, partnerId, this, this);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog result;
		if (id == EeuroUtils.DIALOG_CONFIRM_SUBMIT) {
			// The dialog is kept in the field so confirmSubmit can change its message later,
			// because showDialog builds it only once. The currency is singular only for exactly 1;
			// 0 or 5 give plural.
			dialog = EeuroUtils.confirmSubmitDialog(this, isCouponVoucher, app.getRedeemAmount(), this,
					app.getRedeemAmount() != 1 ? issuer.getCurrencyPlural() : issuer.getCurrencySingular());
			result = dialog;
		} else {
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public void doAction(final String action, final String... params) {
		if (action.equals("submit") && params.length > 0) {
			try {
				// parseInt throws NumberFormatException for text such as "abc" or for values
				// beyond the int range, and that case shows the same toast as an empty amount.
				doSubmit(params[0]);
			} catch (final NumberFormatException e) {
				MiscUtils.toast(getApplicationContext(), R.string.enterANumber);
			}
		} else if (action.equals("toLogin")) {
			app.startLogin(this, 0);
		} else if (action.equals("barcode")) {
			web.loadUrl(barcodeUrl);
		} else if (action.equals("backToDetail")) {
			// backToDetail loads the confirm page for the current redeem amount, not the detail
			// page.
			partnerConfirmUrl = app.getPartnerConfirmUrl(partnerId, app.getRedeemAmount());
			web.loadUrl(partnerConfirmUrl);
		}
	}

	private void doSubmit(final String amountString) {
		if (amountString == null || amountString.length() <= 0) {
			MiscUtils.toast(getApplicationContext(), R.string.enterANumber);
		} else {
			// The amount is stored on the application before it is checked, so a rejected zero or
			// negative value still replaces the previous amount.
			app.setRedeemAmount(Integer.parseInt(amountString));
			if (app.getRedeemAmount() <= 0) {
				MiscUtils.toast(getApplicationContext(), R.string.enterANumber);
			} else {
				// Vouchers skip the balance check that redeemAmount performs.
				if (isCouponVoucher) {
					reedemVoucher();
				} else {
					redeemAmount();
				}
			}
		}
	}

	private void reedemVoucher() {
		if (shouldScanQRCode()) {
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.setSingleTargetApplication(getPackageName());
			// The scan is limited to QR codes, and setSingleTargetApplication targets this app's
			// own package.
			integrator.initiateScan(Collections.singleton(BarcodeFormat.QR_CODE.toString()));
		} else {
			confirmSubmit();
		}

	}

	private void redeemAmount() {
		// For example, redeeming 10 with an account value of 8 shows the not-enough toast and goes
		// no further.
		if (app.getRedeemAmount() > app.getPreferences().getAccountValue()) {
			MiscUtils.toast(getApplicationContext(), getResources().getString(R.string.notEnoughEeuros,
					issuer.getCurrencyPlural()));
		} else if (shouldScanQRCode()) {
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.setSingleTargetApplication(getPackageName());
			integrator.initiateScan(Collections.singleton(BarcodeFormat.QR_CODE.toString()));
		} else {
			confirmSubmit();
		}

	}

	/**
	 * Returns whether we should execute the QR Code scan.<br/> This scan is needed if<br/>
	 * <ul>
	 * <li>the partner uses QR Code</li>
	 * <li>the partner branch was not found at startup (branch == -1)</li>
	 * <li>OR we always want to obtain (i.e. update) the branchID, and this wasn't done yet.</li>
	 * </ul>
	 * 
	 * @return <code>True</code>, if we should execute the QR Code scan. <code>False</code> otherwise.
	 */
	private boolean shouldScanQRCode() {
		// For example, with usesQrCode true, branchId 7 and branchIdObtained false, a scan is
		// needed unless the intent's branchIdFromLocation extra is false. Once onCheckQrResult
		// sets branchIdObtained, later submits skip the scan.
		return usesQrCode
				&& (branchId < 0 || (!branchIdObtained && getIntent().getBooleanExtra("branchIdFromLocation", ALWAYS_OBTAIN_BRANCH_ID)));
	}

	private void confirmSubmit() {
		// On the first call the dialog is still null, so onCreateDialog builds it with the right
		// message; after that, the cached dialog needs its message set here.
		if (dialog != null) {
			if (isCouponVoucher) {
				dialog.setMessage(getResources().getString(R.string.textConfirmSubmitVoucher));
			} else {
				dialog.setMessage(getResources().getString(R.string.textConfirmSubmit, app.getRedeemAmount(),
						app.getRedeemAmount() != 1 ? issuer.getCurrencyPlural() : issuer.getCurrencySingular()));
			}

		}
		showDialog(EeuroUtils.DIALOG_CONFIRM_SUBMIT);
	}

	@Override
	public void run() {
		// Nothing happens unless a positive amount is stored; the result of createVoucher decides
		// between loading the confirm page and the not-enough toast.
		if (app.getRedeemAmount() > 0) {
			if (app.createVoucher(partnerId, branchId, isCouponVoucher, app.getRedeemAmount())) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						url = getUrl();

						partnerConfirmUrl = app.getPartnerConfirmUrl(partnerId, app.getRedeemAmount());
						web.loadUrl(partnerConfirmUrl);

						hideTitleArrows();
					}
				});
			} else {
				// A failed createVoucher shows the same toast as the balance check.
				MiscUtils.toast(getApplicationContext(), getResources().getString(R.string.notEnoughEeuros,
						issuer.getCurrencyPlural()));
			}
		}
	}

	private void hideTitleArrows() {
		title.setRightButton(TitleBar.BTN_HIDDEN);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.title_bar_btn_right:
			startEnvironment();
			break;
		case R.id.titleBtnUp:
			// Up moves to the previous index and down to the next; navigate ignores indexes
			// outside the array, such as up from index 0.
			navigate(partnerIndex - 1);
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
			break;
		case R.id.titleBtnDown:
			navigate(partnerIndex + 1);
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			break;
		default: // nothing to do
			break;
		}
	}

	/**
	 *
	 * @param index Index of the partner in the partners[] array
	 */
	private void navigate(final int index) {
		if (partners != null && partners.length > 0 && index >= 0 && index < partners.length) {
			// Opens a new detail activity for the target partner with the same list and index,
			// passing null as the second argument.
			app.startPartnerDetail(partners[index], null, partners, index);
		}
	}

	private void startEnvironment() {
		Intent i = new Intent(getApplicationContext(), EnvironmentActivity.class);
		i.putExtra("partnerId", partnerId);
		// CLEAR_TOP reuses an existing environment activity and removes the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		// If the WebView has no URL yet, back does nothing at all; from any page other than the
		// barcode or confirm page it falls through to the default back.
		final String wUrl = web.getUrl();
		if (wUrl != null) {
			if (wUrl.equals(barcodeUrl)) {
				partnerConfirmUrl = app.getPartnerConfirmUrl(partnerId, app.getRedeemAmount());
				web.loadUrl(partnerConfirmUrl);
			} else if (MiscUtils.urlEquals(wUrl, partnerConfirmUrl)) {
				url = getUrl();
				web.loadUrl(url);
				showTitleArrows();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onCheckQrResult(PartnerBranch partnerBranch) {
		// A null result or a branch id of 0 or less leaves the state unchanged and shows no
		// confirm dialog.
		if (partnerBranch != null && partnerBranch.getBranchId() > 0) {
			if (partnerBranch.getBranch() != null) {
				MiscUtils.toast(getApplicationContext(), getString(R.string.qr_code_success, partnerBranch.getBranch().getName()));
			}
			branchId = partnerBranch.getBranchId();
			// Marking the branch id as obtained makes shouldScanQRCode false for later submits in
			// this activity whenever branchId is non-negative.
			branchIdObtained = true;
			confirmSubmit();
		}
	}

	public long getPartnerId() {
		return partnerId;
	}
}
