/*
 * Tests QR codes scanned from the main menu and during a redemption at a QR partner, codes typed
 * on the manual entry page, and the online check of codes the app cannot resolve alone. scanner
 * and partnerPage bring a fresh Device to the two starting screens. Each test then checks the
 * activity named at the top of the screen text and the toasts shown.
 */
package cc.catalysts.eeuro.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cc.catalysts.eeuro.android.Device.has;
import static org.junit.Assert.assertFalse;

/** QR scan, manual code entry and the online checks. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {


    /** The main menu's QR button, past the welcome page. */
    private static Device scanner() throws Exception {
        // The main menu's right title-bar button opens the scanner, which has a text button for
        // entering a code.
        Device device = Device.start();
        device.step("back");
        has(device.step("click title_bar_btn_right"), "== QrScanActivity", "title_bar_text_btn_right: Enter code");
        return device;
    }

    /** Logged in, on the page of the QR partner 102 (second in the list). */
    private static Device partnerPage() throws Exception {
        // Logs in from the welcome page, returns to the main menu and opens list item 1.
        Device device = Device.start();
        device.step("web toLogin");
        device.step("web login anna anna123");
        device.step("back");
        device.step("click mainBtnAdvantages");
        has(device.step("item 1"), "partners/102.detail.html", "isLoggedIn=true");
        return device;
    }

    @Test
    public void scanOfABranchCodeFromTheMainMenuOpensItsPartner() throws Exception {
        has(scanner().step("scan 13 218 1622"), "== PartnerDetailActivity", "partners/102.detail.html");
    }

    @Test
    public void redemptionAtAQrPartnerContinuesAtTheScannedBranch() throws Exception {
        Device device = partnerPage();
        // At a QR partner, submitting an amount opens the scanner before the confirmation.
        has(device.step("web submit 5"), "== QrScanActivity");
        // A branch of the same partner returns to its page with a toast and then asks to confirm.
        // 100 − 5 leaves 95.
        has(device.step("scan 13 218 1622"), "== PartnerDetailActivity", "toast: Branch found: Lentos Altstadt",
                "dialog: | Redeem 5 Points?");
        has(device.step("dialog ok"), "confirm.html?accountValue=95&redeemedValue=5");
    }

    @Test
    public void scannedWebUrlOpensTheBrowser() throws Exception {
        // A web address is not a partner code: the main menu stays, and the link opens outside the
        // app.
        has(scanner().step("scan https://www.example.org/"), "== EeuroMainActivity",
                "opened outside the app: https://www.example.org/");
    }

    @Test
    public void manualEntryGivesTheSameResultAsAScan() throws Exception {
        Device device = scanner();
        has(device.step("click title_bar_text_btn_right"), "== ManualQRInputActivity", "manual_qr.html");
        // Two numbers are refused, and the entry page stays open.
        has(device.step("web continue 13 218"), "== ManualQRInputActivity", "toast: Please enter a valid code.");
        // not numbers: unknown online and not parsed
        has(device.step("web continue A B C"), "== ManualQRInputActivity", "toast: Please enter a valid code.");
        // Three numbers reach the same partner page as the scan of the same code.
        has(device.step("web continue 13 218 1622"), "== PartnerDetailActivity", "partners/102.detail.html");
    }

    @Test
    public void codesOfNoBranchAreCheckedOnlineAndRefused() throws Exception {
        Device device = scanner();
        // no partner: the online check and the local parsing find nothing
        has(device.step("scan 17 1957 29517"), "== EeuroMainActivity", "toast: This QR code is not valid.");
        // a known partner with a branch the server does not know either
        device.step("click title_bar_btn_right");
        // The partner is known but its branch is not confirmed, so the app returns to the main
        // menu with a toast.
        String screen = device.step("scan 27 168 2050");
        has(screen, "== EeuroMainActivity", "toast: The branch could not be confirmed.");
        assertFalse(screen, screen.contains("Checking the branch")); // the progress dialog is closed
    }

    @Test
    public void branchKnownOnlyToTheServerIsConfirmedOnline() throws Exception {
        Device device = scanner();
        // A code the app cannot resolve locally is confirmed by the server and opens partner 102.
        has(device.step("scan 34 151 1950"), "== PartnerDetailActivity", "partners/102.detail.html",
                "toast: The branch was confirmed.");
    }

    @Test
    public void scanOnAPartnerPageRefusesAnotherPartnersBranch() throws Exception {
        Device device = partnerPage();
        has(device.step("web submit 5"), "== QrScanActivity");
        // Partner 101's code on partner 102's page is refused, and the page stays open.
        has(device.step("scan 7 154 1686"), "== PartnerDetailActivity", "toast: This QR code is not valid.");
    }
}
