/*
 * Receives smoothed orientation angles and changes of the device's facing side.
 */
package cc.catalysts.eeuro.android.util;

public interface OrientationListener {
    public void onOrientationChanged(float azimuth, float pitch, float roll);

    public void onSideChanged(OrientationManager.Side side);
}
