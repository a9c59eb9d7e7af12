/*
 * Checks how ARLocation instances behave as entries in ARBackgroundHelper's genQueue and as
 * HashMap keys. Two distinct locations must both be queued whether or not an origin has been set.
 * Points at equal distance on opposite sides must not collapse into one. A location must stay
 * findable under the same key after its origin changes.
 */
package cc.catalysts.eeuro.android.view.ar;

import android.location.Location;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cc.catalysts.eeuro.android.util.ar.BalloonARLocation;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Locations of the camera overlay as the view helper's queue and the radar's map hold them. */
@RunWith(RobolectricTestRunner.class)
public class ARLocationTest {

    /**
     * Only the coordinates differ between the locations built here.
     */
    private static ARLocation at(double latitude, double longitude) {
        return new BalloonARLocation(latitude, longitude, -1, "", "");
    }

    @Test
    public void distinctLocationsAreAllQueuedAndKeptApartWithOrWithoutAnOrigin() {
        // The adapter never makes a view, because the test looks only at the helper's queue.
        ARViewAdapter adapter = new ARViewAdapter() {
            @Override
            public View generateView(ARLocation location, View convertView) {
                return null;
            }
        };
        // no origin yet
        ARBackgroundHelper helper = new ARBackgroundHelper(adapter, 5, 25);
        helper.addLocation(at(48.31, 14.28));
        helper.addLocation(at(48.30, 14.29));
        assertEquals(2, helper.genQueue.size());

        // east and west of the origin, at the same distance
        ARLocation east = at(48.30, 14.29), west = at(48.30, 14.27);
        Location origin = new Location("");
        origin.setLatitude(48.30);
        origin.setLongitude(14.28);
        east.setFromLocation(origin);
        west.setFromLocation(origin);
        helper = new ARBackgroundHelper(adapter, 5, 25);
        helper.addLocation(east);
        helper.addLocation(west);
        // Adding east a second time must not grow the queue, so the count stays at 2 for the two
        // distinct points.
        helper.addLocation(east);
        assertEquals(2, helper.genQueue.size());
        Map<ARLocation, String> radar = new HashMap<>();
        radar.put(east, "east");
        radar.put(west, "west");
        assertEquals(2, radar.size());

        // a location stays the same key when the origin moves
        Location moved = new Location("");
        moved.setLatitude(48.305);
        moved.setLongitude(14.28);
        // Moving the origin 0.005 degrees north changes east's distance from it. The map must
        // still find east under the key it was stored with.
        east.setFromLocation(moved);
        assertEquals("east", radar.get(east));
    }
}
