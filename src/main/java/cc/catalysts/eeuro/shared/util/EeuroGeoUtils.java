package cc.catalysts.eeuro.shared.util;

import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PointDto;

/**
 * Geographic helpers: great-circle distances in kilometres and the positions of branches.
 */
public class EeuroGeoUtils {

	/** Mean earth radius in kilometres */
	public static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * Great-circle distance (haversine) in kilometres between two positions given in degrees.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Great-circle distance in kilometres between two points.
	 */
	public static double distance(PointDto a, PointDto b) {
		return distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
	}

	/**
	 * The position of a branch; latitude or longitude are null when the branch has none.
	 */
	public static PointDto getLocation(PartnerBranchExportDto branch) {
		PointDto point = new PointDto();
		point.setLatitude(branch.getLatitude());
		point.setLongitude(branch.getLongitude());
		return point;
	}

	/**
	 * The position of a branch group.
	 */
	public static PointDto getLocation(GroupedBranchExportDto group) {
		PointDto point = new PointDto();
		point.setLatitude(group.getLatitude());
		point.setLongitude(group.getLongitude());
		return point;
	}
}
