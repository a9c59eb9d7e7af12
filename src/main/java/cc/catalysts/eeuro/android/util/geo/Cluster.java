package cc.catalysts.eeuro.android.util.geo;

import java.util.List;

/**
 * Locations of a QuadTree query that lie close together and are shown as one.
 */
public class Cluster {
	List<ILocation> locations;

	public List<ILocation> getLocations() {
		return locations;
	}
}
