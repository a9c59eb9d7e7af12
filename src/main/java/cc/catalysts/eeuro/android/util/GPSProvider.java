package cc.catalysts.eeuro.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.eeuro.android.service.GeofencingService;
import cc.catalysts.eeuro.android.util.exception.NoGpsProviderAvailableException;
import cc.catalysts.eeuro.shared.entities.PointDto;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides location updates from the GPS provider, falling back to a coarse provider, and
 * notifies registered handlers on every update.
 */
public class GPSProvider implements LocationListener {

	/**
	 * Intent action used for proximity (geofencing) alerts
	 */
	public static final String ACTION_PROXIMITY = "cc.catalysts.eeuro.android.PROXIMITY_ALERT";

	/**
	 * Only the latest non-null location is kept; handlers receive just a signal and read it
	 * through getCurrentLocation.
	 */
	private Location location = null;
	private LocationProvider provider;
	private LocationManager manager;
	private Context context;
	private List<Handler> updateHandlers;
	public static final int MSG_UPDATE_LOCATION = 0;
	private long minTime;
	private float minDistance;
	private boolean serviceStarted = false;

	public GPSProvider(final Context context) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("GPSProvider.context can't be null!");
		}
		this.context = context;
		updateHandlers = new ArrayList<Handler>();
	}

	private static Criteria getCoarseCriteria() {
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setSpeedRequired(false);
		c.setAltitudeRequired(false);
		return c;
	}

	/**
	 * Initializes the LocationListener
	 *
	 * @param minTime Minimum time in ms between updates of the position
	 * @param minDistance Minimum distance in m between updates of the position
	 */
	public void startLocationService(final long minTime, final float minDistance)
			throws NoGpsProviderAvailableException {
		if (serviceStarted) {
			//drop the previous registration before restarting
			stopListening();
		}

		provider = getManager().getProvider(LocationManager.GPS_PROVIDER);
		// When GPS is disabled, GPS updates are still requested at the same intervals, so that
		// onProviderEnabled hears when it is switched on, while a coarse provider is looked up.
		if (provider == null || !manager.isProviderEnabled(provider.getName())) {
			if (provider != null) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
			}
			final String coarseProviderName = manager.getBestProvider(getCoarseCriteria(), false);
			if (coarseProviderName != null) {
				provider = manager.getProvider(coarseProviderName);
			}
		}
		// Fails if the fallback provider is also missing or disabled.
		if (provider == null || !manager.isProviderEnabled(provider.getName())) {
			throw new NoGpsProviderAvailableException("No Location provider available");
		}
		this.minTime = minTime;
		this.minDistance = minDistance;
		startListening();
		// The last known fix is sent to the handlers right away, if one exists.
		setLocation(manager.getLastKnownLocation(provider.getName()));
		serviceStarted = true;
		MiscUtils.toastDebug(context,
				"Accuracy: " + (getProviderAccuracy() == Criteria.ACCURACY_COARSE ? "Coarse" :
						"Fine"), false);
	}

	public boolean getSingleLocation(final LocationListener listener, final boolean fineLocation)
			throws NoGpsProviderAvailableException {

		String providerName = fineLocation ? LocationManager.GPS_PROVIDER :
				LocationManager.NETWORK_PROVIDER;
		if (providerName == null || !getManager().isProviderEnabled(providerName)) {
			throw new NoGpsProviderAvailableException("No Location provider available");
		}
		boolean requested = false;
		try {
			// A NoSuchMethodError from platforms without requestSingleUpdate is caught, and false
			// is returned.
			getManager().requestSingleUpdate(providerName, listener, null);
			requested = true;
		}
		catch (NoSuchMethodError e) {
		}
		return requested;
	}

	public void getSingleLocation(final boolean fineLocation)
			throws NoGpsProviderAvailableException {
		getSingleLocation(this, fineLocation);
	}

	private LocationManager getManager() {
		if (manager == null) {
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		return manager;
	}

	/**
	 * Starts continuously listening.
	 */
	public void startListening() throws NoGpsProviderAvailableException {
		if (provider != null) {
			if (manager.isProviderEnabled(provider.getName())) {
				manager.requestLocationUpdates(provider.getName(), minTime, minDistance, this);
			} else {
				// If the chosen provider has been disabled, the service restarts to pick a new
				// provider; this can throw.
				startLocationService(minTime, minDistance);
			}
		}
	}

	/**
	 * Stops continuously listening.
	 */
	public void stopListening() {
		if (manager != null) {
			manager.removeUpdates(this);
		}
	}

	/**
	 * Registers a proximity alert (geofence) around the given position. The alert is delivered to
	 * the GeofencingService.
	 *
	 * @param latitude
	 * @param longitude
	 * @param distance in meter
	 * @param extras Extras for Intent
	 * @param identifier needed as requestCode to identify the PendingIntent when removing that
	 *           geofence
	 */
	public PendingIntent addProximityAlert(final double latitude, final double longitude,
			final float distance, final Intent extras, final int identifier) {
		Intent proximityIntent = new Intent(context, GeofencingService.class);
		proximityIntent.setAction(ACTION_PROXIMITY);
		proximityIntent.putExtras(extras);
		// The requestCode identifier must match when the alert is removed; an existing intent with
		// the same identifier gets the new extras.
		final PendingIntent pend = PendingIntent.getService(context, identifier, proximityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// An expiration of -1 keeps the alert until it is removed.
		getManager().addProximityAlert(latitude, longitude, distance, -1, pend);
		return pend;
	}

	public void removeProximityAlert(PendingIntent intent) {
		getManager().removeProximityAlert(intent);
	}

	private void setLocation(Location location) {
		if (location != null) {
			this.location = location;
			notifyHandlers();
		}
	}

	public Location getCurrentLocation() {
		return location;
	}

	public GeoPoint getCurrentPoint() {
		// Degrees are converted to the integer microdegrees GeoPoint uses; for example, 48.123456
		// becomes 48123456.
		return location != null ? new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6)) : null;
	}

	public PointDto getCurrentPointDto() {
		PointDto loc = null;
		if (location != null) {
			loc = new PointDto();
			loc.setLatitude(location.getLatitude());
			loc.setLongitude(location.getLongitude());
		}
		return loc;
	}

	public int getProviderAccuracy() {
		return provider == null ? -1 : provider.getAccuracy();
	}

	@Override
	public void onLocationChanged(final Location loc) {
		setLocation(loc);
	}

	private void notifyHandlers() {
		final String text = String
				.format("Location update: %.5f, %.5f, accuracy: %.5f m", location.getLatitude(),
						location.getLongitude(), location.getAccuracy());
		MiscUtils.toastDebug(context, text, false);
		Log.d(this.getClass().getSimpleName(), text);
		for (final Handler h : updateHandlers) {
			final Message msg = Message.obtain();
			msg.what = MSG_UPDATE_LOCATION;
			h.sendMessage(msg);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Restarts only when the service is running and GPS is not already the active provider, to
		// switch from coarse to GPS.
		if (LocationManager.GPS_PROVIDER.equals(provider) && serviceStarted &&
				(this.provider == null || !this.provider.getName().equals(provider))) {
			Log.d(GPSProvider.class.getSimpleName(), "GPS was just activated");
			try {
				startLocationService(minTime, minDistance);
			}
			catch (NoGpsProviderAvailableException e) {
				Log.d(GPSProvider.class.getSimpleName(), "Still couldn't start listening to GPS");
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(this.getClass().getSimpleName(), provider + " changed it's status to " + status);
	}

	public String getProviderName() {
		return provider == null ? null : provider.getName();
	}

	public void addHandler(final Handler handler) {
		updateHandlers.add(handler);
	}

	public void removeHandler(final Handler handler) {
		updateHandlers.remove(handler);
	}

}
