/*
 * Response type shared by redeemVouchers and issuerCharge in PartnerHttpClient, holding credit
 * counts, a news count, a code, the ids of redeemed partner vouchers and the latest app data
 * version.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

public class RedeemVouchersResponseDto implements Serializable {

	private int credits;
    private int numberOfNews;
    private String code;
    /**
     * A primitive long array stored and returned by reference, so callers can modify its elements
     * in place; it is null if never set.
     */
    private long[] redeemedPartnerVoucherIds;
    private String latestAppDataVersion;
    private int creditsCharged;

	public int getCredits() {
		return credits;
	}

	public void setCredits(int value) {
		this.credits = value;
	}

	public int getNumberOfNews() {
		return numberOfNews;
	}

	public void setNumberOfNews(int value) {
		this.numberOfNews = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public long[] getRedeemedPartnerVoucherIds() {
		return redeemedPartnerVoucherIds;
	}

	public void setRedeemedPartnerVoucherIds(long[] value) {
		this.redeemedPartnerVoucherIds = value;
	}

	public String getLatestAppDataVersion() {
		return latestAppDataVersion;
	}

	public void setLatestAppDataVersion(String latestAppDataVersion) {
		this.latestAppDataVersion = latestAppDataVersion;
	}

	public int getCreditsCharged() {
		return creditsCharged;
	}

	public void setCreditsCharged(int creditsCharged) {
		this.creditsCharged = creditsCharged;
	}
}
