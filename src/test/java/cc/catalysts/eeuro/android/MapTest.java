/*
 * Robolectric tests of the partner map, driven through Device steps whose screen text lists the
 * map view (type, centre, zoom, pin count), each pin or tappable view with its position, and the
 * balloon fields. The helper at() pulls a position out of that text so a later "tap x y" step can
 * hit a pin, the zoom control or a balloon, and field() reads private members by reflection to
 * reach the search worker and the location listeners. Tests cover regrouping on zoom and pan, the
 * centre button, search including a result that ends after the box was cleared, cleanup on close,
 * the satellite setting, balloons, a partner's own map, and the repository's group search.
 */
package cc.catalysts.eeuro.android;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cc.catalysts.cp.android.util.BackgroundHelper;
import cc.catalysts.cp.android.util.BackgroundTask;
import cc.catalysts.eeuro.android.activity.environment.EnvironmentActivity;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;

import static cc.catalysts.eeuro.android.Device.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The map of partners: pins, centre button, search, satellite, balloons, map of a partner. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {


    /** Where the map screen says to tap the pin or the view whose line starts with the text: "x y". */
    private static String at(String screen, String what) {
        // Matches a line indented by two spaces that starts with pin or tap, then the text, then
        // anything up to " @x,y" on that line; for example "  pin Kino am Graben @120,340" with
        // what "Kino am Graben" yields "120 340". Pattern.quote keeps characters such as +
        // literal.
        Matcher m = Pattern.compile("  (?:pin|tap) " + Pattern.quote(what) + "[^\n]* @(\\d+),(\\d+)").matcher(screen);
        // Only the first match is used; the message carries the whole screen so a missing target
        // can be seen.
        assertTrue(what + " not on " + screen, m.find());
        return m.group(1) + " " + m.group(2);
    }

    /** A private field's value. */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // a field declared elsewhere fails the test with NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }


    @Test
    public void mapShowsTheBranchGroupsInViewAndRegroupsThemOnZoomAndPan() throws Exception {
        Device device = Device.atMainMenu();
        String map = device.step("click mainBtnEnvironment");
        // no location yet: the issuer's area, where the café, the ice cream and a bookshop crowd into one pin
        has(map, "mapview: map, centre 48.31000,14.28000, zoom 13, 4 pins", "pin 3 advantages @",
                "pin Kino am Graben", "pin Radverleih Pöstlingberg");

        // The + control raises the zoom from 13 to 14, which splits the three-advantage pin: two
        // advantages stay grouped and the bookshop's Altstadt branch gets its own pin.
        String zoomed = device.step("tap " + at(map, "+"));
        has(zoomed, "zoom 14, ", "pin 2 advantages @", "pin Buchhandlung Lentos Lentos Altstadt @");

        // Dragging 100 pixels to the right moves the centre west: the longitude drops from
        // 14.28000 to 14.27142 while the latitude stays, bringing the Urfahr branch into view and
        // the two-advantage group out of it.
        String panned = device.step("swipe 100 300 200 300");
        has(panned, "centre 48.31000,14.27142, zoom 14, ", "pin Buchhandlung Lentos Lentos Urfahr @");
        assertFalse(panned, panned.contains("pin 2 advantages"));
    }

    @Test
    public void centreButtonGoesToTheIssuersAreaThenToTheUser() throws Exception {
        Device device = Device.atMainMenu();
        // Without a location fix the map centres on the issuer's area at zoom 13 and says so in a
        // toast.
        has(device.step("click mainBtnEnvironment"), "centre 48.31000,14.28000, zoom 13", "toast: Your location is not known yet.");
        device.step("location 48.305 14.285");
        // With a position set, the centre button goes to the user at zoom 16, where the
        // two-advantage group is in view.
        has(device.step("click title_bar_btn_right"), "centre 48.30500,14.28500, zoom 16, ", "pin 2 advantages");
    }

    @Test
    public void searchShowsOnlyTheMatchingGroups() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnEnvironment");
        // Typing filters the groups: only the cinema's pin remains, and the zoom stays at 13.
        String found = device.step("type search_box_edit Kino");
        has(found, "zoom 13, 1 pins", "pin Kino am Graben");
        // a branch's name matches too
        has(device.step("type search_box_edit lentos urfahr"), "1 pins", "pin Buchhandlung Lentos Lentos Urfahr");
        // type with no text clears the box, and all four pins return.
        has(device.step("type search_box_edit"), "zoom 13, 4 pins");
        // a search that ends after the box was cleared is dropped (the worker is held until then)
        final CountDownLatch hold = new CountDownLatch(1);
        ((BackgroundHelper) field(device.top(), "searchHelper")).addItem(new BackgroundTask(0) {
            @Override
            public void onDoBackgroundWork() throws Exception {
                hold.await();
            }
        });
        TextView box = (TextView) device.top().findViewById(R.id.search_box_edit);
        box.setText("Kino");
        // Kino and then the empty text are set while the worker is held; the Kino result must not
        // replace the cleared state.
        box.setText("");
        // Releasing the latch lets the held task end and the waiting searches run; settle then
        // delivers their results.
        hold.countDown();
        device.settle();
        has(device.screen(), "zoom 13, 4 pins");
    }

    @Test
    public void closedMapLeavesNoLocationListenerNorSearchThread() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnEnvironment");
        Activity map = device.top();
        // The same searchHelper field is cast to Thread here so the test can join it after the map
        // closes.
        Thread search = (Thread) field(map, "searchHelper");
        device.step("back");
        // The application's private locationListeners list must no longer hold the closed map
        // activity.
        assertFalse(((List<?>) field(RuntimeEnvironment.getApplication(), "locationListeners")).contains(map));
        // join waits up to five seconds; the thread must have ended by then, not merely be idle.
        search.join(5000);
        assertFalse(search.isAlive());
    }

    @Test
    public void mapOpenedBeforeTheDataIsLoadedCanBePaused() throws Exception {
        // no issuer loaded: the map asks for the issuer choice and is paused under it
        Robolectric.buildActivity(EnvironmentActivity.class).setup().pause();
    }

    @Test
    public void satelliteFromTheMenuIsKeptAsTheMapViewSetting() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnEnvironment");
        has(device.step("menu item_toggle_map_view"), "mapview: satellite");
        device.step("back");
        // Reopening the map keeps satellite, so the toggle is stored beyond the activity.
        has(device.step("click mainBtnEnvironment"), "mapview: satellite");
        device.step("back");
        has(device.step("click mainBtnSettings"), "Map type - Satellite");
        device.step("item 6");
        // item 6 opens the map type entry and dialog 0 picks its first choice, which the reopened
        // map shows as map.
        device.step("dialog 0");
        device.step("back");
        has(device.step("click mainBtnEnvironment"), "mapview: map,");
    }

    @Test
    public void balloonOfAPinShowsLabelAndDistanceAndOpensThePartnersOrTheList() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnEnvironment");
        device.step("location 48.305 14.285");
        String map = device.step("click title_bar_btn_right");

        // The balloon's sub text gives the distance from the user's position 48.305,14.285 to the
        // group as 134 m.
        String balloon = device.step("tap " + at(map, "2 advantages"));
        has(balloon, "balloon_item_title: 2 advantages", "balloon_item_snippet: Café Donau, Free ice cream",
                "balloon_item_sub_text: 134 m");
        // two partners: the list of them (the voucher stays on its own list)
        String list = device.step("tap " + at(balloon, "BalloonOverlayView"));
        has(list, "== AdvantagesActivity", "list: 1 rows", "Café Donau");

        map = device.step("back");
        balloon = device.step("tap " + at(map, "Buchhandlung Lentos Lentos Altstadt"));
        has(balloon, "balloon_item_title: Buchhandlung Lentos Lentos Altstadt");
        // A pin for a single branch opens its partner's detail page, 102, instead of a list.
        has(device.step("tap " + at(balloon, "BalloonOverlayView")), "== PartnerDetailActivity", "partners/102.detail.html");
    }

    @Test
    public void partnerPageOpensTheMapCentredOnThePartnersNearestBranch() throws Exception {
        Device device = Device.atMainMenu();
        String map = device.step("click mainBtnEnvironment");
        device.step("location 48.305 14.285");
        device.step("tap " + at(map, "Kino am Graben"));
        has(device.step("tap " + at(device.screen(), "BalloonOverlayView")), "partners/103.detail.html");
        // The detail page's right title button opens the map titled with the partner, centred on
        // its branch at zoom 16 with only that branch's pin.
        String partnerMap = device.step("click title_bar_btn_right");
        has(partnerMap, "== EnvironmentActivity", "title_bar_text: Kino am Graben",
                "centre 48.30310,14.28980, zoom 16, 1 pins", "pin Kino am Graben");
    }

    @Test
    public void openBalloonStaysWhileItsGroupIsShownAndStillOpensItsPartner() throws Exception {
        Device device = Device.atMainMenu();
        String map = device.step("click mainBtnEnvironment");
        device.step("tap " + at(map, "Kino am Graben"));
        // zooming in reorders the pins; the balloon is kept, and still stands for the cinema
        String zoomed = device.step("tap " + at(map, "+"));
        has(zoomed, "zoom 14", "balloon_item_title: Kino am Graben");
        // Tapping the kept balloon still leads to partner 103's page.
        has(device.step("tap " + at(zoomed, "BalloonOverlayView")), "partners/103.detail.html");
        map = device.step("back");
        // a search that drops the group closes it
        String other = device.step("type search_box_edit Radverleih");
        assertFalse(other, other.contains("balloon_item_title"));
    }

    @Test
    public void groupSearchMatchesPartnerAndBranchTermsWithinTheCategories() throws Exception {
        Device.atMainMenu();
        // The repository is queried directly; atMainMenu has already loaded the issuer's data.
        IIssuerRepository rep = RepositoryFactory.getIssuerRepository();
        // one of the two partners at a spot: a group of its own there
        List<GroupedBranchExportDto> ice = new ArrayList<GroupedBranchExportDto>(rep.searchGroupedBranches("free", null));
        assertEquals(1, ice.size());
        assertEquals("[105]", ice.get(0).getPartnerIds().toString());
        assertEquals(1006, ice.get(0).getFirstPartnerBranchId());
        // every term must match, the partner or the branch nearest to the group
        List<GroupedBranchExportDto> urfahr = new ArrayList<GroupedBranchExportDto>(rep.searchGroupedBranches("Lentos Urfahr", null));
        assertEquals(1, urfahr.size());
        assertEquals(1003, urfahr.get(0).getFirstPartnerBranchId());
        // the categories filter: cinema and sport
        Collection<GroupedBranchExportDto> multi = rep.searchGroupedBranches(null, new long[]{3, 4});
        List<Long> partners = new ArrayList<Long>();
        for (GroupedBranchExportDto g : multi) {
            partners.addAll(g.getPartnerIds());
        }
        assertEquals("[103, 104]", partners.toString());
    }
}
