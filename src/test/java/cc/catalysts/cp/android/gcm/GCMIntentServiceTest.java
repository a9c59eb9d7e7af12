/*
 * Checks that a push registration arriving while the application is still loading is passed on
 * once loading finishes, even after the service that received it has stopped. LoadingApp replaces
 * the application: it never reports itself loaded, keeps the Handler given to loadAsync so the
 * test can finish the load, and records registerPush. The test starts the service, waits for that
 * Handler, destroys the service, completes the load by message and runs the main looper.
 */
package cc.catalysts.cp.android.gcm;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.activity.NewsActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = GCMIntentServiceTest.LoadingApp.class)
public class GCMIntentServiceTest {

    /** An app whose data is still loading; the test says when the load is done. */
    public static class LoadingApp extends CpApplication {
        /**
         * Volatile because the test's polling loop reads them while another thread may write them.
         */
        volatile Handler loadCallback;
        volatile boolean pushRegistered;

        @Override
        public boolean isLoaded() {
            // Always false, so the app counts as still loading whenever the service asks.
            return false;
        }

        @Override
        public void loadAsync(Handler callback, boolean calledFromService) {
            loadCallback = callback;
        }

        @Override
        public void registerPush() {
            pushRegistered = true;
        }

        @Override
        protected Class<? extends NewsActivity<? extends CpApplication>> getNewsActivityClass() {
            return null;
        }

        @Override
        public String getServerUrl() {
            return "";
        }
    }

    @Test
    public void aRegistrationBeforeTheDataIsLoadedReachesTheServerOnceLoaded() throws Exception {
        LoadingApp app = (LoadingApp) RuntimeEnvironment.getApplication();
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class,
                new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token")).create().startCommand(0, 1);
        // Polls for at most 500 × 10 ms = 5 seconds until the service has asked for a load.
        for (int i = 0; i < 500 && app.loadCallback == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(app.loadCallback);
        // the service is done with its intent and stops before the load ends
        service.destroy();
        app.loadCallback.sendEmptyMessage(CpApplication.MSG_LOADING_COMPLETED);
        // Idling the main looper runs the queued completion message, which the test expects to end
        // in registerPush.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.pushRegistered);
    }
}
