/*
 * Tests the partner features against the app's test server: the partner list with distances,
 * search, sorting, the issuer filter, the voucher list, stepping through partner pages, and
 * redeeming points or vouchers. Each test drives a Device with text steps and checks the returned
 * screen with Device.has. Steps beginning with "web" act on the loaded web page. The query of each
 * loaded page URL carries the account value, the login state and the voucher flags that the tests
 * assert on. The helper server posts directly to the redeem endpoint, so a test can read or change
 * an account's credits without the app.
 */
package cc.catalysts.eeuro.android;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import cc.catalysts.eeuro.android.activity.PartnerDetailActivity;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;

import static cc.catalysts.eeuro.android.Device.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Partner list, search, filters, vouchers list, partner page and redemption. */
@RunWith(RobolectricTestRunner.class)
public class PartnersTest {

    /**
     * Base of the bundled pages. Each page URL checked below starts with it.
     */
    private static final String PAGES = "file:///android_asset/export1/";


    /** What the server stand-in answers a user's redeem call of the given vouchers (a JSON list): credits and redeemed coupons. */
    private static String server(String user, String password, String vouchers) throws Exception {
        // Posts to the test server's redeem endpoint for issuer 1. Values are joined into the JSON
        // unescaped, so callers pass plain names and a valid JSON array. An empty array redeems
        // nothing and only reads back the account.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8095/api/redeemvoucher").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"issuerId\":1,\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"vouchers\":" + vouchers + "}").getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes the Scanner return the whole body as one token. An error
            // status makes getInputStream throw instead.
            return s.useDelimiter("\\A").next();
        }
    }


    @Test
    public void listShowsThePartnersWithDistanceAndNarrowsBySearch() throws Exception {
        Device device = Device.atMainMenu();
        String list = device.step("click mainBtnAdvantages");
        // The partner list shows four rows, with the voucher partner kept out.
        has(list, "title_bar_text: Pay with Points", "list: 4 rows", "[0] | Café Donau | 10% off every coffee | Food - Café\n",
                "[3] | Radverleih Pöstlingberg");
        // the voucher partner has its own list
        assertFalse(list, list.contains("Free ice cream"));
        // A location fix adds distances to the rows: metres below a kilometre, kilometres with one
        // decimal above. Row 0 is unchanged, so this issuer does not sort by distance.
        has(device.step("location 48.3069 14.2858"), "[0] | Café Donau | 10% off every coffee | Food - Café | 115 m",
                "Radverleih Pöstlingberg | One hour of bike rental for 5 points, weekdays only | Sport | 1.9 km");
        // "movie" is a synonym of the cinema category
        has(device.step("type search_box_edit movie"), "list: 1 rows", "[0] | Kino am Graben");
        // the search keeps to the list shown: "ice cream" finds the café but not the voucher
        has(device.step("type search_box_edit ice cream"), "list: 1 rows", "[0] | Café Donau");
    }

    @Test
    public void anIssuerWithoutCurrencySortsByEachNewFixWithPartnersWithoutBranchesLast() throws Exception {
        Device device = Device.atMainMenu();
        EeuroApplication app = (EeuroApplication) RuntimeEnvironment.getApplication();
        app.getIssuer().setWithoutCurrency(true); // such an issuer sorts its list by distance
        device.step("click mainBtnAdvantages");
        // For this issuer the rows are sorted by ascending distance: 96 m, then 115 m.
        has(device.step("location 48.3069 14.2858"), "[0] | Buchhandlung Lentos", "96 m\n  [1] | Café Donau", "115 m\n  [2] | Kino am Graben");
        // the next fix, at the cinema, sorts the list by it
        has(device.step("location 48.3031 14.2898"), "[0] | Kino am Graben");
        // The list activity is kept so the test can check, after it closes, that it stopped
        // listening for fixes.
        android.app.Activity list = device.top();
        device.step("back");
        // Reads the private locationListeners field by reflection. A closed list must no longer be
        // registered in it.
        java.lang.reflect.Field listeners = EeuroApplication.class.getDeclaredField("locationListeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(app)).contains(list));
        // a partner without branches: no distance, last
        RepositoryFactory.getIssuerRepository().getPartnerById(102).setBranches(new ArrayList<>());
        has(device.step("click mainBtnAdvantages"), "[2] | Radverleih Pöstlingberg", "[3] | Buchhandlung Lentos");
    }

    @Test
    public void vouchersHaveTheirOwnList() throws Exception {
        Device device = Device.atMainMenu();
        String list = device.step("click mainBtnAdvantagesVoucher");
        has(list, "title_bar_text: Vouchers", "list: 1 rows", "[0] | Free ice cream |  Voucher  One free scoop per card");
        // The voucher page is opened logged out, with 0 points and isVoucher=true.
        has(device.step("item 0"), "page " + PAGES + "partners/105.detail.html?accountValue=0&isLoggedIn=false&isVoucher=true&isVouched=false");
    }

    @Test
    public void filterOptionsNarrowListAndMapAndResetWhenBothAreOff() throws Exception {
        Device device = Device.atMainMenu();
        // issuer 2 has no QR partner, so its main menu shows the filter button; its filter keys carry its id
        device.step("home");
        device.step("web selectIssuer 2 true");
        device.step("back");
        EeuroApplication app = (EeuroApplication) RuntimeEnvironment.getApplication();
        // Issuer 2's branch tree starts with two roots.
        assertEquals(2, app.getBranchTree().getRootCount());
        device.step("click title_bar_btn_right");
        // The filter screen shows Single checked and Multi unchecked.
        has(device.step("item 1"), "title_bar_text: Filter", "Single [x]", "Multi [ ]");
        device.step("back");
        // The filter narrows both the list and the branch tree to one entry.
        has(device.step("click mainBtnAdvantages"), "list: 1 rows", "[0] | Bäckerei Stadtplatz");
        assertEquals(1, app.getBranchTree().getRootCount());
        device.step("back");

        device.step("click title_bar_btn_right");
        // Unchecking the remaining option leaves nothing chosen. Leaving the screen then warns,
        // and after OK the filter resets, so both rows and both roots come back.
        device.step("item 0");
        has(device.step("back"), "== FilterOptionsActivity", "dialog: Nothing chosen");
        device.step("dialog ok");
        has(device.step("click mainBtnAdvantages"), "list: 2 rows");
        assertEquals(2, app.getBranchTree().getRootCount());
    }

    @Test
    public void partnerPageStepsThroughTheListAndShowsThePartnerOnTheMap() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnAdvantages");
        // Item 1 is partner 102. It sits in the middle of the list, so both arrows show.
        has(device.step("item 1"), "== PartnerDetailActivity", "titleBtnUp (button)", "titleBtnDown (button)",
                "page " + PAGES + "partners/102.detail.html?accountValue=0&isLoggedIn=false&isVoucher=false&isVouched=false");
        // the page loaded first (in onStart) is already the chosen partner's
        Intent intent = ((EeuroApplication) RuntimeEnvironment.getApplication()).getPartnerDetailIntent(102, -1);
        WebView web = (WebView) Robolectric.buildActivity(PartnerDetailActivity.class, intent).create().start().get().findViewById(R.id.activity_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("partners/102.detail.html"));
        has(device.step("click titleBtnDown"), "partners/103.detail.html");
        String last = device.step("click titleBtnDown");
        has(last, "partners/104.detail.html", "titleBtnUp (button)");
        // Partner 104 is last in the list, so it has no down arrow.
        assertFalse(last, last.contains("titleBtnDown"));
        has(device.step("click titleBtnUp"), "partners/103.detail.html");

        // a partner page opened without a list (here by its QR code) has the map button instead
        device.step("back");
        device.step("back");
        device.step("click title_bar_btn_right");
        // This code leads to partner 101. Its page, opened without a list, shows the map button.
        has(device.step("scan 7 154 1686"), "partners/101.detail.html", "title_bar_btn_right (button)");
        has(device.step("click title_bar_btn_right"), "== EnvironmentActivity", "Café Donau");
    }

    @Test
    public void redeemingLowersTheCreditsOnTheServerAndInTheApp() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnAdvantages");
        device.step("item 0");
        has(device.step("web toLogin"), "== LoginActivity");
        // After login the page returns with the account's 100 points.
        has(device.step("web login anna anna123"), "partners/101.detail.html?accountValue=100&isLoggedIn=true");
        // A non-number and an amount above the balance are refused. A valid amount asks for
        // confirmation.
        has(device.step("web submit ten"), "toast: Please enter a number.");
        has(device.step("web submit 500"), "toast: You do not have enough Points.");
        has(device.step("web submit 30"), "dialog: | Redeem 30 Points?");
        // The confirm page shows 100 − 30 = 70 left. redeemDate is not checked, since the expected
        // URL is split around it. Name and tag are HTML-escaped and then URL-encoded.
        has(device.step("dialog ok"), "page " + PAGES + "confirm.html?accountValue=70&redeemedValue=30&showBarcode=false&redeemDate=",
                "&name=Caf%26eacute%3B+Donau&tag=Food+-+Caf%26eacute%3B&partnerId=101&showRedemptionCode=false&isVoucher=false&logo_src=");
        has(server("anna", "anna123", "[]"), "\"credits\":70");
        // The barcode page lies on top of the confirm page. Each back returns one screen, down to
        // the main menu, which shows the new balance.
        has(device.step("web barcode"), "page " + PAGES + "barcode.html?partnerId=101");
        has(device.step("back"), "page " + PAGES + "confirm.html?accountValue=70");
        has(device.step("back"), "partners/101.detail.html?accountValue=70&isLoggedIn=true");
        device.step("back");
        has(device.step("back"), "main_text_account: Point account: 70");
    }

    @Test
    public void aRedemptionMadeOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnAdvantages");
        device.step("item 0");
        device.step("web toLogin");
        device.step("web login anna anna123");
        device.step("network off");
        // Offline, the redemption is still confirmed locally at 70. The server is checked only
        // once the network is back.
        device.step("web submit 30");
        has(device.step("dialog ok"), "confirm.html?accountValue=70");
        device.step("network on");
        has(server("anna", "anna123", "[]"), "\"credits\":70");
    }

    @Test
    public void aRedeemedCouponIsRemembered() throws Exception {
        Device device = Device.atMainMenu();
        device.step("click mainBtnAdvantagesVoucher");
        device.step("item 0");
        device.step("web toLogin");
        has(device.step("web login anna anna123"), "partners/105.detail.html?accountValue=100&isLoggedIn=true&isVoucher=true&isVouched=false");
        has(device.step("web submit 1"), "dialog: | Redeem this voucher?");
        // A voucher costs no points: the account stays at 100 and redeemedValue is 1.
        has(device.step("dialog ok"), "confirm.html?accountValue=100&redeemedValue=1", "&isVoucher=true");
        has(server("anna", "anna123", "[]"), "\"credits\":100", "\"redeemedPartnerVoucherIds\":[105]");
        // Back on the partner page, isVouched is now true. The list row then shows the voucher as
        // redeemed.
        has(device.step("back"), "partners/105.detail.html?accountValue=100&isLoggedIn=true&isVoucher=true&isVouched=true");
        has(device.step("back"), "[0] | Free ice cream |  Voucher redeemed  One free scoop per card");
    }

    @Test
    public void creditsSpentToZeroElsewhereShowAsZero() throws Exception {
        Device device = Device.start();
        // The welcome page of Device.start offers the login directly.
        device.step("web toLogin");
        device.step("web login anna anna123");
        has(device.step("back"), "main_text_account: Point account: 100");
        // anna spends all her points with another phone
        has(server("anna", "anna123", "[{\"partnerId\":101,\"value\":100}]"), "\"credits\":0");
        // Visiting settings and coming back makes the main menu show the server's balance of 0
        // instead of the old 100.
        device.step("click mainBtnSettings");
        has(device.step("back"), "main_text_account: Point account: 0");
    }
}
