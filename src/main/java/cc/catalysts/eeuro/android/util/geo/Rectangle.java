package cc.catalysts.eeuro.android.util.geo;

/**
 * An axis-aligned rectangle in world coordinates; (x, y) is its minimum corner.
 */
public class Rectangle {
	public double x;
	public double y;
	public double width;
	public double height;

	public Rectangle(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Writes the smallest rectangle holding both a and b into dest (which may be a or b); a
	 * rectangle of zero size still counts with its corner.
	 */
	public static void union(Rectangle a, Rectangle b, Rectangle dest) {
		double minX = Math.min(a.x, b.x);
		double minY = Math.min(a.y, b.y);
		double maxX = Math.max(a.x + a.width, b.x + b.width);
		double maxY = Math.max(a.y + a.height, b.y + b.height);
		dest.x = minX;
		dest.y = minY;
		dest.width = maxX - minX;
		dest.height = maxY - minY;
	}

	/**
	 * Whether the point lies inside; the minimum edges belong to the rectangle, the maximum edges
	 * do not.
	 */
	public boolean contains(double px, double py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/**
	 * Whether the two rectangles overlap.
	 */
	public boolean intersects(Rectangle r) {
		return r.x < x + width && x < r.x + r.width && r.y < y + height && y < r.y + r.height;
	}
}
