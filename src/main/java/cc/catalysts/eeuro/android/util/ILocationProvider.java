package cc.catalysts.eeuro.android.util;

import android.location.Location;

import cc.catalysts.eeuro.android.EeuroApplication;

/**
 * This can be used to decouple the GPSProvider from the UI and the activities. The activities can
 * rely on this interface,
 * and the EeuroApplication will implement and provide this interface
 */
public interface ILocationProvider {
	/**
	 * Listeners are registered through the application, which owns the GPSProvider.
	 */
	void addLocationListener(final EeuroApplication.LocationListener locListener);

	void removeLocationListener(final EeuroApplication.LocationListener locListener);

	/**
	 * Returns whether a location provider could be started.
	 */
	boolean startLocationService();

	void stopLocationService();

	Location getCurrentLocation();
	
}
