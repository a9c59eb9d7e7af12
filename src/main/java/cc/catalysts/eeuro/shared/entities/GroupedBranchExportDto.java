/*
 * Mutable bean for one point given by latitude and longitude, with a header and a detail label,
 * the id of a first partner branch and a list of partner ids. IssuerExportDto carries these in its
 * groupedBranches list.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;
import java.util.List;

public class GroupedBranchExportDto implements Serializable {

	private double latitude;
	private double longitude;
	private String headerLabel;
	private String detailLabel;
	private long firstPartnerBranchId;
	/**
	 * The setter stores the given list reference and the getter returns it, so changes through
	 * either are shared with the caller.
	 */
	private List<Long> partnerIds;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double value) {
		this.latitude = value;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double value) {
		this.longitude = value;
	}

	public String getHeaderLabel() {
		return headerLabel;
	}

	public void setHeaderLabel(String value) {
		this.headerLabel = value;
	}

	public String getDetailLabel() {
		return detailLabel;
	}

	public void setDetailLabel(String value) {
		this.detailLabel = value;
	}

	public long getFirstPartnerBranchId() {
		return firstPartnerBranchId;
	}

	public void setFirstPartnerBranchId(long value) {
		this.firstPartnerBranchId = value;
	}

	public List<Long> getPartnerIds() {
		return partnerIds;
	}

	public void setPartnerIds(List<Long> value) {
		this.partnerIds = value;
	}
}
