/*
 * Lets a location's view show a new distance without rebuilding.
 */
package cc.catalysts.eeuro.android.view.ar;

public interface IDistanceDisplay {
    void updateDistance(double distance);
}
