/*
 * Drives the news feature of the app through Device, a scripted phone: each test starts the app,
 * sends text steps (clicks, swipes, pushes, network switches) and checks the screen text that each
 * step returns. Device.admin changes what the server holds, and the "push" step delivers push
 * messages. The helper page reads back the cached page file that the web view loaded, and
 * shownDialogs counts Robolectric's open dialogs. Step order matters, because each step acts on
 * whatever screen the previous one left.
 */
package cc.catalysts.eeuro.android;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Row of news item 1 with its fields joined by " | ". Tests append " | New" or a newline to
     * check whether the row still carries the unread marker.
     */
    private static final String ROW_CINEMA = "[1] | Cinema night | Cinema night | Double points on Tuesday. | 02.05.2024";

    @Test
    public void listNewestFirstAndDetailPagesFromTheServer() throws Exception {
        Device device = Device.start();
        // The first "back" leaves the welcome page. The main menu then counts three unread news.
        assertTrue(device.step("back").contains("main_text_news_count: 3"));
        String list = device.step("click mainBtnNews");
        // Item 1, still marked " | New", is followed directly by item 2 on the next line, so the
        // list is newest first.
        assertTrue(list, list.contains(ROW_CINEMA + " | New\n  [2] | A free scoop at the Hauptplatz"));
        assertTrue(list, list.contains("[3] | Welcome to Donau Card | Welcome | Collect points and redeem them at our partners. | 01.03.2024 | New"));

        // Item 1 opens the detail activity. page() then reads the HTML file its web view loaded.
        String detail = device.step("item 1");
        assertTrue(detail, detail.startsWith("== EeuroNewsDetailActivity"));
        assertTrue(page(detail), page(detail).contains("<h1>Cinema night</h1>"));
        // The title-bar arrows step through the news in list order: down goes from item 1 to item
        // 2, up goes back.
        assertTrue(page(device.step("click titleBtnDown")).contains("<h1>A free scoop at the Hauptplatz</h1>"));
        assertTrue(page(device.step("click titleBtnUp")).contains("<h1>Cinema night</h1>"));
        // read and cached: the page opens without the server
        device.step("network off");
        assertTrue(page(device.step("click titleBtnDown")).contains("<h1>A free scoop at the Hauptplatz</h1>"));
        device.step("network on");

        // Back on the list, row 1 ends in a newline with no " | New", so opening an item marks it
        // read.
        list = device.step("back");
        assertTrue(list, list.contains(ROW_CINEMA + "\n"));
        assertTrue(list, list.contains("Redeem your ice cream voucher this week. | 10.04.2024\n"));
        // Items 1 and 2 were opened, so the count drops from 3 to 1.
        assertTrue(device.step("back").contains("main_text_news_count: 1"));
    }

    @Test
    public void pullToRefreshLoadsWhatTheServerGotSinceButNotOffline() throws Exception {
        Device device = Device.start();
        device.step("back");
        device.step("click mainBtnNews");
        // The news is added on the server after the list was loaded, so only a pull can bring it
        // in.
        Device.admin("news", "{\"issuerId\":1,\"title\":\"Concert\",\"name\":\"Brucknerhaus\",\"contentPreview\":\"Tonight\","
                + "\"html\":\"<html><body><h1>Concert</h1></body></html>\"}");

        // The drag goes downward (y from 150 to 450), which is the pull gesture. The new item
        // takes row 1 and the older rows move down by one.
        String list = device.step("swipe 100 150 100 450");
        assertTrue(list, list.contains("[1] | Concert | Brucknerhaus | Tonight | "));
        assertTrue(list, list.contains("[2] | Cinema night"));

        device.step("network off");
        // a page not read yet can't be had offline
        String detail = device.step("item 1");
        // The unread page is not in the cache, so the detail shows the bundled failure page
        // instead.
        assertTrue(detail, detail.contains("page file:///android_asset/export1/load_news_failed.html"));
        device.step("back");
        list = device.step("swipe 100 150 100 450");
        // An offline pull puts a "No connection" row at index 0.
        assertTrue(list, list.contains("[0] | No connection"));
        // back online, the next pull loads again
        device.step("network on");
        Device.admin("news", "{\"issuerId\":1,\"title\":\"Opera\",\"html\":\"<h1>Opera</h1>\"}");
        list = device.step("swipe 100 150 100 450");
        assertTrue(list, list.contains("| Opera |"));
        // 5 is the 3 seeded news plus the two added here. The failed offline open left the new
        // item 1 unread.
        assertTrue(device.step("back").contains("main_text_news_count: 5"));
    }

    @Test
    public void settingsDialogMarksAllReadAndTurnsNotificationsOff() throws Exception {
        Device device = Device.start();
        device.step("back");
        device.step("click mainBtnNews");
        String dialog = device.step("click title_bar_btn_right");
        // The right title-bar button opens a two-option dialog.
        assertTrue(dialog, dialog.contains("[0] Mark all as read\n  [1] Turn notifications off"));
        String list = device.step("dialog 0");
        // Option 0 clears every unread marker, and the main menu then hides its counter entirely.
        assertFalse(list, list.contains("| New"));
        String main = device.step("back");
        assertFalse(main, main.contains("main_text_news_count"));

        // off: no notification for a push, and the device leaves the push service once the settings are stored
        device.step("click mainBtnNews");
        device.step("click title_bar_btn_right");
        device.step("dialog 1");
        // After option 1 the same dialog entry reads "on", so the option toggles.
        assertTrue(device.step("click title_bar_btn_right").contains("[1] Turn notifications on"));
        device.step("dialog cancel");
        // The push arguments are title, issuer name, news id and issuer id, as the assertions of
        // the later tests show.
        assertFalse(device.step("push Concert Donau 12 1").contains("notification 0"));
        // Turning notifications off does not unregister right away. Unregistering happens only
        // after the settings screen has been visited and left.
        assertTrue(app().getPreferences().isGcmRegistered());
        device.step("back");
        device.step("click mainBtnSettings");
        device.step("back");
        assertFalse(app().getPreferences().isGcmRegistered());
        // After unregistering, the registrar holds an empty registration id.
        assertEquals("", GCMRegistrar.getRegistrationId(app()));
    }

    @Test
    public void registersForPushAndAPushOpensItsNews() throws Exception {
        Device device = Device.start();
        // registered at start: the server took the push service's token
        assertTrue(app().getPreferences().isGcmRegistered());
        assertFalse(GCMRegistrar.getRegistrationId(app()).isEmpty());
        // The token stored in the preferences is the registrar's own id.
        assertEquals(GCMRegistrar.getRegistrationId(app()), app().getPreferences().getGcmToken());

        device.step("back");
        // admin answers with the new item's id as text.
        long id = Long.parseLong(Device.admin("news", "{\"issuerId\":1,\"title\":\"Concert\",\"name\":\"Brucknerhaus\",\"html\":\"<html><body><h1>Concert</h1></body></html>\"}"));
        String screen = device.step("push Concert Donau " + id + " 1");
        assertTrue(screen, screen.contains("notification 0: Donau | Concert"));
        screen = device.step("notification 0");
        // the news is loaded first, then its page opens
        assertTrue(screen, screen.startsWith("== EeuroNewsDetailActivity"));
        assertTrue(page(screen), page(screen).contains("<h1>Concert</h1>"));
        // Opening the notification removes it.
        assertFalse(screen, screen.contains("notification 0"));
        // The detail sits above the news list, where the pushed item is row 1.
        assertTrue(device.step("back").contains("[1] | Concert | Brucknerhaus"));
    }

    @Test
    public void aPushOfAnotherIssuerOpensThatIssuersNews() throws Exception {
        Device device = Device.start();
        device.step("back");
        device.step("push Start Steyr 21 2");
        String screen = device.step("notification 0");
        assertTrue(page(screen), page(screen).contains("<h1>Steyr Bonus starts</h1>"));
        // Following another issuer's push switches the app's current issuer.
        assertEquals(2, app().getIssuerId());
    }

    @Test
    public void pushServiceErrorsShowTheErrorDialog() throws Exception {
        Device device = Device.start();
        device.step("back");
        // Without an account, push registration fails. The error dialog checked below reports
        // this.
        device.step("account off");
        // notifications off and on again, each stored by the settings screen: the app registers anew
        for (int i = 0; i < 2; i++) {
            device.step("click mainBtnNews");
            device.step("click title_bar_btn_right");
            device.step("dialog 1");
            device.step("back");
            device.step("click mainBtnSettings");
            device.step("back");
        }
        // screen() reads the current screen without taking a step.
        String dialog = device.screen();
        assertTrue(dialog, dialog.startsWith("== EeuroDialogActivity"));
        assertTrue(dialog, dialog.contains("Error | Push notifications need an account on this device."));
        // away and back before answering (the issuer choice, which a second resume opens, was made): still the one dialog
        app().getPreferences().setInvalidIssuerSelectShown(true);
        device.step("home");
        assertEquals(1, shownDialogs());
        // OK on the account error opens the system sync settings outside the app, and no
        // registration is recorded.
        assertTrue(device.step("dialog ok").contains("opened outside the app: #Intent;action=android.settings.SYNC_SETTINGS"));
        assertFalse(app().getPreferences().isGcmRegistered());

        // Sends the push service's registration result with an error extra directly to the app's
        // package and category. settle lets the broadcast be handled before the screen is read.
        app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app().getPackageName())
                .addCategory(app().getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"), null);
        device.settle();
        dialog = device.screen();
        assertTrue(dialog, dialog.contains("Error | Push notifications could not be set up."));
        // Unlike the account error, OK here stays inside the app.
        assertFalse(device.step("dialog ok").contains("opened outside the app"));
    }

    /**
     * ShadowDialog lists every dialog ever shown. Only those still showing are counted, so
     * dismissed ones are left out.
     */
    private static int shownDialogs() {
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown += d.isShowing() ? 1 : 0;
        }
        return shown;
    }

    private static EeuroApplication app() {
        return (EeuroApplication) RuntimeEnvironment.getApplication();
    }

    /** The page the shown web view loaded, read from the news cache. */
    private static String page(String screen) throws Exception {
        // With (?s) the pattern spans lines, and the greedy leading .* selects the last
        // "activity_webview: page" token. Without a match the whole screen text is returned
        // unchanged, and URI.create then fails on its spaces.
        String uri = screen.replaceAll("(?s).*activity_webview: page (\\S+).*", "$1");
        // Reads the whole cached file behind the file: URI as UTF-8.
        return new String(Files.readAllBytes(new File(URI.create(uri)).toPath()), "UTF-8");
    }

}
