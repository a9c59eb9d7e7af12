package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

/**
 * A position in degrees; latitude and longitude are null when unknown.
 */
public class PointDto implements Serializable {

	private Double latitude;
	private Double longitude;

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
}
