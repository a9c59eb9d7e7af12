package cc.catalysts.eeuro.android;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app under Robolectric (see README, "Start"): the server stand-in, then the app from its manifest
 * and launcher activity. Prints the screen, then takes steps, one a line, from the arguments or from standard
 * input, and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("launcher.steps", String.join("\n", args));
        org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("launcher.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.err;
        }
        Device device = Device.start();
        System.out.print(device.screen());
        String given = System.getProperty("launcher.steps", "");
        List<String> steps = new ArrayList<>(Arrays.asList(given.split("\n")));
        BufferedReader in = given.isEmpty() ? new BufferedReader(new InputStreamReader(System.in)) : null;
        String line;
        while ((line = in != null ? in.readLine() : steps.isEmpty() ? null : steps.remove(0)) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                System.out.print(device.step(line));
            } catch (Exception | AssertionError e) {
                System.out.println("step failed: " + e);
            }
        }
    }
}
