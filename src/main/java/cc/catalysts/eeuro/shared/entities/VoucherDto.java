package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

/**
 * One redeemed voucher as stored and sent to the server; branchId is null when the branch is unknown.
 */
public class VoucherDto implements Serializable {

	private Long partnerId;
	private Long branchId;
	private int value;
	private String dateTime;

	public Long getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(Long value) {
		this.partnerId = value;
	}

	public Long getBranchId() {
		return branchId;
	}

	public void setBranchId(Long value) {
		this.branchId = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String value) {
		this.dateTime = value;
	}
}
