/*
 * Request body that PartnerHttpClient.redeemVouchers posts: code and credentials, issuer id,
 * device details, an onStartup flag and a list of VoucherDto entries.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;
import java.util.List;

public class RedeemVouchersDto implements Serializable {

	private String code;
	private String username;
	/**
	 * The password is held as plain text alongside the other fields.
	 */
	private String password;
	/**
	 * issuerId reads 0 until set, as a primitive long.
	 */
	private long issuerId;
	private String mobileOS;
	private String mobileDevice;
	private String deviceId;
	/**
	 * Primitive flag, false unless set.
	 */
	private boolean onStartup;
	/**
	 * Stored by reference; a null list stays null rather than becoming empty.
	 */
	private List<VoucherDto> vouchers;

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

	public boolean getOnStartup() {
		return onStartup;
	}

	public void setOnStartup(boolean value) {
		this.onStartup = value;
	}

	public List<VoucherDto> getVouchers() {
		return vouchers;
	}

	public void setVouchers(List<VoucherDto> value) {
		this.vouchers = value;
	}
}
