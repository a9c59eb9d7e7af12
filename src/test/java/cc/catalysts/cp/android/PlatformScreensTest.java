/*
 * Drives the platform's PDF, web page and settings screens under Robolectric through the small app
 * subclasses declared here, with Device stepping through the UI and dumping the screen as text.
 * Each test first declares the screens it opens in the shadow package manager via register, so the
 * Intents that start them can be resolved. It then starts them and lets the device settle before
 * reading device.top() or device.screen(). Checks read private state by reflection through field
 * and call the web view's client directly, and writePdf builds the one-page test PDFs byte by
 * byte.
 */
package cc.catalysts.cp.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.catalysts.cp.android.activity.CpWebviewActivity;
import cc.catalysts.cp.android.activity.PDFViewActivity;
import cc.catalysts.cp.android.util.WebviewPreference;
import cc.catalysts.cp.android.view.PDFView;
import cc.catalysts.eeuro.android.Device;
import cc.catalysts.eeuro.android.EeuroApplication;
import cx.hell.android.lib.pdf.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The platform's own screens, used as an app uses them: the app's parts are the small classes below. */
@RunWith(RobolectricTestRunner.class)
public class PlatformScreensTest {

    /**
     * The address the tests expect the web screen to load for the asset path export/general.html;
     * the link test also appends query strings to it.
     */
    private static final String PAGE = "file:///android_asset/export1/general.html";

    /** The app's PDF screen. */
    public static class PdfScreen extends PDFViewActivity<EeuroApplication> {
        public PdfScreen() {
            super(EeuroApplication.class);
        }
    }

    /** The app's web page screen: web links open outside, page actions are kept. */
    public static class WebScreen extends CpWebviewActivity<EeuroApplication> {
        /**
         * Each doAction call appends the action name followed by Arrays.toString of its
         * parameters, e.g. open with 7 and Café gives "open[7, Café]"; the third test compares
         * this list.
         */
        final List<String> actions = new ArrayList<>();

        public WebScreen() {
            super(EeuroApplication.class);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Makes http links leave the app; the third test expects such a link to be consumed
            // and the screen to report it as opened outside the app.
            client.setLoadWebUrlsExternal(true);
        }

        @Override
        public void doAction(String action, String... params) {
            actions.add(action + Arrays.toString(params));
        }
    }

    /** The app's settings screen with an asset page and a web page. */
    public static class SettingsScreen extends PreferenceActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            // Order matters: the second test taps item 0 and item 1 by position, expecting the
            // asset page first and the web page second. isAsset "true" marks the url as a path
            // inside the app's assets, expected to open as PAGE, while the Help entry keeps its
            // http address.
            screen.addPreference(new WebviewPreference(this, Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Terms")
                    .addAttribute(R.attr.url, "export/general.html").addAttribute(R.attr.isAsset, "true").build()));
            screen.addPreference(new WebviewPreference(this, Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Help")
                    .addAttribute(R.attr.url, "http://localhost:8095/help").build()));
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void pdfScreenShowsTheFileNamedInTheExtraInItsBox() throws Exception {
        Device device = Device.start();
        register(PdfScreen.class, null);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "one.pdf");
        // The art box is smaller than the media box, so the rendered height shows which box the
        // view picked.
        writePdf(file, "/MediaBox [0 0 200 400] /ArtBox [0 0 200 300]");

        PDFView view = pdfScreen(device, file.getPath());
        PDF pdf = (PDF) field(view, "pdf");
        assertEquals(1, pdf.getPageCount());
        // the layout sets no box type: the art box (200 x 300) is shown
        assertEquals(150, pdf.renderPage(0, 100).getHeight());

        // Leaves the PDF screen, then starts one for a file name that does not exist, for which
        // the view is expected to hold no PDF at all.
        device.step("back");
        assertNull(field(pdfScreen(device, file.getPath() + ".missing"), "pdf"));

        // a box type given as attribute: the media box (200 x 400)
        PDFView media = new PDFView(device.top(), Robolectric.buildAttributeSet().addAttribute(R.attr.boxType, "3").build());
        // The view built by hand is initialised and loaded explicitly, with the current top screen
        // as its context.
        media.init(device.top());
        media.loadPDF(file);
        assertEquals(200, ((PDF) field(media, "pdf")).renderPage(0, 100).getHeight());
    }

    @Test
    public void webPreferenceOpensItsPageInTheWebPageScreenWithItsTitle() throws Exception {
        Device device = Device.start();
        // WebScreen is declared under the package-based action, so the preference can reach it
        // without naming the class.
        registerWebScreen();
        register(SettingsScreen.class, null);
        device.top().startActivity(new Intent(device.top(), SettingsScreen.class));
        device.settle();

        // Tapping an entry is expected to open WebScreen showing the page and the preference's
        // title; back returns to the settings list so item 1 can be tapped next.
        String asset = device.step("item 0");
        assertTrue(asset, asset.startsWith("== WebScreen\nactivity_webview: page " + PAGE + "\ntext: Terms\n"));
        device.step("back");
        String web = device.step("item 1");
        assertTrue(web, web.startsWith("== WebScreen\nactivity_webview: page http://localhost:8095/help\ntext: Help\n"));
    }

    @Test
    public void webPageScreenShowsItsPageAndHandsOnLinksAndActions() throws Exception {
        Device device = Device.start();
        registerWebScreen();
        // Started by action only, with is_asset and the names of the query parameters to pass on;
        // web_params also fixes the order in which an action's parameters reach doAction.
        device.top().startActivity(new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".WEBVIEW")
                .putExtra("url", "export/general.html").putExtra("is_asset", true)
                .putExtra("web_params", new String[]{"id", "name"}));
        device.settle();
        String shown = device.screen();
        assertTrue(shown, shown.contains("activity_webview: page " + PAGE + "\n"));
        WebScreen screen = (WebScreen) device.top();
        WebView web = (WebView) screen.findViewById(R.id.activity_webview);
        // The shadow exposes the client the screen installed, so the test can call its callbacks
        // as the WebView would.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // the page with parameters comes from the assets
        WebResourceResponse page = client.shouldInterceptRequest(web, PAGE + "?id=7");
        assertEquals("text/html", page.getMimeType());
        // read() returns -1 at end of stream, so >= 0 checks that the response holds at least one
        // byte.
        assertTrue(page.getData().read() >= 0);
        // a link with an action, its parameters by the names given
        assertTrue(client.shouldOverrideUrlLoading(web, PAGE + "?action=open&name=Caf%C3%A9&id=7"));
        // web links open outside, data pages stay
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8095/x"));
        device.settle();
        shown = device.screen();
        assertTrue(shown, shown.contains("opened outside the app: http://localhost:8095/x"));
        // Returning false lets the WebView load the data: URL itself instead of handing it on.
        assertFalse(client.shouldOverrideUrlLoading(web, "data:text/html,hi"));
        // the page's script
        device.step("web pay 5");
        // open comes from the link above and pay from the page's script step, in that order.
        assertEquals(Arrays.asList("open[7, Café]", "pay[5]"), screen.actions);
    }

    @Test
    public void webPageScreenWithoutActionBarOpensWithItsTitleExtra() throws Exception {
        Device device = Device.start();
        // Declared with a theme without action bar, the title arrives only as an intent extra; the
        // test checks that the page still opens.
        register(WebScreen.class, null, R.style.Theme_AppCompat_Light_NoActionBar);
        device.top().startActivity(new Intent(device.top(), WebScreen.class).putExtra("url", "export/general.html")
                .putExtra("is_asset", true).putExtra("title", "Terms"));
        device.settle();
        String shown = device.screen();
        assertTrue(shown, shown.startsWith("== WebScreen\nactivity_webview: page " + PAGE + "\n"));
    }

    /**
     * Starts a PdfScreen for the given file name from the current top screen, lets it settle and
     * returns its PDF view for inspection by reflection.
     */
    private static PDFView pdfScreen(Device device, String fileName) throws Exception {
        device.top().startActivity(new Intent(device.top(), PdfScreen.class).putExtra(PDFViewActivity.EXTRA_FILENAME, fileName));
        device.settle();
        return (PDFView) device.top().findViewById(R.id.pdfview);
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so the field must be declared
     * there rather than in a superclass.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void registerWebScreen() {
        // Combines the package name and the base screen's intent action into the action WebScreen
        // answers to.
        register(WebScreen.class, RuntimeEnvironment.getApplication().getPackageName() + "." + CpWebviewActivity.INTENT_ACTION);
    }

    /** Declares a screen of the app, as its manifest would, with an action bar for the title. */
    private static void register(Class<? extends Activity> cls, String action) {
        register(cls, action, R.style.Theme_AppCompat_Light);
    }

    /** Declares a screen of the app with the given theme. */
    private static void register(Class<? extends Activity> cls, String action, int theme) {
        // Adds the activity with the chosen theme; addOrUpdateActivity replaces an entry when the
        // same class is declared again.
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        ActivityInfo info = new ActivityInfo();
        info.name = cls.getName();
        info.packageName = name.getPackageName();
        info.theme = theme;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        if (action != null) {
            // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter must
            // include it for the action to resolve.
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
        }
    }

    /** Writes a one-page PDF whose page has the given boxes. */
    private static void writePdf(File file, String boxes) throws Exception {
        // Objects are numbered from 1 in array order, so the references 1 0 R, 2 0 R and 3 0 R
        // point to catalog, page tree and page.
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R " + boxes + " >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The cross-reference table starts with the free entry for object 0, so it has
        // objects.length + 1 = 4 entries.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must give the offset of the xref table itself, so it is taken after the last
        // object.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // US-ASCII writes one byte per character, so the character counts used as offsets
            // equal byte offsets.
            out.write(pdf.toString().getBytes("US-ASCII"));
        }
    }
}
