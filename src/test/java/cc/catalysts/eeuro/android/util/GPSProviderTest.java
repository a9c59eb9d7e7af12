/*
 * Robolectric tests of GPSProvider against the shadow LocationManager, which lets a test switch
 * providers on or off and list each provider's requests. One test reads back the request that
 * startLocationService registers for GPS. The other checks the PendingIntent that
 * addProximityAlert returns when the same alert is added a second time.
 */
package cc.catalysts.eeuro.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.catalysts.eeuro.android.util.exception.NoGpsProviderAvailableException;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The location service's registrations, and proximity alerts. */
@RunWith(RobolectricTestRunner.class)
public class GPSProviderTest {

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void gpsSwitchedOffIsListenedToAtTheAskedPace() throws Exception {
        // Network is on and GPS is off. The try below accepts either outcome of
        // startLocationService, because only the requests registered before any exception are
        // checked.
        shadowOf(manager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // GPS switched off: it is listened to, to hear it switched on
        shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        try {
            new GPSProvider(RuntimeEnvironment.getApplication()).startLocationService(5000, 25);
        } catch (NoGpsProviderAvailableException e) {
            // the device's best coarse provider is GPS as well
        }
        // Exactly one GPS request must exist, with the 5000 ms interval and the 25 m minimum
        // distance passed in above.
        List<LocationRequest> gps = shadowOf(manager()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, gps.size());
        assertEquals(5000, gps.get(0).getIntervalMillis());
        assertEquals(25f, gps.get(0).getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void anAlertAddedAgainCarriesItsNewExtras() {
        GPSProvider provider = new GPSProvider(RuntimeEnvironment.getApplication());
        provider.addProximityAlert(48.3, 14.28, 500, new Intent().putExtra("branchId", 1002L), 7);
        // Same coordinates, radius and request code 7, but a different extra. The returned
        // PendingIntent must carry branchId 1003, so the second call has to replace the first
        // intent's extras rather than keep them.
        PendingIntent again = provider.addProximityAlert(48.3, 14.28, 500, new Intent().putExtra("branchId", 1003L), 7);
        assertEquals(1003L, shadowOf(again).getSavedIntent().getLongExtra("branchId", -1));
    }
}
