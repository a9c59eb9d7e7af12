/*
 * Request body that NewsClient.registerPushClientAndroid posts, carrying a device id, a token and
 * an issuer id that defaults to 0.
 */
package cc.catalysts.cp.shared.entities;

import java.io.Serializable;

/**
 * Data Transfer Object for registering pushclients.
 * 
 */
public class PushClientDto implements Serializable {

	private String deviceId;
	private String token;
	private long issuerId;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String value) {
		this.deviceId = value;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String value) {
		this.token = value;
	}

	public long getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(long value) {
		this.issuerId = value;
	}

}
