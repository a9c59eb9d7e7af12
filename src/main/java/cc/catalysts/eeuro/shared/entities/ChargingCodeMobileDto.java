/*
 * Request body that PartnerHttpClient.issuerCharge posts: a code with user credentials, the issuer
 * id and details of the sending device. It is a mutable bean whose getters and setters read and
 * write the fields directly, with no checks.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

public class ChargingCodeMobileDto implements Serializable {

	private String code;
	private String username;
	private String password;
	/**
	 * A primitive long, so the issuer id reads 0 until set and is never null.
	 */
	private long issuerId;
	
    private String mobileOS;
    private String mobileDevice;
    private String deviceId;
    

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String value) {
		this.username = value;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	public long getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(long value) {
		this.issuerId = value;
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
