/*
 * Tests the settings screen and what its choices drive: the rows shown per issuer, the partner
 * picker for proximity alerts, the radius, camera view count and map type dialogs, and the alerts
 * raised by location steps. The tests show that the choices take effect once the settings screen
 * is left, which is when Device.ProximityAlerts counts the registered alerts anew. The list
 * positions used are item 1 for alerts on or off, item 2 for the picker, item 3 for the radius,
 * item 5 for the camera count, item 6 for the map type and item 8 for login.
 */
package cc.catalysts.eeuro.android;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.catalysts.eeuro.shared.entities.IssuerExportDto;

import static cc.catalysts.eeuro.android.Device.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Settings: the screen, the partner picker, radius, map view and camera view count, proximity alerts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static EeuroApplication app() {
        return (EeuroApplication) RuntimeEnvironment.getApplication();
    }

    private static Device settings() throws Exception {
        Device device = Device.start();
        device.step("back");
        device.step("click mainBtnSettings");
        return device;
    }


    @Test
    public void settingsShowTheirBlocksAndTheLoginEntry() throws Exception {
        Device device = settings();
        // These are the defaults: radius 500 m, 10 partners at once, plain map, logged out.
        has(device.screen(), "title_bar_text: Settings", "| Proximity alerts", "| Alerts on", "| Radius - 500 m",
                "| Camera view", "| Partners shown at once | 10", "| Map type - Map", "| Not logged in | Tap to log in");
        has(device.step("item 8"), "== LoginActivity");
        device.step("web login anna anna123");
        // After login the screen returns to settings and shows the user.
        has(device.screen(), "== SettingsActivity", "| Logged in as anna | Tap to log anna out");
    }

    @Test
    public void anIssuerWithoutGeofencingOrAnonymousHasNeitherBlock() throws Exception {
        Device device = Device.start();
        device.step("back");
        IssuerExportDto issuer = app().getIssuer();
        // An issuer without currency and anonymous leaves only the map type row.
        issuer.setWithoutCurrency(true);
        issuer.setAnonymous(true);
        String screen = device.step("click mainBtnSettings");
        has(screen, "list: 1 rows", "| Map type - Map");
        assertFalse(screen, screen.contains("Proximity") || screen.contains("Camera view") || screen.contains("Login"));
        // leaving still refreshes the (absent) alerts
        has(device.step("back"), "== EeuroMainActivity");
    }

    @Test
    public void partnerPickerStoresTheCheckedPartnersAndTheSummaryCountsThem() throws Exception {
        Device device = settings();
        // The picker reuses the partner list, with a checkbox on each row.
        has(device.step("item 2"), "== AdvantagesActivity", "title_bar_text: Partners to tell me about",
                "[0] | Café Donau | 10% off every coffee | Food - Café [ ]");
        device.step("check 0");
        has(device.step("check 1"), "Café [x]", "Books [x]", "Cinema [ ]");
        has(device.step("back"), "== SettingsActivity", "| Partners to tell me about | 2 partners chosen");
        // The ids are sorted before comparing, because the order they are stored in is not
        // checked.
        assertArrayEquals(new long[]{101, 102}, sorted(app().getPreferences().getProximityNotificationPartners()));

        // the checked partners come back checked; quick select all, then none
        has(device.step("item 2"), "Café [x]", "Books [x]", "Cinema [ ]");
        has(device.step("menu item_list_quick_select"), "[0] Choose all", "[1] Choose none");
        has(device.step("dialog 0"), "Cinema [x]", "Sport [x]");
        has(device.step("back"), "| 4 partners chosen");
        device.step("item 2");
        device.step("menu item_list_quick_select");
        has(device.step("dialog 1"), "Café [ ]");
        has(device.step("back"), "| No partners chosen");
        // Choosing none stores an empty array.
        assertEquals(0, app().getPreferences().getProximityNotificationPartners().length);
    }

    private static long[] sorted(long[] ids) {
        // Sorting works on a copy, so the stored array keeps its order.
        long[] s = ids.clone();
        java.util.Arrays.sort(s);
        return s;
    }

    @Test
    public void radiusMapViewAndCameraViewCountAreStoredAndUsed() throws Exception {
        Device device = settings();
        device.step("item 3");
        // Radius option 0 is 250 m. Option 1, used further down, is 500 m.
        has(device.step("dialog 0"), "| Radius - 250 m");
        device.step("item 5");
        has(device.step("dialog 0"), "| Partners shown at once | 5");
        device.step("item 6");
        has(device.step("dialog 1"), "| Map type - Satellite");
        device.step("back");
        has(device.step("click mainBtnEnvironment"), "mapview: satellite");
        device.step("back");
        device.step("click mainBtnAR");
        // Reads the camera activity's private arMaxDisplayObjs field by reflection: it is 5, the
        // count chosen above.
        java.lang.reflect.Field count = device.top().getClass().getDeclaredField("arMaxDisplayObjs");
        count.setAccessible(true);
        assertEquals(5, count.getInt(device.top()));

        // the radius bounds the alerts: 345 m from branch 1002 alerts at 500 m only
        device.step("back");
        device.step("click mainBtnSettings");
        // Turns alerts on and picks partner 102 for them.
        device.step("item 1");
        device.step("item 2");
        device.step("check 1");
        device.step("back");
        device.step("back");
        // At 250 m there is no alert. Setting 500 m and leaving settings then alerts at once.
        assertFalse(device.step("location 48.3100 14.2845").contains("notification 0"));
        device.step("click mainBtnSettings");
        device.step("item 3");
        device.step("dialog 1");
        has(device.step("back"), "notification 0: Buchhandlung Lentos is nearby");
    }

    @Test
    public void proximityAlertNotifiesOpensThePartnerAndIsRemoved() throws Exception {
        Device device = settings();
        has(device.step("item 1"), "| Alerts on | Tell me when I am near a chosen partner [x]");
        device.step("item 2");
        device.step("check 1");
        device.step("check 2");
        device.step("back");
        device.step("item 3");
        device.step("dialog 0");
        device.step("back");
        // partner 102 has two branches, 103 one
        assertEquals(3, Device.ProximityAlerts.count());

        // Only one notification appears, for branch 1002 of partner 102.
        String screen = device.step("location 48.3069 14.2845");
        has(screen, "notification 0: Buchhandlung Lentos is nearby | Buchhandlung Lentos Lentos Altstadt");
        assertFalse(screen, screen.contains("notification 1"));
        screen = device.step("notification 0");
        has(screen, "== PartnerDetailActivity", "partners/102.detail.html");
        // The opened page's intent carries the branch that alerted.
        assertEquals(1002, device.top().getIntent().getLongExtra("branchId", -1));

        // turned off: no alerts left, walking back in shows nothing new
        device.step("back");
        device.step("click mainBtnSettings");
        has(device.step("item 1"), "| Alerts on | Tell me when I am near a chosen partner [ ]");
        device.step("back");
        assertEquals(0, Device.ProximityAlerts.count());
        // Notifications are cleared, then the device walks out and back in. Nothing alerts while
        // alerts are off.
        cancelNotifications();
        device.step("location 48.2900 14.2845");
        assertFalse(device.step("location 48.3069 14.2845").contains("notification 0"));

        // on again, then no partners: their alerts are removed too
        device.step("click mainBtnSettings");
        device.step("item 1");
        device.step("back");
        // Turning alerts back on registers the three again.
        assertEquals(3, Device.ProximityAlerts.count());
        device.step("click mainBtnSettings");
        device.step("item 2");
        device.step("menu item_list_quick_select");
        device.step("dialog 1");
        device.step("back");
        device.step("back");
        // Choosing no partners and leaving settings removes every alert.
        assertEquals(0, Device.ProximityAlerts.count());
    }

    @Test
    public void aPartnerAlertsOnceForItsBranchesAndAgainAfterLeaving() throws Exception {
        Device device = Device.start();
        device.step("back");
        // standing at branch 1002 when the alerts are set up (radius 500 m): the device alerts at once
        device.step("location 48.3069 14.2845");
        device.step("click mainBtnSettings");
        device.step("item 1");
        device.step("item 2");
        device.step("check 1");
        // Leaving the picker for settings sets up the alerts, which alert at once.
        has(device.step("back"), "== SettingsActivity", "notification 0: Buchhandlung Lentos is nearby");
        // leaving settings (alerts set up anew) does not alert again
        cancelNotifications();
        assertFalse(device.step("back").contains("notification 0"));
        // half way to branch 1003 both radii hold: no second alert for the same partner
        assertFalse(device.step("location 48.31075 14.2844").contains("notification 0"));
        // Moving on to branch 1003's position stays within the partner's radius.
        device.step("location 48.3146 14.2843");
        // out of both, then back in: alerts again
        device.step("location 48.2900 14.2845");
        has(device.step("location 48.3069 14.2845"), "notification 0: Buchhandlung Lentos is nearby");
    }

    @Test
    public void theAlertsAreRegisteredAgainWhenThePhoneRestarts() throws Exception {
        Device device = settings();
        device.step("item 1");
        device.step("item 2");
        device.step("check 1");
        device.step("back");
        device.step("back");
        // After a simulated restart the alerts work again without a visit to settings.
        device.step("reboot");
        has(device.step("location 48.3069 14.2845"), "notification 0: Buchhandlung Lentos is nearby");
    }

    /** The user swipes the notifications away. */
    private static void cancelNotifications() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
