/*
 * Contract for partner-facing server calls, implemented here by PartnerHttpClient. The two methods
 * returning RedeemVouchersResponseDto declare no checked exceptions, whereas the two lookups and
 * the download do.
 */
package cc.catalysts.eeuro.shared.api;

import cc.catalysts.eeuro.shared.entities.ChargingCodeMobileDto;
import cc.catalysts.eeuro.shared.entities.CheckQrCodeResponseDto;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersDto;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersResponseDto;

import java.io.IOException;

public interface IPartnerClient {

	public RedeemVouchersResponseDto redeemVouchers(RedeemVouchersDto vouchers);

	public CheckQrCodeResponseDto checkQrCode(long issuerId, long partnerId, String qrcode) throws Exception;

	/**
	 * Writes the content fetched from path into the local file saveTo.
	 */
	public void downloadZip(String path, String saveTo) throws IOException;

	public boolean checkBranchBelongsToIssuer(long issuerId, long partnerId, long branchId) throws Exception;

	public RedeemVouchersResponseDto issuerCharge(ChargingCodeMobileDto chargingCodeMobileDto);
}
