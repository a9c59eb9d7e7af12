/*
 * Mutable bean describing one partner: id, name, rule text, optional category, its branches,
 * display and redemption flags, source ids and an optional validity window given by validFrom and
 * validTo. IssuerExportDto stores these as the values of its partnersMap.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PartnerExportDto  implements Serializable {

	private long id;
    private String name;
    private String rule;
    /**
     * A boxed Long, unlike id, so a partner can have no category and this reads null.
     */
    private Long categoryId;
    /**
     * PartnerBranchExportDto is the element type; the list is stored and returned by reference.
     */
    private List<PartnerBranchExportDto> branches;
    /**
     * These five flags are primitive booleans that read false until set.
     */
    private boolean openingHoursRestriction;
    private boolean showBarcode;
    private boolean useQrCode;
    private boolean showRedemptionCode;
    private boolean voucher;
    private List<Long> sourceIds;
   
    /**
     * validFrom and validTo are mutable Dates that may each be null; nothing here checks that
     * validFrom precedes validTo.
     */
    private Date validFrom;
    
    private Date validTo;

	public long getId() {
		return id;
	}

	public void setId(long value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String value) {
		this.rule = value;
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long value) {
		this.categoryId = value;
	}

	public List<PartnerBranchExportDto> getBranches() {
		return branches;
	}

	public void setBranches(List<PartnerBranchExportDto> value) {
		this.branches = value;
	}

	public boolean getOpeningHoursRestriction() {
		return openingHoursRestriction;
	}

	public void setOpeningHoursRestriction(boolean value) {
		this.openingHoursRestriction = value;
	}

	public boolean getShowBarcode() {
		return showBarcode;
	}

	public void setShowBarcode(boolean value) {
		this.showBarcode = value;
	}

	public boolean getUseQrCode() {
		return useQrCode;
	}

	public void setUseQrCode(boolean value) {
		this.useQrCode = value;
	}

	public boolean getShowRedemptionCode() {
		return showRedemptionCode;
	}

	public void setShowRedemptionCode(boolean value) {
		this.showRedemptionCode = value;
	}

	public boolean getVoucher() {
		return voucher;
	}

	public void setVoucher(boolean value) {
		this.voucher = value;
	}

	public List<Long> getSourceIds() {
		return sourceIds;
	}

	public void setSourceIds(List<Long> value) {
		this.sourceIds = value;
	}
	
	/**
	 * Returns the stored Date instance, so changing it changes this partner.
	 */
	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date value) {
		this.validFrom = value;
	}
	
	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date value) {
		this.validTo = value;
	}
}
