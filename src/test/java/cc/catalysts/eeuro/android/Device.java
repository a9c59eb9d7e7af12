/*
 * Runs an Android app under Robolectric the way a phone would, one text step at a time. Each step
 * is dispatched on its first word, then settle loops: it idles the main looper, starts the
 * activities and services the app queued, closes finished screens and waits on the app's own
 * threads, stopping after three quiet rounds. screen then renders the top activity, the latest
 * shown dialog, a new toast, the notifications and any intents the app could not handle itself.
 * The activity stack, the service map and the set of threads alive at construction are the state
 * these calls share. The nested shadows give proximity alerts, one-level asset listings,
 * two-argument dialog creation and null-stream image decoding.
 */
package cc.catalysts.eeuro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part when the app runs under Robolectric: starts the app from its manifest, follows the
 * activities and services it starts, delivers results and back presses, runs the main looper, waits for the
 * app's worker threads, takes a user's steps and prints what the screen shows. Used by {@link Launcher} and
 * by the tests.
 */
public class Device {

    /**
     * The same account instance is added at construction and again by the "account on" step.
     */
    private static final android.accounts.Account GOOGLE = new android.accounts.Account("user@gmail.com", "com.google");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow queues the activities and services the app starts; followActivities and
     * followServices drain those queues.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Controllers in start order, so the last one holds the top activity; launch pushes onto it
     * and destroy removes from it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** activity started for a result → its parent and request code */
    private final Map<Activity, Object[]> forResult = new HashMap<>();
    /**
     * One controller per service class name, in start order, so a second start of the same service
     * reuses it instead of creating it again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Threads already alive when the device was built; busy ignores them, so only threads started
     * later can hold settle back.
     */
    private final Set<Thread> baseThreads = new HashSet<>();
    /**
     * URIs of intents that no activity of the app resolved; screen prints them and then clears the
     * list, so each one shows once.
     */
    private final List<String> outside = new ArrayList<>();
    /**
     * Number of toasts already reported; screen prints a toast only when this count has grown
     * since its last call.
     */
    private int toasts = ShadowToast.shownToastCount();
    /** the phone's attitude as its accelerometer, compass and orientation sensor report it */
    private float[][] attitude;
    /**
     * Wall-clock time of the last sensor report, used to keep reports at least 80 ms apart.
     */
    private long reported;
    /** when the last location fix was given, by the wall clock */
    private long lastFix;

    /** Starts the server stand-in and the app's launcher activity, and waits until the app settles. */
    public static Device start() throws java.io.IOException {
        // Resetting the server first keeps state left by an earlier device out of this one.
        admin("reset", "");
        // a new device keeps no alerts of the last one (Robolectric calls no resetter of a shadow from the config)
        ProximityAlerts.clearAlerts();
        // Building the device sets up the account, providers, browser, camera and sensors before
        // the app starts.
        Device d = new Device();
        // The launcher intent goes through the same launch path as intents the app sends, so the
        // first screen is pushed onto the stack.
        d.launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        d.settle();
        return d;
    }

    /** Starts the app and goes back from the welcome page to the main menu. */
    public static Device atMainMenu() throws Exception {
        Device d = start();
        // The step runs settle itself, so the returned device already shows the main menu.
        d.step("back");
        return d;
    }

    /** Asserts that the screen shows each part. */
    public static void has(String screen, String... parts) {
        for (String part : parts) {
            // The failure message carries the whole screen, so a failing assertion shows what was
            // shown instead.
            org.junit.Assert.assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    /** Posts to an admin path of the server stand-in (started if needed); returns its answer. */
    public static String admin(String path, String json) throws java.io.IOException {
        // The value ServerStandIn.start() returns is used as the port; the JSON is sent as the
        // POST body, and may be empty as in the reset call.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + ServerStandIn.start() + "/admin/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        // HttpURLConnection throws an IOException from getInputStream for an error status, so a
        // failing admin call fails the caller; trim drops a trailing newline.
        return new String(c.getInputStream().readAllBytes(), "UTF-8").trim();
    }

    /**
     * Static so the nested shadow, which has no Device, can reach the application when it sends an
     * alert.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private Device() {
        // Snapshot taken before the app starts any thread of its own.
        baseThreads.addAll(Thread.getAllStackTraces().keySet());
        // a Google account, which the push service needs
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(GOOGLE);
        // Both providers are on, so a listener on either one gets the fixes that location() sends.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(locationManager()).setProviderEnabled(provider, true);
        }
        // a browser, for the web pages the app opens outside
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // The filter matches plain http and https view intents, so the app's own checks for a
        // viewer find one; launch still lists such intents as opened outside, because the browser
        // is not in the app's package.
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Camera 0 faces back; the "nocamera" step clears this list later.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A sensor is added only where none of that type exists yet, so building a second device
        // adds no second sensor.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION}) {
            if (sm.getDefaultSensor(type) == null) {
                shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(type));
            }
        }
    }

    /**
     * Null when the stack is empty; the "home" step treats null as an app that was left.
     */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs one step (see README) and returns the screen after it. */
    public String step(String line) throws Exception {
        // rest is the line after the first word, kept with its spaces for "type" and "scan". For
        // "type name Ann Lee", w[1] is "name" and the text typed is "Ann Lee".
        String[] w = line.trim().split("\\s+");
        String rest = line.trim().substring(w[0].length()).trim();
        Activity top = top();
        switch (w[0]) {
            case "click":
                View v = view(w[1]);
                // The climb stops at the activity's content root, so a tap never reaches the
                // window frame around it.
                while (!v.isClickable() && v.getParent() instanceof View && ((View) v.getParent()).getId() != android.R.id.content) {
                    v = (View) v.getParent(); // a touch on a part of a view lands on the view that takes it
                }
                if (!v.performClick()) {
                    v.callOnClick();
                }
                break;
            case "item": {
                AdapterView<?> list = list();
                int pos = Integer.parseInt(w[1]);
                // The row is built fresh by the adapter, because the list may have laid out no
                // children; the position also serves as the adapter index.
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
                break;
            }
            case "check": {
                // a tap on the row's check box where the box takes taps (else on the row, as on a preference)
                AbsListView list = (AbsListView) list();
                int pos = Integer.parseInt(w[1]);
                // Visible children are indexed from the first visible position; when the row is
                // not laid out, getChildAt gives null and a fresh row is built instead.
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                row = row != null ? row : list.getAdapter().getView(pos, null, list);
                View box = box(row);
                if (box != null) {
                    box.performClick();
                } else {
                    // A row with no tappable box gets an item click, as a preference row does.
                    list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
                }
                break;
            }
            case "type":
                ((TextView) view(w[1])).setText(rest.substring(w[1].length()).trim());
                break;
            case "back":
                // The activity decides what back does; if it finishes itself, closeFinished picks
                // that up during settle.
                top.onBackPressed();
                break;
            case "home":
                // the home key, then the app again from the launcher: the top screen is paused, stopped and resumed
                if (top == null) { // the app was left: the launcher starts it anew
                    launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                    break;
                }
                // Focus is lost first and regained last, around the full pause, stop, restart,
                // start and resume sequence.
                stackOf(top).windowFocusChanged(false).pause().stop().restart().start().resume().windowFocusChanged(true);
                break;
            case "menu":
                // The id name is looked up in the app's resources first, then in the platform's.
                shadowOf(top).clickMenuItem(id(w[1]));
                break;
            case "dialog":
                dialog(w[1]);
                break;
            case "web":
                web(w);
                break;
            case "location":
                location(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                break;
            case "orientation":
                orientation(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
                break;
            case "scan":
                scan(rest);
                break;
            case "push":
                // The broadcast is ordered and limited to the app's package. "push Hi data 7"
                // gives title Hi, payload data, id 7 and a null issuerId, because only a fifth
                // word sets it.
                app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                        .setPackage(app.getPackageName()).putExtra("title", w[1]).putExtra("payload", w[2]).putExtra("id", w[3])
                        .putExtra("issuerId", w.length > 4 ? w[4] : null), null); // push <title> <payload> <id> [issuerId]
                break;
            case "notification":
                // The index counts in the order getAllNotifications returns, which is also the
                // numbering screen prints; an index out of range throws.
                notification(Integer.parseInt(w[1])).contentIntent.send();
                break;
            case "network": {
                // network on|off: the connection the app sees, and whether the server can be reached
                boolean on = "on".equals(w[1]);
                // "on" sets a connected Wi-Fi network; any other word leaves no active network at
                // all.
                shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                        ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
                // The server side changes together with the phone side, so requests fail exactly
                // when the app sees no network.
                admin("reachable?on=" + on, "");
                app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)); // as a phone tells of it
                break;
            }
            case "reboot":
                // the phone restarts: its proximity alerts are gone, then it tells the apps it has started
                ProximityAlerts.alerts.clear();
                ProximityAlerts.inside.clear();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "account":
                // account on|off: the device's Google account
                if ("on".equals(w[1])) {
                    shadowOf(android.accounts.AccountManager.get(app)).addAccount(GOOGLE);
                } else {
                    shadowOf(android.accounts.AccountManager.get(app)).removeAllAccounts();
                }
                break;
            case "wait":
                // Advances the main looper's clock by that many seconds, running whatever was
                // posted with a delay inside that span.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
                break;
            case "png":
                png(w[1]);
                break;
            case "nocamera":
                // a device without a camera from now on
                ShadowCamera.clearCameraInfo();
                break;
            case "seek":
                // the user drags the slider to that progress
                Method progress = android.widget.ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
                progress.setAccessible(true);
                progress.invoke(view(w[1]), Integer.parseInt(w[2]), true, false);
                break;
            case "tap":
            case "swipe":
                touch(w);
                break;
            default:
                // A misspelt step fails at once instead of being skipped.
                throw new IllegalArgumentException("unknown step: " + line);
        }
        // Every step settles before the screen is read, so the text reflects what the step caused.
        settle();
        return screen();
    }

    // ---- the device's part

    /** Runs the main looper, starts what the app asked for and waits for its threads, until nothing moves. */
    public void settle() {
        // A hard limit of 30 s of wall time, so an app that never goes quiet cannot hang the test.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Three quiet rounds in a row are needed, each running 1.5 s of posted work, so delayed
        // tasks up to about 4.5 s ahead run before settle returns.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            report();
            // The non-short-circuit | runs all three every round; with || a started activity would
            // hold back services and finished screens until the next round.
            boolean moved = followServices() | followActivities() | closeFinished();
            if (moved || busy()) {
                quiet = 0;
                // After movement the loop goes straight on; when only threads are working it gives
                // them 20 ms.
                sleep(moved ? 0 : 20);
            } else {
                // what the app posted for later (a second or two) runs too
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
                quiet++;
            }
        }
    }

    private boolean followActivities() {
        boolean moved = false;
        ShadowActivity.IntentForResult started;
        // Plain starts also come through here, with a negative request code, so launch links no
        // result for them.
        while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
            moved = true;
            launch(started.intent, started.requestCode);
        }
        return moved;
    }

    private void launch(Intent intent) {
        launch(intent, -1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void launch(Intent intent, int requestCode) {
        Class<? extends Activity> cls = resolveActivity(intent);
        // An intent not resolved to the app's own activity is only recorded, which is how browser
        // links end up on the screen as opened outside.
        if (cls == null) {
            outside.add(intent.toUri(0));
            return;
        }
        Activity parent = top();
        int flags = intent.getFlags();
        // Clearing the task destroys every screen and drops the parent, so the new screen gets
        // neither a paused parent nor a result link.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.get(stack.size() - 1));
            }
            parent = null;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                // The first instance of the class from the bottom is destroyed along with
                // everything above it, so a fresh instance is created; the screen below it becomes
                // the parent.
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        destroy(stack.get(stack.size() - 1));
                    }
                    parent = top();
                    break;
                }
            }
        }
        // The explicit component makes the intent the activity receives say which class runs.
        intent.setComponent(new ComponentName(app, cls));
        if (parent != null && !parent.isFinishing()) {
            // The parent pauses before the new screen is created, in the order a device uses.
            stackOf(parent).windowFocusChanged(false).pause();
        }
        // The screen is turned before the new activity is built, so it is created in the
        // configuration it asks for.
        orientation(intent.getComponent());
        ActivityController controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        // Results are linked only for a real request code and an existing parent.
        if (requestCode >= 0 && parent != null) {
            forResult.put((Activity) controller.get(), new Object[]{parent, requestCode});
        }
        // setup runs create, start, post-create, resume and visible; focus comes after, as on a
        // device.
        controller.setup().windowFocusChanged(true);
        // stackOf gives null for an activity no longer on the stack, and contains(null) is false,
        // so the stop is skipped then; the parent stops only after the new screen shows.
        if (parent != null && !parent.isFinishing() && stack.contains(stackOf(parent))) {
            stackOf(parent).stop();
        }
    }

    /** Turns the screen as the activity asks in the manifest (portrait otherwise); true if it turned. */
    private boolean orientation(ComponentName activity) {
        int asked;
        try {
            // An activity missing from the manifest leaves the screen as it is.
            asked = app.getPackageManager().getActivityInfo(activity, 0).screenOrientation;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        boolean land = asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int now = app.getResources().getConfiguration().orientation;
        // For a landscape activity on a portrait screen, land is true and the comparison is false,
        // so the qualifier becomes "+land"; an activity asking for anything else counts as
        // portrait.
        if (land == (now == android.content.res.Configuration.ORIENTATION_LANDSCAPE)) {
            return false;
        }
        // setQualifiers changes the configuration that later built or changed activities see.
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        return true;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolveActivity(Intent intent) {
        String name = null;
        // Explicit components of other packages keep name null and are recorded as outside.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            name = intent.getComponent().getClassName();
        } else if (intent.getComponent() == null) {
            // The loop does not break, so with several matches in the app's package the last one
            // returned wins.
            for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, 0)) {
                if (ri.activityInfo.packageName.equals(app.getPackageName())) {
                    name = ri.activityInfo.name;
                }
            }
        }
        try {
            return name == null ? null : (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches by identity; null when the activity is not on the stack.
     */
    private ActivityController<? extends Activity> stackOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == a) {
                return c;
            }
        }
        return null;
    }

    /** Takes finished activities off the stack, hands results back and resumes the one below. */
    private boolean closeFinished() {
        boolean moved = false;
        // Walking from the top down keeps the lower indices valid while entries are removed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) {
                continue;
            }
            moved = true;
            // Read before destroy, which shrinks the stack.
            boolean wasTop = i == stack.size() - 1;
            destroy(c);
            // The link is removed even when no result goes back, so finished activities leave no
            // entries behind.
            Object[] parent = forResult.remove(a);
            Activity below = top();
            // Only a finished top brings the screen below back to the front; a finished screen
            // lower down is just dropped.
            if (wasTop && below != null) {
                ActivityController<? extends Activity> b = stackOf(below);
                // Turning back can replace the activity instance, so the controller and activity
                // are read again from the top of the stack.
                if (orientation(below.getComponentName())) {
                    b.configurationChange(app.getResources().getConfiguration()); // turned back, as on a device
                    b = stackOf(top());
                    below = top();
                }
                b.restart(); // performRestart starts the screen too: once, as on a device
                // The result goes only to the activity that asked for it, and only when that
                // activity is now on top.
                if (parent != null && parent[0] == below) {
                    shadowOf(below).callOnActivityResult((Integer) parent[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                // Resume follows the result, so onActivityResult runs before onResume, as on a
                // device.
                b.resume().windowFocusChanged(true);
            }
        }
        return moved;
    }

    private void destroy(ActivityController<? extends Activity> c) {
        // The controller leaves the stack first, so the stack stays right even when every
        // lifecycle call below throws.
        stack.remove(c);
        try {
            // Pausing or stopping a screen already in that state throws, which is why destroy is
            // tried again on its own.
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already paused or stopped
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean followServices() {
        boolean moved = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            moved = true;
            // An explicit component gives the class directly; otherwise the package manager
            // resolves the intent, and an unresolved one is skipped.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
                name = ri == null ? null : ri.serviceInfo.name;
            }
            if (name == null) {
                continue;
            }
            // An existing service gets no second onCreate; only the new intent and another
            // onStartCommand.
            ServiceController controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            } else {
                controller.withIntent(intent);
            }
            // Flags are 0 and the start id is 1 on each start.
            controller.startCommand(0, 1);
        }
        // Only stops naming a component are matched; a stop through stopService does not count as
        // movement.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        // The keys are copied because entries are removed during the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                moved = true;
            }
        }
        return moved;
    }

    /** True while a thread the app started is working (not waiting on a looper or a queue). */
    private boolean busy() {
        // Every live thread's stack is inspected; a single working thread makes the app busy.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // the graphics' native RenderThread is not the app's
            if (baseThreads.contains(t) || t == Thread.currentThread() || !t.isAlive() || "RenderThread".equals(t.getName())) {
                continue;
            }
            boolean idle = false;
            for (StackTraceElement f : e.getValue()) {
                String m = f.getClassName() + "." + f.getMethodName();
                // A frame of any of these marks a thread that is waiting for work: a looper's
                // queue, a blocking queue, a pool worker waiting for its next task or the HTTP
                // server's dispatcher.
                if (m.startsWith("android.os.MessageQueue.next") || m.contains("BlockingQueue.take")
                        || m.contains("ThreadPoolExecutor.getTask") || m.startsWith("sun.net.httpserver.ServerImpl$Dispatcher")) {
                    idle = true;
                    break;
                }
            }
            Thread.State s = t.getState();
            // A sleeping thread is in TIMED_WAITING, so it is caught by its top frame instead of
            // its state; a thread parked in some other wait does not count as busy.
            if (!idle && (s == Thread.State.RUNNABLE || s == Thread.State.BLOCKED || isSleeping(e.getValue()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSleeping(StackTraceElement[] st) {
        // True when the innermost frame is one of Thread's sleep methods.
        return st.length > 0 && st[0].getClassName().equals("java.lang.Thread") && st[0].getMethodName().startsWith("sleep");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }

    // ---- steps

    private int id(String name) {
        // getIdentifier gives 0 when the name is unknown; the platform's ids are tried next, so
        // names such as list or content work too.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private View view(String name) {
        // Views are found from the top screen's decor view; a missing one fails the step with the
        // screen's class in the message.
        View v = top().getWindow().getDecorView().findViewById(id(name));
        if (v == null) {
            throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
        }
        return v;
    }

    private AdapterView<?> list() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing alert dialog with a list takes precedence over any list on the screen behind
        // it.
        if (d != null && d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
            return ((AlertDialog) d).getListView();
        }
        // The first shown adapter view in depth-first order.
        return (AdapterView<?>) find(top().getWindow().getDecorView(), AdapterView.class);
    }

    /** The check box in a list row that takes taps itself. */
    private static View box(View v) {
        // An invisible view hides all the boxes below it.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first, the first clickable compound button wins; one that is not clickable is
        // looked through instead.
        if (v instanceof CompoundButton && v.isClickable()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = box(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private static View find(View v, Class<?> type) {
        // isShown also needs every ancestor visible, so views in hidden parts are never found.
        if (type.isInstance(v) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private void dialog(String what) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) {
            AlertDialog a = (AlertDialog) d;
            // Digits pick a list item; "ok" clicks positive, "close" neutral, and any other word
            // negative, so "dialog cancel" and "dialog no" both click the negative button.
            if (what.matches("\\d+")) {
                ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(a)).clickOnItem(Integer.parseInt(what));
            } else {
                a.getButton("ok".equals(what) ? AlertDialog.BUTTON_POSITIVE
                        : "close".equals(what) ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        } else if (d != null) {
            // A dialog that is not an alert is cancelled, whatever the word.
            d.cancel();
        }
    }

    /** Calls what the shown page's script would call: window.action.doAction(action, params...). */
    private void web(String[] w) throws Exception {
        WebView web = (WebView) find(top().getWindow().getDecorView(), WebView.class);
        // The object the page registered under the name "action".
        Object bridge = shadowOf(web).getJavascriptInterface("action");
        // All words after "web" become String arguments, the action name first.
        Object[] args = new Object[w.length - 1];
        System.arraycopy(w, 1, args, 0, args.length);
        for (Method m : bridge.getClass().getMethods()) {
            // The first public doAction with that many parameters is called; it must take the
            // words as Strings.
            if (m.getName().equals("doAction") && m.getParameterTypes().length == args.length) {
                m.invoke(bridge, args);
                return;
            }
        }
        // The count in the message leaves out the action name, so it counts only its parameters.
        throw new IllegalArgumentException("no doAction with " + (args.length - 1) + " parameters");
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    public void location(double lat, double lon) {
        // a device gets a fix a second at most, and the app times alerts by the wall clock
        sleep(Math.max(0, lastFix + 1000 - System.currentTimeMillis()));
        lastFix = System.currentTimeMillis();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // The same point goes to both providers, 10 m accurate and stamped with both clocks.
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager()).simulateLocation(l);
        }
        // The fix is kept in elapsed milliseconds, so addProximityAlert can tell how old it is.
        ProximityAlerts.last = new double[]{lat, lon, SystemClock.elapsedRealtime()};
        // Alerts are checked directly here, since the shadow location manager fires none itself.
        ProximityAlerts.check(lat, lon);
    }

    /** The phone's attitude, in degrees, as the accelerometer and the compass would report it. */
    private void orientation(float azimuth, float pitch, float roll) {
        // Degrees are turned to radians for the rotation.
        double a = Math.toRadians(azimuth), p = Math.toRadians(pitch), r = Math.toRadians(roll);
        // gravity and the magnetic field (pointing north, downwards) in the device's frame
        float[] g = rotate(new float[]{0, 0, 9.81f}, a, p, r);
        float[] m = rotate(new float[]{0, 22f, -40f}, a, p, r);
        // Rows follow the sensor order report uses: accelerometer, magnetic field, then the raw
        // angles for the orientation sensor.
        attitude = new float[][]{g, m, {azimuth, pitch, roll}};
        // for 1.6 s, so the app's filters settle on the attitude
        for (int i = 0; i < 20; i++) {
            report();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // After each round app threads get up to 100 waits of 20 ms, 2 s in all, to finish.
            for (int t = 0; t < 100 && busy(); t++) {
                sleep(20);
            }
        }
    }

    /** While the app listens, the sensors keep reporting the last attitude, 80 ms apart (the app drops closer ones). */
    private void report() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Nothing is sent before the first orientation step or while no listener is registered.
        if (attitude == null || shadowOf(sm).getListeners().isEmpty()) {
            return;
        }
        // A report at 1050 ms after one at 1000 ms waits 30 ms first.
        sleep(Math.max(0, reported + 80 - System.currentTimeMillis()));
        reported = System.currentTimeMillis();
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION};
        for (int i = 0; i < types.length; i++) {
            // The attitude rows line up with the types by index.
            send(sm, types[i], attitude[i]);
        }
    }

    /** World (east, north, up) vector into device coordinates for the given azimuth, pitch and roll. */
    private static float[] rotate(float[] v, double a, double p, double r) {
        // undo azimuth (about z), then pitch (about x), then roll (about y)
        double x = v[0] * Math.cos(a) - v[1] * Math.sin(a);
        double y = v[0] * Math.sin(a) + v[1] * Math.cos(a);
        double z = v[2];
        double y2 = y * Math.cos(p) - z * Math.sin(p);
        double z2 = y * Math.sin(p) + z * Math.cos(p);
        double x3 = x * Math.cos(r) - z2 * Math.sin(r);
        double z3 = x * Math.sin(r) + z2 * Math.cos(r);
        // Every axis keeps its last computed value: x after roll, y after pitch, z after roll.
        return new float[]{(float) x3, (float) y2, (float) z3};
    }

    private static void send(SensorManager sm, int type, float[] values) {
        Sensor s = sm.getDefaultSensor(type);
        if (s == null) {
            // The "nocamera"-style device may lack a sensor type, and then that value is simply
            // not sent.
            return; // the device has no such sensor
        }
        // The event carries the device's elapsed time in nanoseconds and high accuracy.
        SensorEvent e = SensorEventBuilder.newBuilder().setSensor(s).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build();
        shadowOf(sm).sendSensorEventToListeners(e, s);
    }

    /** Shows a QR code of the text to the camera: one preview frame (NV21, luminance first). */
    private void scan(String text) throws Exception {
        Camera camera = camera(top());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code fills three quarters of the shorter edge: a 640 by 480 preview gives a side of
        // 360 and offsets of 140 and 60.
        int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds one luminance byte per pixel plus half as many chroma bytes, 460800 bytes for
        // 640 by 480.
        byte[] frame = new byte[w * h * 3 / 2];
        // The whole picture starts white; dark modules of the code become 0 in the luminance
        // plane.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        int x0 = (w - side) / 2, y0 = (h - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    frame[(y0 + y) * w + x0 + x] = 0;
                }
            }
        }
        // A chroma of 128 is neutral, so the frame is a plain grey picture.
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        // The app's preview callback receives the frame as if the camera had taken it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The camera the screen (or one of its views) holds. */
    private static Camera camera(Object holder) throws IllegalAccessException {
        // Reads the fields of the object's class and its superclasses up to Object; the first
        // non-null Camera field is the one used.
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (Camera.class.isAssignableFrom(f.getType()) && f.get(holder) != null) {
                    return (Camera) f.get(holder);
                }
            }
        }
        throw new IllegalStateException("no camera open on " + holder.getClass().getSimpleName());
    }

    private Notification notification(int n) {
        // The same numbering as screen prints; n out of range throws.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(n);
    }

    /** A finger on the screen at window pixels: "tap x y", or "swipe x1 y1 x2 y2" (down, moves, up). */
    private void touch(String[] w) {
        View root = top().getWindow().getDecorView();
        float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
        // With five words the finger moves to the second point; otherwise up lands where down did.
        float x2 = w.length > 4 ? Float.parseFloat(w[3]) : x, y2 = w.length > 4 ? Float.parseFloat(w[4]) : y;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // A swipe gets ten moves 20 ms apart along a straight line: "swipe 0 0 100 0" moves
        // through x 10, 20 and so on to 100.
        for (int i = 1; i <= 10 && w.length > 4; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE,
                    x + (x2 - x) * i / 10, y + (y2 - y) * i / 10, 0));
        }
        // Up comes 250 ms after down in event time, for taps and swipes alike.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 250, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Writes a picture of the top screen (drawn as the window shows it). */
    public void png(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // A window not laid out yet is drawn at 480 by 800.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        // Exact measure and layout come before drawing, so the picture shows the full window size.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- the screen

    /** What the screen shows: activity, texts and buttons by id, list rows, page, dialog, toast, notifications. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity top = top();
        // The first line names the top activity, or says none when the app was left.
        s.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) {
            print(top.getWindow().getDecorView(), s);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog shows, and only while it is showing.
        if (d != null && d.isShowing()) {
            s.append("dialog:");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog sd = org.robolectric.shadow.api.Shadow.extract(d);
                append(s, " ", sd.getTitle());
                append(s, " | ", sd.getMessage());
                // List items carry the indices the "dialog" step takes.
                if (((AlertDialog) d).getListView() != null) { // a message dialog has no list
                    for (int i = 0; i < sd.getItems().length; i++) {
                        s.append("\n  [").append(i).append("] ").append(sd.getItems()[i]);
                    }
                }
                // Visible buttons are labelled ok, cancel or close, the words the "dialog" step
                // understands.
                for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    if (((AlertDialog) d).getButton(b) != null && ((AlertDialog) d).getButton(b).getVisibility() == View.VISIBLE) {
                        s.append(" [").append(b == AlertDialog.BUTTON_POSITIVE ? "ok: " : b == AlertDialog.BUTTON_NEGATIVE ? "cancel: " : "close: ")
                                .append(((AlertDialog) d).getButton(b).getText()).append(']');
                    }
                }
            } else {
                print(d.getWindow().getDecorView(), s);
            }
            s.append('\n');
        }
        // Only the latest toast is printed, even if several were shown since the last screen.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Notifications are numbered as the "notification" step indexes them.
        for (int i = 0; i < all.size(); i++) {
            Notification n = all.get(i);
            s.append("notification ").append(i).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (String uri : outside) {
            s.append("opened outside the app: ").append(uri).append('\n');
        }
        // Cleared so each outside URI appears on one screen only.
        outside.clear();
        return s.toString();
    }

    private static void append(StringBuilder s, String sep, CharSequence text) {
        // Null and empty texts add nothing, separator included.
        if (text != null && text.length() > 0) {
            s.append(sep).append(text);
        }
    }

    private void print(View v, StringBuilder s) {
        // A hidden view hides its whole subtree.
        if (!v.isShown()) {
            return;
        }
        // Views without an id, such as -1 for no id, get no name.
        String name = v.getId() > 0 ? name(v.getId()) : null;
        if (v instanceof WebView) {
            s.append(name).append(": page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        } else if (v instanceof AbsListView) {
            Adapter a = ((AbsListView) v).getAdapter();
            // Rows come from the adapter, not from laid-out children; the return stops the
            // children from being printed a second time.
            s.append(name == null ? "list" : name).append(": ").append(a == null ? 0 : a.getCount()).append(" rows\n");
            for (int i = 0; a != null && i < a.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(a.getView(i, null, (ViewGroup) v), row);
                s.append("  [").append(i).append("]").append(row).append('\n');
            }
            return;
        } else if (v.getClass().getName().startsWith("com.google.android.maps.MapView") || v.getClass().getName().endsWith("MyMapView")) {
            s.append(name).append(": ").append(v).append('\n');
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty plain labels are skipped; edit fields and clickable texts show even when
            // empty, and check boxes add their state.
            if (t.getText().length() > 0 || v instanceof EditText || v.isClickable()) {
                s.append(name == null ? "text" : name).append(": ").append(t.getText());
                if (v instanceof CompoundButton) {
                    s.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
                }
                s.append('\n');
            }
        } else if (name != null && (v.isClickable() || v instanceof ImageView && v.hasOnClickListeners())) {
            s.append(name).append(" (button)\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    private static void texts(View v, StringBuilder row) {
        // Row texts are joined with " | ", skipping hidden parts and empty texts.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            row.append(" | ").append(((TextView) v).getText());
        }
        if (v instanceof CompoundButton) {
            row.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), row);
            }
        }
    }

    private String name(int id) {
        try {
            // Resource lookup throws for ids outside the resources, such as generated ones, and
            // those names are null.
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The device's location service for proximity alerts: Robolectric's location manager keeps none, so this
     * shadow keeps them and fires each one when a location enters or leaves its radius.
     */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * Static, so every location manager shares the alerts until clearAlerts; each value holds
         * latitude, longitude and radius in metres.
         */
        private static final Map<PendingIntent, double[]> alerts = new LinkedHashMap<>();
        /**
         * Alerts whose last check found the position within the radius; an alert fires only when
         * this membership changes.
         */
        private static final Set<PendingIntent> inside = new HashSet<>();
        /** the last position given: latitude, longitude, elapsed realtime in ms */
        private static double[] last;

        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
            // Adding the same intent again replaces it and forgets that it was inside, so the next
            // check fires an entering event.
            alerts.put(intent, new double[]{latitude, longitude, radius});
            inside.remove(intent);
            // as a device does: a new alert is checked soon against a fix under five minutes old
            if (last != null && SystemClock.elapsedRealtime() - last[2] < 300000) {
                new android.os.Handler(Looper.getMainLooper()).post(() -> check(last[0], last[1]));
            }
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            alerts.remove(intent);
            inside.remove(intent);
        }

        /**
         * Number of alerts held now.
         */
        public static int count() {
            return alerts.size();
        }

        @Resetter
        public static void clearAlerts() {
            // The base shadow's static state is reset too, so one reset clears all location state.
            ShadowLocationManager.reset();
            alerts.clear();
            inside.clear();
            last = null;
        }

        static void check(double lat, double lon) {
            // Entries are copied because a cancelled intent is removed during the loop.
            for (Map.Entry<PendingIntent, double[]> a : new ArrayList<>(alerts.entrySet())) {
                float[] d = new float[1];
                Location.distanceBetween(lat, lon, a.getValue()[0], a.getValue()[1], d);
                // The distance is in metres and the radius counts as inside: 100 m away from an
                // alert of 100 m is inside.
                boolean in = d[0] <= a.getValue()[2];
                if (in != inside.contains(a.getKey())) {
                    if (in) {
                        inside.add(a.getKey());
                    } else {
                        inside.remove(a.getKey());
                    }
                    try {
                        // The extra tells entering with true and leaving with false; a cancelled
                        // intent loses its alert.
                        a.getKey().send(app(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, in));
                    } catch (PendingIntent.CanceledException e) {
                        alerts.remove(a.getKey());
                    }
                }
            }
        }
    }

    /**
     * The device's asset listing: a folder lists its own entries, as on a device (Robolectric's lists every
     * file below it, path and all).
     */
    @Implements(value = android.content.res.AssetManager.class, minSdk = 34)
    public static class Assets extends org.robolectric.shadows.ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws java.io.IOException {
            // Entries "a/b.txt", "a/c.txt" and "d.txt" give "a" and "d.txt"; the linked set drops
            // repeats and keeps their order.
            Set<String> names = new java.util.LinkedHashSet<>();
            for (String entry : org.robolectric.shadows.ShadowArscAssetManager10.nativeList(ptr, path)) {
                names.add(entry.split("/")[0]);
            }
            return names.toArray(new String[0]);
        }
    }

    /**
     * The device's dialogs of a screen: showDialog makes a dialog with onCreateDialog(id, args), which the app's
     * screens override, as on a device (Robolectric's asks onCreateDialog(id) alone).
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        private android.os.Bundle args;
        private boolean creating;

        @Override
        @Implementation
        protected boolean showDialog(int id, android.os.Bundle args) {
            // Kept so onCreateDialog(id), which has no bundle, can pass it on.
            this.args = args;
            return super.showDialog(id, args);
        }

        @Implementation
        protected Dialog onCreateDialog(int id) throws Exception {
            // Classes are searched from the real activity upwards, stopping before Activity; the
            // first one declaring a two-argument onCreateDialog is called.
            for (Class<?> c = realActivity.getClass(); c != Activity.class && !creating; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals("onCreateDialog") && m.getParameterTypes().length == 2) {
                        m.setAccessible(true);
                        creating = true; // the screen's own super.onCreateDialog(id, args) then finds no dialog
                        try {
                            return (Dialog) m.invoke(realActivity, id, args);
                        } finally {
                            creating = false;
                        }
                    }
                }
            }
            // Null when no screen class declares one, or during a nested call made while creating.
            return null;
        }
    }

    /**
     * The device's image decoder: no stream decodes to no image, as on a device (Robolectric's legacy graphics
     * throw). Native graphics keep Robolectric's own.
     */
    @Implements(value = android.graphics.BitmapFactory.class, shadowPicker = Bitmaps.Picker.class)
    public static class Bitmaps extends org.robolectric.shadows.ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(java.io.InputStream is) {
            // A null stream gives no image; any other stream is decoded by the base shadow.
            return is == null ? null : org.robolectric.shadows.ShadowBitmapFactory.decodeStream(is);
        }

        /**
         * The picker uses this shadow under legacy graphics and Robolectric's native one
         * otherwise.
         */
        public static class Picker extends org.robolectric.shadows.GraphicsShadowPicker<Object> {
            public Picker() {
                super(Bitmaps.class, org.robolectric.shadows.ShadowNativeBitmapFactory.class);
            }
        }
    }
}
