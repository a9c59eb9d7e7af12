/*
 * Robolectric tests of how the app starts. One test drives a Device helper through the screens:
 * step takes a command such as "back" or "click <id>" and returns text describing the screen
 * reached, which is checked by substrings. The other test builds the main menu activity on its own
 * and reads which activity it starts next from the application's shadow.
 */
package cc.catalysts.eeuro.android;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.catalysts.eeuro.android.activity.EeuroMainActivity;
import cc.catalysts.eeuro.android.activity.IssuerSelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToTheMainMenuOfTheFirstIssuer() throws Exception {
        Device device = Device.start();
        // logged out, the welcome page opens over the main menu
        assertTrue(device.screen(), device.screen().contains("welcome.html?accountValue=0&isLoggedIn=false"));

        // Backing out of the welcome page must land on the main menu. The dump has to show the
        // first issuer's title bar, the not-signed-in account line, the advantages button and a
        // news count of 3.
        String main = device.step("back");
        assertTrue(main, main.startsWith("== EeuroMainActivity"));
        assertTrue(main, main.contains("title_bar_text: Donau Card"));
        assertTrue(main, main.contains("main_text_account: Not signed in yet"));
        assertTrue(main, main.contains("mainBtnAdvantagesCharge"));
        assertTrue(main, main.contains("main_text_news_count: 3"));

        // The banner's link must leave the app, while the overall button opens a bundled asset
        // page inside it. Going back from that page returns to the menu.
        assertTrue(device.step("click main_logo_banner").contains("opened outside the app: http"));
        assertTrue(device.step("click mainBtnOverall").contains("page file:///android_asset/export1/general.html"));
        assertTrue(device.step("back").startsWith("== EeuroMainActivity"));
    }

    @Test
    public void mainMenuCreatedBeforeTheDataIsLoadedOpensTheIssuerChoice() throws Exception {
        // no issuer loaded yet (e.g. the menu restored after the app was stopped): the menu is resumed without content
        Robolectric.buildActivity(EeuroMainActivity.class).setup();
        // setup() runs create, start and resume. With no issuer data the menu starts another
        // activity instead, and that next intent must target IssuerSelectActivity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IssuerSelectActivity.class.getName(), next.getComponent().getClassName());
    }
}
