package cc.catalysts.eeuro.android.util.geo;

/**
 * Is an interface which must implemented by all locations which will be put in a QuadTree. 
 */
public interface ILocation {
	
	/**
	 * X-coordinate of the location. (e.g. longitude)
	 * @return x-coordinate of the location.
	 */
	public double getX();
	
	/**
	 * Y-coordinate of the location. (e.g. latitude)
	 * @return y-coordinate of the location.
	 */
	public double getY();

}
