/*
 * Runs the app under Robolectric through the Device helper, whose step sends a text command and
 * returns the resulting screen as text that assertions search. The tests cover login, failed
 * login, logout, login from a page link, a fixed-username issuer, the startup refresh of a new
 * day, a voucher larger than the server's balance, and an app-data update. Some tests first change
 * server-side state by posting JSON to a server on localhost:8095, then check what the app stores
 * in EeuroPreferences and shows.
 */
package cc.catalysts.eeuro.android;

import android.webkit.WebView;

import cc.catalysts.eeuro.android.util.EeuroPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The exact message shown after rejected credentials.
     */
    private static final String WRONG_CREDENTIALS = "Login failed: wrong user name or password.";

    private static EeuroApplication app() {
        return (EeuroApplication) RuntimeEnvironment.getApplication();
    }

    private static EeuroPreferences prefs() {
        return app().getPreferences();
    }

    /** A call to the server stand-in, as another client of the issuer's server makes it. */
    private static void server(String path, String json) throws Exception {
        // The server's port is fixed, unlike the test servers above.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8095" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        // Requiring 200 makes a rejected setup call fail the test at once, before the app is
        // checked.
        assertEquals(200, c.getResponseCode());
    }

    private static String login(Device device, String user, String password) throws Exception {
        // Opens the login page first, then submits the name and password, returning the screen
        // after submitting.
        assertTrue(device.step("web toLogin").startsWith("== LoginActivity"));
        return device.step("web login " + user + " " + password);
    }

    @Test
    public void loginShowsTheServersCredits() throws Exception {
        Device device = Device.start();
        String about = login(device, "anna", "anna123");
        // The screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(about, about.contains("toast: Logged in."));
        assertTrue(about, about.contains("welcome.html?accountValue=100&isLoggedIn=true"));
        assertTrue(device.step("back").contains("main_text_account: Point account: 100"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysLoggedOut() throws Exception {
        Device device = Device.start();
        String screen = login(device, "anna", "anna124");
        assertTrue(screen, screen.contains(WRONG_CREDENTIALS));
        // A rejected login must store neither the logged-in flag nor a username.
        assertFalse(prefs().isLoggedIn());
        assertEquals(null, prefs().getUsername());
    }

    @Test
    public void logoutFromTheLoginScreen() throws Exception {
        Device device = Device.start();
        login(device, "anna", "anna123");
        device.step("back");
        assertTrue(device.step("click mainBtnSettings").contains("Logged in as anna"));
        assertTrue(device.step("item 8").contains("title_bar_btn_right (button)"));
        assertTrue(device.step("click title_bar_btn_right").contains("toast: Logged out."));
        assertTrue(device.step("back").contains("main_text_account: Not signed in yet"));
        assertEquals(null, prefs().getUsername());
    }

    @Test
    public void pageLinkWithActionParametersLogsIn() throws Exception {
        Device device = Device.start();
        device.step("web toLogin");
        WebView web = (WebView) device.top().findViewById(cc.catalysts.cp.android.R.id.activity_webview);
        // Calls the web view client directly with a login URL whose query holds the action and
        // credentials; it must return true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "file:///android_asset/export1/login.html?action=login&username=anna&password=anna123"));
        // Lets the login started by the link finish before the stored state is read.
        device.settle();
        assertTrue(prefs().isLoggedIn());
        assertEquals(100, prefs().getAccountValue());
    }

    @Test
    public void fixedUsernameTakesThePasswordAsUserName() throws Exception {
        Device device = Device.start();
        app().setIssuerId(2);
        // After switching to issuer 2 the app data is loaded again from the top activity.
        app().startLoading(device.top());
        device.settle();
        // With issuer 2 a plain user name with the number is refused.
        assertTrue(login(device, "visitor", "20001").contains(WRONG_CREDENTIALS));
        assertFalse(prefs().isLoggedIn());
        device.step("dialog ok");
        // Logging in as "Member" with the number succeeds, and the number is stored as the
        // username.
        String about = device.step("web login Member 20001");
        assertTrue(about, about.contains("accountValue=30&isLoggedIn=true"));
        assertEquals("20001", prefs().getUsername());
    }

    @Test
    public void startupCallOfANewDayStoresWhatTheServerKnows() throws Exception {
        Device device = Device.start();
        login(device, "bernd", "bernd123");
        device.step("back");
        // since yesterday: bernd charged 10 points elsewhere, and a news item came
        prefs().setLastUsageDate(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        // Clearing these values means the ones checked below can only have come from the server.
        prefs().setRedeemCode(null);
        prefs().setRedeemedPartnerVoucherIds(null);
        server("/api/charge", "{\"code\":\"CHARGE10\",\"username\":\"bernd\",\"password\":\"bernd123\",\"issuerId\":1}");
        server("/admin/news", "{\"issuerId\":1,\"title\":\"Concert\",\"html\":\"<p>Tonight</p>\"}");

        // Going to the settings and back to the main screen leads the app to refresh its account
        // data.
        device.step("click mainBtnSettings");
        String main = device.step("back");
        assertTrue(main, main.contains("main_text_account: Point account: 15"));
        assertTrue(main, main.contains("main_text_news_count: 4"));
        assertEquals("M4T8RZ", prefs().getRedeemCode());
        assertArrayEquals(new long[]{105}, prefs().getRedeemedPartnerVoucherIds());
        // The last usage date must have been renewed within the last 600000 ms, that is 10
        // minutes.
        assertTrue(System.currentTimeMillis() - prefs().getLastUsageDate().getTime() < 600000);
    }

    @Test
    public void voucherBeyondTheServersCreditsEmptiesTheAccount() throws Exception {
        Device device = Device.start();
        login(device, "anna", "anna123");
        device.step("back");
        // anna spent 95 points on another phone
        server("/api/redeemvoucher", "{\"username\":\"anna\",\"password\":\"anna123\",\"issuerId\":1,"
                + "\"vouchers\":[{\"partnerId\":101,\"value\":95}]}");
        // After 95 of 100 points were spent on the server only 5 remain there, so this voucher of
        // 10 exceeds the server's balance.
        assertTrue(app().createVoucher(101, 1001, false, 10));
        device.settle();
        // The account shows 0 rather than a negative value.
        assertTrue(device.screen(), device.screen().contains("main_text_account: Point account: 0\n"));
        assertEquals("Your account is empty.", ShadowToast.getTextOfLatestToast());
        // Running out of points does not log the user out.
        assertTrue(prefs().isLoggedIn());
    }

    @Test
    public void newerAppDataFromTheServerIsDownloadedAndShown() throws Exception {
        Device device = Device.start();
        device.step("back");
        // A POST with an empty body to the app-data endpoint for issuer 1 is the setup step on the
        // server.
        server("/admin/appdata?issuerId=1", "");
        device.step("click mainBtnSettings");
        device.step("back");
        // The downloaded version must be "2" once the main screen is shown again.
        assertEquals("2", app().getIssuer().getLatestAppDataVersion());
        String list = device.step("click mainBtnAdvantages");
        // The advantages list must now contain an entry from the new data.
        assertTrue(list, list.contains("[0] | Café Donaublick |"));
    }
}
