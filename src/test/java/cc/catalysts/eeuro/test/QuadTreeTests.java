/*
 * Compares a brute-force radius search with a QuadTree box query over the same 10,000 grid points,
 * printing timings and counts rather than asserting anything. One Timer is restarted around each
 * phase in turn: the linear scan, building the tree, and the repeated tree queries. The clusters
 * from the last tree query are printed for manual inspection.
 */
package cc.catalysts.eeuro.test;

import android.test.AndroidTestCase;

import cc.catalysts.eeuro.android.util.geo.Cluster;
import cc.catalysts.eeuro.android.util.geo.GeoLocation;
import cc.catalysts.eeuro.android.util.geo.ILocation;
import cc.catalysts.eeuro.android.util.geo.QuadTree;

import java.util.ArrayList;
import java.util.List;

public class QuadTreeTests extends AndroidTestCase {

    /**
     * Squared Euclidean distance, which avoids a square root because callers compare it against
     * the squared radius.
     */
    private double getDistanceSquared(GeoLocation a, GeoLocation b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        return dx * dx + dy * dy;
    }

    public void testQueryWithinPerformance() throws Throwable {
        Timer timer = new Timer();

        // Builds a 100 by 100 grid of integer points with coordinates 0 to 99, giving 10,000
        // locations.
        int locationVectorSize = 100;
        int queryCount = 100;
        double radius = 1;

        List<GeoLocation> allLocations = new ArrayList<>();
        for (int x = 0; x < locationVectorSize; x++) {
            for (int y = 0; y < locationVectorSize; y++) {
                allLocations.add(new GeoLocation(x, y));
            }
        }

        System.out.println("Locations: " + allLocations.size());
        System.out.println("Queries: " + queryCount);

        // Integer division puts the center at (50, 50).
        GeoLocation center = new GeoLocation(locationVectorSize / 2, locationVectorSize / 2);

        timer.start();
        for (int i = 0; i < queryCount; i++) {
            // Basic query within by iteration over all elements
            double radSq = radius * radius;
            List<GeoLocation> result = new ArrayList<>();
            for (GeoLocation loc : allLocations) {
                // With radius 1 this matches five points: (50, 50) and its four axis neighbours.
                if (getDistanceSquared(loc, center) <= radSq) {
                    result.add(loc);
                }
            }
        }
        timer.stop().println("linear");

        timer.start();
        // Construction is timed on its own so that it is not counted in the query timing below.
        QuadTree<GeoLocation> quadTree = new QuadTree<GeoLocation>(allLocations);
        timer.stop().println("build quadtree");
        System.out.println("quad nodes: " + quadTree.getNodeCount());
        System.out.println("quad max depth: " + quadTree.getMaxDepth());

        timer.start();
        // Keeps the result of the last iteration so that it can be printed after the loop.
        List<Cluster> quadResult = null;
        for (int i = 0; i < queryCount; i++) {
            // The box starts one radius below and left of the center, with width and height each
            // equal to the diameter, covering (49, 49) to (51, 51) around the linear scan's circle.
            quadResult = quadTree.queryWithin(center.getX() - radius, center.getY() - radius, 2 * radius, 2 * radius, 4.0);

            // The printing sits inside the timed loop, so its cost is included in the "query
            // quadtree" time, but it happens only once.
            if (i + 1 == queryCount) {
                System.out.println("Result size: " + quadResult.size());
                int clusterIndex = 0;
                // clusterIndex is incremented after each use, so cluster numbering starts at 0.
                for (Cluster cluster : quadResult) {
                    System.out.println("Cluster " + (clusterIndex++) + ": size = " + cluster.getLocations().size());
                    for (ILocation loc : cluster.getLocations()) {
                        System.out.println(" " + loc.getX() + ", " + loc.getY());
                    }
                }
            }
        }
        timer.stop().println("query quadtree");
        System.out.println("Quad root count: " + quadTree.getRootCount());
    }
}
