/*
 * Response type that checkQrCode deserializes into, holding a validity flag plus a partner id and
 * a branch id.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

public class CheckQrCodeResponseDto implements Serializable {
	/**
	 * All three fields are primitives, so unset values read as 0 or false.
	 */
	private long partnerId;
	private long branchId;
	private boolean valid;

	public long getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(long value) {
		this.partnerId = value;
	}

	public long getBranchId() {
		return branchId;
	}

	public void setBranchId(long value) {
		this.branchId = value;
	}

	public boolean getValid() {
		return valid;
	}

	public void setValid(boolean value) {
		this.valid = value;
	}
}
