/*
 * Tests how QuadTree is built and how it answers box queries, with and without a cluster size.
 * Locations go in as flat x,y pairs, and clusters come out as lists of "x,y" strings. Each
 * assertion therefore compares the whole grouping and its order, and the boxes passed in behave as
 * x, y, width and height with the upper edges excluded.
 */
package cc.catalysts.eeuro.android.util.geo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QuadTreeTest {

	/**
	 * Reads consecutive values as x and y, so an odd count of arguments fails on the missing y.
	 */
	private static QuadTree<GeoLocation> tree(double... xy) {
		List<GeoLocation> locations = new ArrayList<GeoLocation>();
		for (int i = 0; i < xy.length; i += 2) {
			locations.add(new GeoLocation(xy[i], xy[i + 1]));
		}
		return new QuadTree<GeoLocation>(locations);
	}

	/** "x,y" of each location, per cluster */
	private static List<List<String>> points(List<Cluster> clusters) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (Cluster cluster : clusters) {
			List<String> points = new ArrayList<String>();
			for (ILocation loc : cluster.getLocations()) {
				points.add(loc.getX() + "," + loc.getY());
			}
			result.add(points);
		}
		return result;
	}

	@Test
	public void keepsEveryLocationWhereverItLies() {
		// The three points lie on different sides of the origin, some with negative coordinates.
		// All must be counted at the root and found by the box from -10,-10 sized 20 by 20.
		QuadTree<GeoLocation> tree = tree(5, 5, -3, 7, 2, -4);
		assertEquals(3, tree.getRootCount());
		assertEquals(3, tree.queryWithin(-10, -10, 20, 20).size());
	}

	@Test
	public void withoutClusterSizeEachLocationInTheBoxIsItsOwnCluster() {
		// The box runs from 1,1 to 3,3 with its upper edges left out, so 3,3 drops out. Only 1,1
		// and 2,2 come back, each in a cluster of its own.
		QuadTree<GeoLocation> tree = tree(0, 0, 1, 1, 2, 2, 3, 3, 10, 10);
		assertEquals(Arrays.asList(Arrays.asList("1.0,1.0"), Arrays.asList("2.0,2.0")),
				points(tree.queryWithin(1, 1, 2, 2)));
	}

	@Test
	public void nearbyLocationsFormOneCluster() {
		QuadTree<GeoLocation> tree = tree(0, 0, 100, 100, 0.5, 0.5, 100.5, 100, 1, 0);
		// With cluster size 10, the three points near the origin form one cluster and the two near
		// 100,100 form a second, in that order. The second query's box starts at x 0.2, so 0,0 is
		// cut from its cluster.
		List<List<String>> clusters = points(tree.queryWithin(-1, -1, 110, 110, 10));
		assertEquals(Arrays.asList(Arrays.asList("0.0,0.0", "0.5,0.5", "1.0,0.0"),
				Arrays.asList("100.0,100.0", "100.5,100.0")), clusters);
		// only the part of a cluster inside the box counts
		assertEquals(Arrays.asList(Arrays.asList("0.5,0.5", "1.0,0.0")),
				points(tree.queryWithin(0.2, -1, 5, 5, 10)));
	}
}
