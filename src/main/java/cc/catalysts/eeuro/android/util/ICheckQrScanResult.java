/*
 * Callback receiving the partner and branch produced by checking a QR scan result.
 */
package cc.catalysts.eeuro.android.util;

public interface ICheckQrScanResult {
	void onCheckQrResult(final PartnerBranch branchAndPartner);
}
