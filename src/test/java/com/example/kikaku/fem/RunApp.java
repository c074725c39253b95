/*
 * Starts the app from MainActivity against a LightingDevice on loopback and waits through the
 * splash and the READ answer. It then prints femset's connection icon, power, mode, lamp and
 * stored mode, along with what the device received and holds.
 */
package com.example.kikaku.fem;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import device.LightingDevice;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, from its launcher activity, under Robolectric and against the
 * device stand-in on loopback, and prints what femset then shows: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        LightingDevice device = AppTest.deviceOnLoopback();

        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.await("the connection", () -> AppTest.globals().mwebsocket);
        // Moves Robolectric's clock past the six seconds after which the splash starts femset.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Opens femset with the intent that the splash started.
        femset control = Robolectric.buildActivity(femset.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        AppTest.await("the answer to READ", () -> AppTest.stored().contains("mode"));
        AppTest.run(100);

        System.out.println("femset: connection icon " + (control.wifi.isEnabled() ? "on" : "off")
                + ", power " + control.den.getText() + ", mode " + control.tb1.getText()
                + ", lamp " + (control.tougu.getAnimation() != null ? "blinking" : "still")
                + ", stored mode " + AppTest.globals().getData());
        System.out.println("the device received " + device.received + " and holds " + device.state);
        // Stops femset's timer before the device, as AppTest.stopAll does.
        control.mTimer.cancel();
        device.stop(1000);
    }
}
