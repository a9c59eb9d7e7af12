package cc.catalysts.eeuro.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToTheMainMenuOfTheFirstIssuer() throws Exception {
        Device device = Device.start();
        // logged out, the welcome page opens over the main menu
        assertTrue(device.screen(), device.screen().contains("welcome.html?accountValue=0&isLoggedIn=false"));

        String main = device.step("back");
        assertTrue(main, main.startsWith("== EeuroMainActivity"));
        assertTrue(main, main.contains("title_bar_text: Donau Card"));
        assertTrue(main, main.contains("main_text_account: Not signed in yet"));
        assertTrue(main, main.contains("mainBtnAdvantagesCharge"));
        assertTrue(main, main.contains("main_text_news_count: 3"));

        assertTrue(device.step("click main_logo_banner").contains("opened outside the app: http"));
        assertTrue(device.step("click mainBtnOverall").contains("page file:///android_asset/export1/general.html"));
        assertTrue(device.step("back").startsWith("== EeuroMainActivity"));
    }
}
