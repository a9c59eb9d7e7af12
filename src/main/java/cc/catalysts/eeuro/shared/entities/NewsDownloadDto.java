/*
 * Mutable request bean naming a user, an issuer id and a news id, plus the same three device
 * strings that ChargingCodeMobileDto and RedeemVouchersDto carry.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

public class NewsDownloadDto implements Serializable {
	private String username;
	/**
	 * Both ids are primitive longs, so they read 0 until set and can never be null.
	 */
	private long issuerId;
	private long newsId;
    private String mobileOS;
    private String mobileDevice;
    private String deviceId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String value) {
		this.username = value;
	}

	public long getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(long value) {
		this.issuerId = value;
	}

	public long getNewsId() {
		return newsId;
	}

	public void setNewsId(long value) {
		this.newsId = value;
	}

	public String getMobileOS() {
		return mobileOS;
	}

	public void setMobileOS(String value) {
		this.mobileOS = value;
	}

	public String getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(String value) {
		this.mobileDevice = value;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String value) {
		this.deviceId = value;
	}
}
