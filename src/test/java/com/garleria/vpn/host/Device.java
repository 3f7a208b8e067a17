package com.garleria.vpn.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command's entry: runs one Session and exits (Robolectric leaves threads behind).
 * Options as system properties: device.tv=true for a TV, device.activity=CLASS to start another
 * activity than the launcher's, device.apps=PACKAGE,PACKAGE for apps installed on the device,
 * device.script=FILE to read commands from a file.
 */
public final class Device {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
