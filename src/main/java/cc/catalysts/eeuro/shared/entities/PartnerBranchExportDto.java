/*
 * Carries one branch as plain properties for serialization and holds no logic, so every value is
 * whatever the sender set. Latitude and longitude are boxed Doubles so a missing position stays
 * null, and EeuroGeoUtils.getLocation copies them unchanged into a PointDto.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;
import java.util.List;

/**
 * Export of one branch of a partner: its address, position (may be unset) and fixed QR code.
 */
public class PartnerBranchExportDto implements Serializable {

	/**
	 * A primitive, so an unset id reads as 0, not null.
	 */
	private long id;
	private String name;
	private String town;
	private String zipcode;
	private String qrcode;
	private Double latitude;
	private Double longitude;
	/**
	 * Null when unset; the setter keeps the given list itself.
	 */
	private List<Long> sourceIds;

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

	public String getTown() {
		return town;
	}

	public void setTown(String value) {
		this.town = value;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String value) {
		this.zipcode = value;
	}

	public String getQrcode() {
		return qrcode;
	}

	public void setQrcode(String value) {
		this.qrcode = value;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double value) {
		this.latitude = value;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double value) {
		this.longitude = value;
	}

	public List<Long> getSourceIds() {
		return sourceIds;
	}

	public void setSourceIds(List<Long> value) {
		this.sourceIds = value;
	}
}
