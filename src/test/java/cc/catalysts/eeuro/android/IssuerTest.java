/*
 * Robolectric tests that drive the app through a scripted Device, whose step strings (back, home,
 * click, web, dialog, network) return the resulting screen as text that has() searches for
 * fragments. Each test starts its own Device, either at the first screen with Device.start() or
 * already at the main menu with Device.atMainMenu(), and reads or calls the application directly
 * through app(). Covered are switching issuers and their asset folders, charging codes with the
 * server reachable or not, the customer card after login, the welcome page, and the message dialog
 * with its extras.
 */
package cc.catalysts.eeuro.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.eeuro.android.activity.GeneralActivity;
import cc.catalysts.eeuro.android.activity.IssuerSelectActivity;

import java.util.ArrayList;
import java.util.List;

import static cc.catalysts.eeuro.android.Device.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Issuer selection, charging codes, customer card, welcome and general pages, message dialog. */
@RunWith(RobolectricTestRunner.class)
public class IssuerTest {


    /**
     * Casts the Robolectric application to EeuroApplication so tests can read the issuer colour,
     * start loads and build asset paths; a different application class would fail here with a
     * ClassCastException.
     */
    private static EeuroApplication app() {
        return (EeuroApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void switchesToTheSecondIssuerAndBack() throws Exception {
        Device device = Device.start();
        // Device.start() leaves the welcome page on top, so this back reaches the main menu before
        // home is sent.
        device.step("back");
        // the main menu resumed a second time while the choice was never shown
        has(device.step("home"), "== IssuerSelectActivity", "page file:///android_asset/export1/issuer_select.html");

        // The true flag keeps the choice open, so the next home step shows the selection again,
        // unlike the false flag used further down.
        has(device.step("web selectIssuer 2 true"), "export2/welcome.html");
        has(device.step("back"), "title_bar_text: Steyr Bonus");
        // The colour follows the chosen issuer; the getter's value is cast to int so assertEquals
        // compares it with the parsed hex colour as two ints.
        assertEquals(Color.parseColor("#C0392B"), (int) app().getIssuerColor());
        // Pages opened from the main menu now come from the export2 folder, the same mapping
        // assetPathsOfAnotherIssuerUseItsFolder checks.
        has(device.step("click mainBtnOverall"), "page file:///android_asset/export2/general.html");
        device.step("back");

        has(device.step("home"), "== IssuerSelectActivity");
        // Issuer 1 with false: the choice is stored as final, which the following home step
        // confirms.
        device.step("web selectIssuer 1 false");
        has(device.step("back"), "title_bar_text: Donau Card");
        // "do not ask again": the choice is kept
        has(device.step("home"), "== EeuroMainActivity", "title_bar_text: Donau Card");
        assertEquals(Color.parseColor("#1E6FB8"), (int) app().getIssuerColor());
        // the selection itself, once the choice was shown, opens no page and loads the first issuer
        device.top().startActivity(new Intent(app(), IssuerSelectActivity.class));
        // settle lets the started selection activity come up before back is sent to it.
        device.settle();
        has(device.step("back"), "title_bar_text: Donau Card");
    }

    @Test
    public void issuerSelectionKeepsALoadedIssuerAndCannotBeLeftWithoutAChoice() throws Exception {
        Device device = Device.start();
        device.step("back");
        device.step("home");
        // An issuer id that is not a number changes nothing, and back cannot leave the page while
        // no issuer has been chosen.
        has(device.step("web selectIssuer x true"), "== IssuerSelectActivity");
        has(device.step("back"), "== IssuerSelectActivity");
        // choosing the issuer already loaded only closes the page
        has(device.step("web selectIssuer 1 true"), "== EeuroMainActivity", "title_bar_text: Donau Card");
        // an issuer without data: the loading screen says so and closes
        device.step("home");
        // The selection hands over to LoadingActivity, whose dialog reports the failure and offers
        // a close button.
        has(device.step("web selectIssuer 9 true"), "== LoadingActivity", "The app data could not be loaded. [close: Close]");
        // After close, the returned screen text must no longer name LoadingActivity.
        assertFalse(device.step("dialog close").contains("LoadingActivity"));
    }

    @Test
    public void chargesACodeOnce() throws Exception {
        Device device = Device.start();
        device.step("web toLogin");
        // Logging in returns to the welcome page with the account value 100 and the login flag in
        // its query.
        has(device.step("web login anna anna123"), "welcome.html?accountValue=100&isLoggedIn=true");
        device.step("back");
        // The charge page gets the same query parameters, so it can show the balance and whether
        // the user is logged in.
        has(device.step("click mainBtnAdvantagesCharge"), "title_bar_text: Charge Points",
                "page file:///android_asset/export1/charge.html?accountValue=100&isLoggedIn=true");
        // A valid code adds its 10 points: 100 becomes 110, reported in a dialog.
        has(device.step("web charge CHARGE10"), "== EeuroDialogActivity", "10 Points charged.\nPoint account: 110");
        // OK closes both the dialog and the charge page, and the main menu shows the new balance.
        has(device.step("dialog ok"), "== EeuroMainActivity", "main_text_account: Point account: 110");

        has(device.step("click mainBtnAdvantagesCharge"), "charge.html?accountValue=110&isLoggedIn=true");
        // Charging the same code a second time is refused.
        has(device.step("web charge CHARGE10"), "This code has already been used.");
        // After a refusal OK returns to the charge page, not the main menu, so another code can be
        // entered.
        has(device.step("dialog ok"), "== IssuerChargeActivity");
        has(device.step("web charge NOSUCHCODE"), "Please enter a valid charging code.");
    }

    @Test
    public void aChargeTheServerCannotAnswerIsReportedAndTheNextOneWorks() throws Exception {
        Device device = Device.start();
        device.step("web toLogin");
        device.step("web login anna anna123");
        device.step("back");
        device.step("click mainBtnAdvantagesCharge");
        // Device.admin switches reachability off, so the charge request cannot be answered.
        Device.admin("reachable?on=false", "");
        has(device.step("web charge CHARGE10"), "== EeuroDialogActivity", "The code could not be charged.");
        device.step("dialog ok");
        Device.admin("reachable?on=true", "");
        // With reachability back on the same code charges from 100 to 110, so the failed attempt
        // did not spend it.
        has(device.step("web charge CHARGE10"), "10 Points charged.\nPoint account: 110");
    }

    @Test
    public void aChargeAndAnIssuerLoadAnswerEachTheirOwnHandlers() throws Exception {
        Device device = Device.atMainMenu();
        device.step("network off");
        final List<Integer> load = new ArrayList<Integer>();
        final List<Integer> charge = new ArrayList<Integer>();
        // Each load gets its own Handler; the result codes must reach only the list of the call
        // that started them.
        app().loadAsync(new Handler(msg -> load.add(msg.what)), false);
        app().loadAsyncIssuerCharge(new Handler(msg -> charge.add(msg.what)), "CHARGE10");
        // settle runs the queued work so both handlers have their messages before the asserts.
        device.settle();
        // the app's code, then the platform's, which its push and connectivity services wait for
        assertEquals("[" + EeuroApplication.MSG_ISSUER_COMPLETED + ", " + EeuroApplication.MSG_LOADING_COMPLETED + "]", load.toString());
        // no network: -6
        assertEquals("[-6]", charge.toString());
    }

    @Test
    public void assetPathsOfAnotherIssuerUseItsFolder() throws Exception {
        Device.atMainMenu();
        assertEquals("export2/general.html", app().getAssetFileName("export/general.html", 2));
        assertEquals("file:///android_asset/export2/general.html", app().getAssetUrl("export/general.html", 2));
        // Without an issuer number the loaded issuer, here 1, is used.
        assertEquals("export1/general.html", app().getAssetFileName("export/general.html"));
    }

    @Test
    public void chargingNeedsALoginAndTheNetwork() throws Exception {
        Device device = Device.start();
        device.step("back");
        // Without login the charge page opens with account 0 and isLoggedIn=false.
        has(device.step("click mainBtnAdvantagesCharge"), "charge.html?accountValue=0&isLoggedIn=false");
        has(device.step("web toLogin"), "== LoginActivity");
        device.step("back");
        device.step("network off");
        // With the network off, charging reports the missing connection in a dialog instead of a
        // code result.
        has(device.step("web charge CHARGE25"), "== EeuroDialogActivity", "No connection to the server.");
    }

    @Test
    public void showsTheCustomerCardOfTheLoggedInUser() throws Exception {
        Device device = Device.start();
        // Before login the main menu has no customer card button.
        assertFalse(device.step("back").contains("mainBtnCustomerCard"));
        // titleBtnLeft reopens the welcome page, whose toLogin leads to the login.
        device.step("click titleBtnLeft");
        device.step("web toLogin");
        device.step("web login anna anna123");
        has(device.step("back"), "mainBtnCustomerCard: Customer card");
        // The card page gets the user name as its customercard parameter.
        has(device.step("click mainBtnCustomerCard"), "== IssuerCustomerCardActivity",
                "page file:///android_asset/export1/customer_card.html?customercard=anna&isLoggedIn=true");
    }

    @Test
    public void welcomePageLeadsToLoginAndPartners() throws Exception {
        Device device = Device.start();
        // No step is needed: the welcome page is the first screen after start.
        has(device.screen(), "== AboutActivity", "welcome.html?accountValue=0&isLoggedIn=false");
        has(device.step("web toLogin"), "== LoginActivity");
        device.step("back");
        // The first back closes the login, this one the welcome page.
        device.step("back");
        has(device.step("click titleBtnLeft"), "== AboutActivity", "export1/welcome.html");
        String partners = device.step("web partnerList");
        has(partners, "== AdvantagesActivity", "Café Donau");
        has(device.step("back"), "== EeuroMainActivity");
    }

    @Test
    public void messageDialogShowsTitleAndTextAndStartsItsIntentOnOk() throws Exception {
        Device device = Device.start();
        device.step("back");
        Bundle extras = new Bundle();
        extras.putBoolean("cancelButton", true);
        extras.putString("cancelText", "Later");
        // The extras ask for a cancel button labelled Later and name an intent to start after OK.
        extras.putParcelable("callAfter", new Intent(app(), GeneralActivity.class));
        MiscUtils.showMessageDialog(app(), "Text of the message", "Its title", extras);
        device.settle();
        has(device.screen(), "== EeuroDialogActivity", "dialog: Its title | Text of the message [ok: OK] [cancel: Later]");
        // Cancel closes the dialog without starting the callAfter intent.
        has(device.step("dialog cancel"), "== EeuroMainActivity");

        // The same extras are reused; this time OK starts GeneralActivity from the callAfter
        // intent.
        MiscUtils.showMessageDialog(app(), "Text of the message", "Its title", extras);
        device.settle();
        has(device.step("dialog ok"), "== GeneralActivity");
    }
}
