/*
 * Runs the app inside a Robolectric test as an interactive session driven one command at a time.
 * Device options come from system properties and are applied before the Host is built and
 * launched, so the first activity already sees them. Each command line from standard input or the
 * script file is turned into one Host call. After each call, show prints the Host's new messages
 * and its screen description. The loop ends on quit or at end of input.
 */
package com.garleria.vpn.host;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * One run of the app for a user at the keyboard: commands from standard input (or the file named
 * by the property device.script), one a line:
 * tap ID-OR-TEXT-OR-TAG | type ID-OR-HINT TEXT | back | wait MILLIS | open ACTIVITY-OR-FRAGMENT-CLASS
 * (as am start does; a fragment alone in a plain activity) | boot | shot FILE.png | screen | quit.
 * After each the resumed activity and its visible texts are printed. Options: device.tv=true,
 * device.activity=CLASS, device.apps=PACKAGE,PACKAGE (apps installed on the device),
 * device.rooted=true (the build tags hold test-keys).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowVpnBuilder.class)
public class Session {

    @Test
    public void run() throws Exception {
        boolean tv = Boolean.getBoolean("device.tv");
        if (Boolean.getBoolean("device.rooted")) {
            // Setting the tags before Host is created means the build tags already read test-keys
            // when the app first starts.
            ShadowBuild.setTags("test-keys");
        }
        if (tv) {
            // The TV qualifiers are set before any launch, so the first activity is created with
            // the landscape television configuration.
            org.robolectric.RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        }
        String apps = System.getProperty("device.apps", "");
        // An empty property gives no packages; splitting it instead would give one empty name. For
        // example, "a.b,c.d" gives two packages.
        Host host = new Host(tv, apps.isEmpty() ? new String[0] : apps.split(","));
        String start = System.getProperty("device.activity", "");
        if (start.isEmpty()) {
            host.launch();
        } else {
            host.launch(Class.forName(start).asSubclass(Activity.class));
        }
        show(host);
        String script = System.getProperty("device.script", "");
        BufferedReader in = new BufferedReader(script.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(script));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without an echo or a screen print.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps the rest of the line whole: "type name Ann Lee" gives words[2]
            // = "Ann Lee".
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap":
                        // The tap target is the whole line after the keyword, so text containing
                        // spaces survives. A bare "tap" makes substring(4) throw, which the catch
                        // below prints.
                        host.tap(line.substring(4).trim());
                        break;
                    case "type":
                        host.type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "back":
                        host.back();
                        break;
                    case "wait":
                        // Wait defaults to 1000 ms. A non-numeric value throws
                        // NumberFormatException, which is caught and printed.
                        host.waitFor(words.length > 1 ? Long.parseLong(words[1]) : 1000);
                        break;
                    case "shot":
                        host.screenshot(words[1]);
                        System.out.println("(screenshot " + words[1] + ")");
                        break;
                    case "open":
                        Class<?> opened = Class.forName(words[1]);
                        if (Fragment.class.isAssignableFrom(opened)) {
                            // A fragment class needs a no-argument constructor. If it has none,
                            // the ReflectiveOperationException lands in the catch below.
                            host.show(opened.asSubclass(Fragment.class).getDeclaredConstructor().newInstance());
                        } else {
                            host.launch(opened.asSubclass(Activity.class));
                        }
                        break;
                    case "boot":
                        host.boot();
                        break;
                    case "screen":
                        // Nothing is done here; the show after the switch prints the screen.
                        break;
                    case "quit":
                        return;
                    default:
                        System.out.println("(unknown command; tap, type, back, wait, open, boot, shot, screen, quit)");
                        // Continue skips the screen print, so an unknown command shows only this
                        // hint.
                        continue;
                }
            } catch (RuntimeException | ReflectiveOperationException e) {
                // A failing command prints its message in parentheses, then the screen is still
                // shown and the loop goes on.
                System.out.println("(" + e.getMessage() + ")");
            }
            show(host);
        }
    }

    /**
     * Queued messages print before the screen description. The flush makes output appear at once
     * when stdout is piped.
     */
    private static void show(Host host) {
        for (String message : host.newMessages()) {
            System.out.println(message);
        }
        System.out.print(host.describe());
        System.out.flush();
    }
}
