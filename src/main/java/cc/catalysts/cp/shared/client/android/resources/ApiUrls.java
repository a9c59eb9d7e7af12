/*
 * Builds the relative request paths of the news API, each starting with "/api", plus the query
 * string for marking all news read.
 */
package cc.catalysts.cp.shared.client.android.resources;

public final class ApiUrls {

	private static final String API = "/api";
	private static final String NEWS = "/news";
	private static final String NEWSCONT = "/newscont";
	private static final String DOWNLOAD_NEWS = "/downloadnews";
	private static final String REGISTERPUSHCLIENT_ANDROID = "/registerpushclient/android";
	private static final String REGISTERPUSHCLIENT_IOS = "/registerpushclient/ios";
	private static final String SET_ALL_NEWS_READ = "/setAllNewsRead";

	/**
	 * Begins with "&", so it is only appended after a "?" query, as every use in this code does.
	 */
	public static final String PARAM_ISSUER_ID = "&issuerId=";

	public static String news() {
		return API + NEWS;
	}

	public static String newscont() {
		return API + NEWSCONT;
	}

	public static String downloadNews() {
		return API + DOWNLOAD_NEWS;
	}

	public static String registerpushclientAndroid() {
		return API + REGISTERPUSHCLIENT_ANDROID;
	}

	public static String registerpushclientIOS() {
		return API + REGISTERPUSHCLIENT_IOS;
	}
	
	public static String setAllNewsRead(String deviceId, long issuerId) {
		// For deviceId "d1" and issuerId 0 this returns "/api/setAllNewsRead?deviceId=d1"; with
		// issuerId 3 it appends "&issuerId=3".
		String url = String.format(API + SET_ALL_NEWS_READ + "?deviceId=%s", deviceId);
		
		if (issuerId > 0) {
			url += PARAM_ISSUER_ID + issuerId;
		}
		
		return url;
	}

	private ApiUrls() {
	}
}
