package com.tordevia.stranger;

import com.tordevia.stranger.screens.SplashScreen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: runs the game on the stand-in device and takes commands on standard input, one a
 * line: {@code tap X Y} (screen pixels from the top left), {@code tap NAME} (an actor the screen
 * shows), {@code back}, {@code frames N}, {@code quit}. After each it prints the screen as text.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Device device = new Device();
        device.until(() -> !(device.screenShown() instanceof SplashScreen), 30);
        System.out.println(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String command = words[0];
            if (command.equals("quit")) {
                break;
            } else if (command.equals("tap") && words.length > 1) {
                String[] xy = words[1].split("\\s+");
                if (xy.length == 2 && xy[0].matches("[\\d.]+") && xy[1].matches("[\\d.]+")) {
                    device.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                } else if (device.find(words[1]) != null) {
                    device.tap(words[1]);
                } else {
                    System.out.println("nothing shown as " + words[1]);
                }
                device.frames(50);
            } else if (command.equals("back")) {
                device.back();
                device.frames(50);
            } else if (command.equals("frames") && words.length > 1) {
                device.frames(Integer.parseInt(words[1]));
            } else if (!command.isEmpty()) {
                System.out.println("commands: tap X Y | tap NAME | back | frames N | quit");
                continue;
            }
            if (device.launcher.isFinishing()) {
                System.out.println("the app has ended");
                return;
            }
            System.out.println(device.screen());
        }
        device.close();
    }
}
