package cc.catalysts.eeuro.android;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cc.catalysts.eeuro.android.util.ar.BalloonARLocation;
import cc.catalysts.eeuro.android.view.CameraView;
import cc.catalysts.eeuro.android.view.ar.ARBackgroundHelper;
import cc.catalysts.eeuro.android.view.ar.ARLocation;
import cc.catalysts.eeuro.android.view.ar.AROverlay;
import cc.catalysts.eeuro.android.view.ar.RadarOverlay;

import static cc.catalysts.eeuro.android.Device.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The camera view at the Lentos Altstadt branch in Linz: groups within 1.5 km are Lentos Altstadt
 * (west), Café Donau with Free ice cream (south), Kino am Graben (south-east) and Lentos Urfahr (north,
 * 863 m); Radverleih Talstation lies 1.9 km to the north-west.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private static final String URFAHR = "balloon_item_title: Buchhandlung Lentos Lentos Urfahr";
    private static final String RADVERLEIH = "balloon_item_title: Radverleih Pöstlingberg Radverleih Talstation";

    private static Device cameraView() throws Exception {
        Device device = Device.start();
        device.step("back");
        device.step("location 48.3069 14.2858");
        return device;
    }


    private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    private static <T extends View> List<T> views(Device device, Class<T> type) {
        return views(device.top().getWindow().getDecorView(), type, new ArrayList<T>());
    }

    /** Horizontal centre of the shown balloon with that title. */
    private static int balloonCentre(Device device, String title) {
        for (BalloonOverlayView<?> b : views(device, BalloonOverlayView.class)) {
            if (title.endsWith(b.getItem().getTitle())) {
                return ((RelativeLayout.LayoutParams) b.getLayoutParams()).leftMargin + b.getMeasuredWidth() / 2;
            }
        }
        throw new AssertionError("no balloon " + title);
    }

    private static int radarPoints(Device device) {
        return views(device, RadarOverlay.class).get(0).getChildCount();
    }

    /** The needle's rotation in degrees, from its image matrix. */
    private static double needle(Device device) {
        ImageView needle = (ImageView) views(device, AROverlay.class).get(0).getChildAt(2);
        float[] m = new float[9];
        needle.getImageMatrix().getValues(m);
        return Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    @Test
    public void showsBalloonsOfTheGroupsInTheViewsDirectionWithRadarAndNeedle() throws Exception {
        Device device = cameraView();
        has(device.step("click mainBtnAR"), "== CameraARActivity", "textViewDistance: 1.5 km",
                "textViewMaxDistance: 20.0 km", "text_overlay_text: Waiting for the orientation sensor");
        String north = device.step("orientation 0 0 -90");
        has(north, URFAHR, "balloon_item_sub_text: 863 m");
        assertFalse(north, north.contains("Waiting") || north.contains("Café") || north.contains("Radverleih"));
        // every group within the distance is a point on the radar, whatever the direction
        assertEquals(4, radarPoints(device));
        assertEquals(-90, needle(device), 0.5);
    }

    @Test
    public void sliderChangesTheDistanceAndTurningTheBalloons() throws Exception {
        Device device = cameraView();
        device.step("click mainBtnAR");
        String near = device.step("orientation 340 0 -90");
        has(near, URFAHR);
        assertFalse(near, near.contains(RADVERLEIH));

        String far = device.step("seek seekBarDistance 4750");
        has(far, "textViewDistance: 5.0 km", RADVERLEIH);
        assertEquals(5, radarPoints(device));
        // placed by bearing: Radverleih (323°) left of the view's direction (340°), right of it at 300°
        int middle = device.top().getWindow().getDecorView().getWidth() / 2;
        assertTrue(balloonCentre(device, RADVERLEIH) < middle);
        device.step("orientation 300 0 -90");
        assertTrue(balloonCentre(device, RADVERLEIH) > middle);

        String east = device.step("orientation 90 0 -90");
        assertFalse(east, east.contains("balloon_item_title"));
        assertEquals(-180, needle(device), 0.5);
    }

    @Test
    public void tapOnABalloonOpensThePartnerOrTheListOfTheGroup() throws Exception {
        Device device = cameraView();
        device.step("click mainBtnAR");
        device.step("orientation 0 0 -90");
        has(device.step("click balloon_item_title"), "== PartnerDetailActivity", "partners/102.detail.html");

        has(device.step("back"), "== CameraARActivity");
        // the group of Café Donau and Free ice cream, 115 m to the south, shows within 250 m
        device.step("orientation 165 0 -90");
        has(device.step("seek seekBarDistance 0"), "textViewDistance: 250 m", "balloon_item_title: 2 advantages",
                "balloon_item_snippet: Café Donau, Free ice cream");
        String list = device.step("click balloon_item_title");
        // the partner list of the group (the voucher partner stays on the issuer's voucher list)
        has(list, "== AdvantagesActivity", "[0] | Café Donau");
    }

    @Test
    public void theBalloonLiesAtItsPlaceAndShowsTheDistanceFromWhereTheUserNowIs() throws Exception {
        Device device = cameraView();
        device.step("click mainBtnAR");
        device.step("orientation 0 0 -90");
        BalloonOverlayView<?> balloon = views(device, BalloonOverlayView.class).get(0);
        // the map point is in microdegrees: Lentos Urfahr lies in Linz, about 48.31 N 14.29 E
        assertEquals(48.31, balloon.getItem().getPoint().getLatitudeE6() / 1E6, 0.01);
        assertEquals(14.29, balloon.getItem().getPoint().getLongitudeE6() / 1E6, 0.01);
        // 122 m to the north, Lentos Urfahr is that much nearer
        String moved = device.step("location 48.3080 14.2858");
        has(moved, URFAHR, "balloon_item_sub_text: 742 m");
    }

    /** The overlays' helper threads that are running. */
    private static Set<Thread> helpers() {
        Set<Thread> helpers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ARBackgroundHelper && t.isAlive()) {
                helpers.add(t);
            }
        }
        return helpers;
    }

    @Test
    public void closingTheScreenEndsTheOverlaysHelperThreadAndItsLocationUpdates() throws Exception {
        Device device = cameraView();
        Set<Thread> before = helpers();
        device.step("click mainBtnAR");
        device.step("orientation 0 0 -90");
        Set<Thread> started = helpers();
        started.removeAll(before);
        assertEquals(1, started.size());
        BalloonARLocation urfahr = null;
        for (ARLocation loc : views(device, AROverlay.class).get(0).getObjects()) {
            if (URFAHR.endsWith(loc.toString())) {
                urfahr = (BalloonARLocation) loc;
            }
        }
        assertEquals("863 m", urfahr.getDistanceText());

        device.step("back");
        device.step("location 48.3080 14.2858");
        // the closed screen's overlay hears no more of the position
        assertEquals("863 m", urfahr.getDistanceText());
        Thread helper = started.iterator().next();
        helper.join(2000);
        assertFalse(helper.isAlive());
    }

    @Test
    public void surfaceMadeAgainWhileTheCameraCannotBeOpenedLeavesTheScreenRunning() throws Exception {
        Device device = cameraView();
        device.step("click mainBtnAR");
        CameraView camera = views(device, CameraView.class).get(0);
        // the surface goes while the screen is hidden, and another app takes the camera meanwhile
        camera.surfaceDestroyed(camera.getHolder());
        device.step("nocamera");
        camera.surfaceCreated(camera.getHolder());
        has(device.step("orientation 0 0 -90"), "== CameraARActivity", URFAHR);
    }

    @Test
    public void heldFlatShowsNoBalloonAndWithoutCameraTheNoCameraScreen() throws Exception {
        Device device = cameraView();
        // held flat, the camera looks at the ground: no balloon
        has(device.step("click mainBtnAR"), "text_overlay_text: Waiting for the orientation sensor");
        String flat = device.step("orientation 0 0 0");
        assertFalse(flat, flat.contains("balloon_item_title") || flat.contains("Waiting"));
        has(device.step("orientation 0 0 90"), URFAHR);
        device.step("back");

        device.step("nocamera");
        has(device.step("click mainBtnAR"), "== CameraARActivity", "title_bar_text: Camera view", "No camera available.");
    }

    @Test
    public void closedCameraViewIsNoLongerALocationListener() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnAR");
        Activity camera = device.top();
        device.step("back");
        java.lang.reflect.Field listeners = EeuroApplication.class.getDeclaredField("locationListeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(RuntimeEnvironment.getApplication())).contains(camera));
    }
}
