package cc.catalysts.eeuro.android.util.geo;

/**
 * A plain location given by its coordinates.
 */
public class GeoLocation implements ILocation {
	private final double x;
	private final double y;

	public GeoLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}
}
