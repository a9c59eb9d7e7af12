/*
 * Mutable bean pairing an issuer id with a device id and a token string; its accessors only store
 * and return the fields.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

public class RegisterPushClientDto implements Serializable {
	private long issuerId;
	private String deviceId;
    /**
     * The token is plain text with no format check.
     */
    private String token;

    public long getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(long value) {
        this.issuerId = value;
    }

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
}
