/*
 * Callback receiving the partner and branch resolved by a QR code check.
 */
package cc.catalysts.eeuro.android.util;

public interface ICheckQrCodeResponse {
	void onResponse(final PartnerBranch branchAndPartner);
}
