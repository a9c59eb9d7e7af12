/*
 * Tests EeuroGeoUtils.distance in both its coordinate form and its PointDto form. Also tests
 * EeuroUtils.findNearestBranch on a partner whose branches mix full, empty and half-filled
 * coordinates.
 */
package cc.catalysts.eeuro.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;
import cc.catalysts.eeuro.shared.entities.PointDto;

import java.util.Arrays;

import org.junit.Test;

public class EeuroGeoUtilsTest {

	private static PointDto point(double lat, double lon) {
		PointDto p = new PointDto();
		p.setLatitude(lat);
		p.setLongitude(lon);
		return p;
	}

	/**
	 * Latitude and longitude are boxed Double, so a branch can be built with either one null.
	 */
	private static PartnerBranchExportDto branch(long id, Double lat, Double lon) {
		PartnerBranchExportDto b = new PartnerBranchExportDto();
		b.setId(id);
		b.setLatitude(lat);
		b.setLongitude(lon);
		return b;
	}

	@Test
	public void distanceIsGreatCircleInKilometres() {
		// Vienna to Graz
		assertEquals(144.56, EeuroGeoUtils.distance(48.2082, 16.3738, 47.0707, 15.4395), 0.01);
		// The same pair is passed in reverse order through the PointDto overload, and the result
		// must be the same.
		assertEquals(144.56, EeuroGeoUtils.distance(point(47.0707, 15.4395), point(48.2082, 16.3738)), 0.01);
		// one degree along the equator, across the date line
		assertEquals(111.19, EeuroGeoUtils.distance(0, 179.5, 0, -179.5), 0.01);
		// 10 m: the map keeps an open balloon within 0.01
		assertEquals(0.01, EeuroGeoUtils.distance(48.2082, 16.3738, 48.20829, 16.3738), 0.0001);
	}

	@Test
	public void nearestBranchSkipsBranchesWithoutCoordinates() {
		PartnerExportDto partner = new PartnerExportDto();
		PartnerBranchExportDto graz = branch(1, 47.0707, 15.4395);
		PartnerBranchExportDto linz = branch(2, 48.3069, 14.2858);
		partner.setBranches(Arrays.asList(branch(3, null, null), graz, branch(4, 48.2, null), linz));

		// From 47.8095,13.0550 Linz is nearer than Graz, and from 46.6,14.3 Graz is nearer.
		// Branches 3 and 4 lack a coordinate and must never be returned.
		assertSame(linz, EeuroUtils.findNearestBranch(partner, point(47.8095, 13.0550)));
		assertSame(graz, EeuroUtils.findNearestBranch(partner, point(46.6, 14.3)));
	}
}
