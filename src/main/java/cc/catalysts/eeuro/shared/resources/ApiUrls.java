/*
 * Builds relative request paths as static strings. Fixed endpoints are "/api" plus a suffix, and
 * the check and news methods add query parameters through String.format. Only appData leaves out
 * the "/api" prefix and puts the issuer id in the path instead.
 */
package cc.catalysts.eeuro.shared.resources;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ApiUrls {

	private static final String API = "/api";
	private static final String APP_DATA = "/downloadExportedAppData";

	private static final String ISSUER_CHARGE = "/charge";
	private static final String REDEEM_VOUCHERS = "/redeemvoucher";

	private static final String REGISTERPUSHCLIENT_ANDROID = "/registerpushclient/android";
	private static final String REGISTERPUSHCLIENT_IOS = "/registerpushclient/ios";
	public static String redeemVouchers() {
		return API + REDEEM_VOUCHERS;
	}
	public static String registerpushclientAndroid() { return API + REGISTERPUSHCLIENT_ANDROID; }
	public static String registerpushclientIOS() { return API + REGISTERPUSHCLIENT_IOS; }


	private static final String CHECK_BRANCH_BELONGS_TO_ISSUER = "/checkBranchBelongsToIssuer";
	private static final String CHECK_QRCODE = "/checkQrcode";
	private static final String SET_ALL_NEWS_READ = "/setAllNewsRead";

	private ApiUrls() {
		// prevent instantiation
	}
	/**
	 * For (1, 2, 3) this gives
	 * "/api/checkBranchBelongsToIssuer?issuerId=1&partnerId=2&branchId=3".
	 */
	public static String checkBranchBelongsToIssuer(long issuerId, long partnerId, long branchId) {
		return String.format("%s%s?%s=%d&%s=%d&%s=%d", API, CHECK_BRANCH_BELONGS_TO_ISSUER, "issuerId", issuerId, "partnerId",
				partnerId, "branchId", branchId);
	}

	/**
	 * Only qrcode is URL-encoded as UTF-8, since the numeric ids need no encoding. The checked
	 * exception comes from URLEncoder.encode with a named charset.
	 */
	public static String checkQrcode(long issuerId, long partnerId, String qrcode) throws UnsupportedEncodingException {
		return String.format("%s%s?%s=%d&%s=%d&%s=%s", API, CHECK_QRCODE, "issuerId", issuerId, "partnerId", partnerId,
				"qrcode", URLEncoder.encode(qrcode, "UTF-8"));
	}

	/**
	 * deviceId is inserted as given: (3, "abc") gives
	 * "/api/setAllNewsRead?issuerId=3&deviceId=abc".
	 */
	public static String setAllNewsRead(long issuerId, String deviceId) {
		return String.format("%s%s?issuerId=%d&deviceId=%s", API, SET_ALL_NEWS_READ, issuerId, deviceId);
	}

	/**
	 * Issuer 12 yields "/downloadExportedAppData/12".
	 */
	public static String appData(long issuerId) {
		return String.format("%s/%s", APP_DATA, issuerId);
	}

	public static String issuerCharge() {
		return API + ISSUER_CHARGE;
	}

}
