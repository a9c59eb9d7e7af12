/*
 * Converts between map GeoPoints, which hold integer micro-degrees, and PointDto degree values by
 * scaling with E6FAC, and measures the distance between two GeoPoints by converting them back to
 * degrees for EeuroGeoUtils.
 */
package cc.catalysts.eeuro.android.core.util;

import cc.catalysts.eeuro.shared.entities.PointDto;
import cc.catalysts.eeuro.shared.util.EeuroGeoUtils;

import com.google.android.maps.GeoPoint;

public class GeoUtils {
	public static final double E6FAC = 1e6;

	public static GeoPoint getGeoPoint(final PointDto point) {
		// A null point maps to (0, 0); the int cast truncates toward zero, so 48.1234567 degrees
		// becomes 48123456.
		return point == null ? new GeoPoint(0, 0) : new GeoPoint((int) (point.getLatitude() * E6FAC), (int) (point.getLongitude() * E6FAC));
	}

	public static double distance(final GeoPoint start, final GeoPoint end) {
		// A null at either end yields 0.0 instead of calling EeuroGeoUtils.
		return start == null || end == null ? 0.0 : EeuroGeoUtils.distance(start.getLatitudeE6() / E6FAC, start.getLongitudeE6() / E6FAC,
				end.getLatitudeE6() / E6FAC, end.getLongitudeE6() / E6FAC);
	}

	public static PointDto getPointDto(final GeoPoint geoPoint) {
		PointDto point = new PointDto();
		point.setLatitude(geoPoint.getLatitudeE6() / E6FAC);
		point.setLongitude(geoPoint.getLongitudeE6() / E6FAC);
		return point;
	}
}
