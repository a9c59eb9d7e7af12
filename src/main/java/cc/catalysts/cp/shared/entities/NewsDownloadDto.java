/*
 * Request body that NewsClient.downloadNews posts, a plain bean with a getter and setter for each
 * field. Unset strings stay null, and issuerId and newsId default to 0.
 */
package cc.catalysts.cp.shared.entities;

import java.io.Serializable;

public class NewsDownloadDto implements Serializable {

	private String username;
	private long issuerId;
	private long newsId;
	private String mobileOS;
	private String mobileDevice;
	private String deviceId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public long getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(long issuerId) {
		this.issuerId = issuerId;
	}

	public long getNewsId() {
		return newsId;
	}

	public void setNewsId(long newsId) {
		this.newsId = newsId;
	}

	public String getMobileOS() {
		return mobileOS;
	}

	public void setMobileOS(String mobileOS) {
		this.mobileOS = mobileOS;
	}

	public String getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(String mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

}
