/*
 * Checks the app end to end under Robolectric. Each test starts a LightingDevice WebSocket server
 * on a free loopback port, lets Globals connect to it, and opens femset or fenset2. It then
 * compares what the device received with what the screens show. Socket callbacks come from other
 * threads, so every wait goes through await, which pumps the main looper in real time. open
 * records each screen so stopAll can cancel its timer, and seen is a cursor into device.received
 * so that successive awaitSent calls match successive messages.
 */
package com.example.kikaku.fem;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import device.LightingDevice;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the app does, through its own classes and the device stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The i-th value passed to assertValues or deviceSays belongs to VALUES[i]. deviceSays may
     * take fewer values and then sets only the leading keys, while assertValues needs all four.
     */
    static final String[] VALUES = {"dimup", "dimlow", "movetime", "lowtime"};

    /**
     * One test replaces this with a new server on the same port, and stopAll stops whichever one
     * is current.
     */
    LightingDevice device;
    /** How many of the device's received messages awaitSent has looked past. */
    int seen;
    /**
     * Kept so that a restarted server can bind the port the app was already told to use.
     */
    int port;
    /**
     * Only open fills this, and MainActivity, built directly, is never added, which the cast in
     * stopAll relies on.
     */
    final List<android.app.Activity> screens = new ArrayList<>();

    /** Starts the device stand-in on a free loopback port and points the app's address setting at it. */
    static LightingDevice deviceOnLoopback() throws Exception {
        // Binding port 0 makes the OS pick a free port, and the probe socket is closed before the
        // server binds that number.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("fem.device", "ws://127.0.0.1:" + port);
        LightingDevice device = new LightingDevice(port);
        // begin returns once onStart has run, or after 10 s.
        device.begin();
        return device;
    }

    @Before
    public void startDevice() throws Exception {
        device = deviceOnLoopback();
        port = device.getPort();
    }

    @After
    public void stopAll() throws Exception {
        for (android.app.Activity screen : screens) {
            // Any screen that is not femset is cast to fenset2, which holds because open is only
            // called with these two classes here.
            Timer timer = screen instanceof femset ? ((femset) screen).mTimer : ((fenset2) screen).mTimer;
            if (timer != null) {
                // Stops the screen's timer thread so it does not keep posting work after the test.
                timer.cancel();
            }
        }
        // Waits up to 1000 ms for the server to close.
        device.stop(1000);
    }

    static Globals globals() {
        // The application that Robolectric creates for the test is cast to the app's Globals
        // class.
        return (Globals) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences stored() {
        // The preferences file the app stores the device state in; 0 is MODE_PRIVATE.
        return globals().getSharedPreferences("mode_and_data", 0);
    }

    /** Runs the main looper in short real-time steps until done, for 10 s at the most. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time because the work being awaited runs on socket threads,
        // outside Robolectric's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what is already posted to the main looper, such as socket callbacks, before the
            // condition is checked.
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Gives the socket threads time to deliver more before the next pass.
            Thread.sleep(20);
        }
    }

    /** Lets the screens' timers tick for about ms milliseconds. */
    static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Reuses await's loop with a time condition, so the looper is idled about every 20 ms;
        // run(300) gives roughly fifteen passes.
        await(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    void connect() throws InterruptedException {
        globals().start();
        // The wait ends when Globals reports the open connection through mwebsocket.
        await("connection", () -> globals().mwebsocket);
    }

    /** Opens a screen and waits until the device's answer to its READ is stored. */
    <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) throws Exception {
        // Counted before opening, so a READ sent earlier cannot end the wait.
        int reads = reads();
        // setup takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        screens.add(activity);
        if (globals().mwebsocket) {
            // Both a new READ and a stored mode equal to the device's mode are needed: with the
            // device holding "REL", the wait ends once "REL" is stored. While disconnected, no
            // answer can come, so there is no wait.
            await("READ answered", () -> reads() > reads && device.state.optString("mode").equals(stored().getString("mode", null)));
        }
        return controller;
    }

    int reads() {
        // Counts exact matches only, so a READ message carrying other fields would not count.
        return (int) device.received.stream().filter("{\"mode\":\"READ\"}"::equals).count();
    }

    /** Waits for the next message of this mode that the device receives, after the last one seen. */
    JSONObject awaitSent(String mode) throws Exception {
        // The closing quote keeps modes apart: for "FEM" the key is "mode":"FEM", which a FEM1
        // message does not contain.
        String key = "\"mode\":\"" + mode + "\"";
        // Searches only the messages after seen, so a message already matched cannot satisfy a
        // later call.
        await(mode + " sent", () -> device.received.subList(seen, device.received.size()).stream().anyMatch(m -> m.contains(key)));
        // Skips non-matching messages; the wait above proved that a match exists, so the loop
        // stops at it.
        while (!device.received.get(seen).contains(key)) {
            seen++;
        }
        // Moves seen past the match, and any skipped messages are left behind for good.
        return new JSONObject(device.received.get(seen++));
    }

    static void assertValues(JSONObject sent, Object... values) throws Exception {
        for (int i = 0; i < VALUES.length; i++) {
            // Compares as strings, so an int 90 must equal the sent "90"; values needs at least
            // four entries.
            assertEquals(VALUES[i], String.valueOf(values[i]), sent.getString(VALUES[i]));
        }
    }

    /** The device reports a new state, as after a change made elsewhere. */
    void deviceSays(String mode, Object... values) throws Exception {
        // Only the mode and the first values.length keys change: deviceSays("FEM", 30) sets dimup
        // to "30" and keeps the rest.
        device.state.put("mode", mode);
        for (int i = 0; i < values.length; i++) {
            device.state.put(VALUES[i], String.valueOf(values[i]));
        }
        // Sent to every connected client without a request from the app.
        device.broadcast(device.state.toString());
        // Also checks dimup, so a report that keeps the mode but changes dimup still waits until
        // the new value is stored.
        await("state " + mode + " stored", () -> mode.equals(stored().getString("mode", null))
                && device.state.optString("dimup").equals(stored().getString("dimup", null)));
    }

    /** A user's drag: touches the bar and moves the thumb to the given part of its width. */
    static void drag(SeekBar bar, float part) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        // The DOWN lands at the left padding, at mid-height. No UP follows, so the bar stays in a
        // drag until release is called; a part of 0.5 moves the thumb to half the bar's width.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() * part, y, 0));
    }

    static void release(SeekBar bar, float part) {
        long t = SystemClock.uptimeMillis();
        // Lifts the finger at the same spot, which ends the drag that drag began.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * part, bar.getHeight() / 2f, 0));
    }

    /** Taps the screen's button, the last view of its layout. */
    static void tapButton(android.app.Activity screen) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The content frame's first child is the screen's layout root, and the button must be its
        // last child.
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    @Test
    public void splashAnimatesConnectsAndHandsOverToFemsetAfterSixSeconds() throws Exception {
        // Only create is run, so the animations checked next are the ones set up in onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        long created = SystemClock.uptimeMillis();
        MainActivity splash = controller.get();
        for (int id : new int[] {R.id.femrogo, R.id.raysonrogo, R.id.kuroielectric}) {
            assertNotNull(splash.findViewById(id).getAnimation());
        }
        controller.start().resume().visible();
        await("connection", () -> globals().mwebsocket);
        // Drawing the splash animations moves Robolectric's clock on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(created + 5900 - SystemClock.uptimeMillis()));
        // At 5.9 s after create, nothing has been started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The remaining 100 ms reach 6 s, when femset is started and the splash finishes.
        assertEquals(femset.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deviceStateIsReadOnResumeAndFemsetReconnectsAfterAClose() throws Exception {
        // Set before connecting, so that the READ answer carries these values.
        device.state.put("mode", "REL").put("dimup", "80").put("dimlow", "5").put("movetime", "10").put("lowtime", "7");
        connect();
        open(femset.class, null);
        Globals globals = globals();
        assertEquals(List.of("REL", "80", "5", "10", "7"),
                List.of(globals.getData(), globals.getdimup(), globals.getdimlow(), globals.getmtime(), globals.getltime()));
        device.stop(1000);
        await("close", () -> !globals.mwebsocket);
        // Nothing in the test reconnects, so mwebsocket turning true again shows that femset
        // retried on its own.
        device = new LightingDevice(port);
        device.begin();
        await("retry", () -> globals.mwebsocket);
    }

    @Test
    public void stateMessageMissingAKeyStoresNothing() throws Exception {
        connect();
        device.broadcast("{\"mode\":\"PAR\",\"dimup\":\"1\",\"dimlow\":\"2\",\"movetime\":\"3\"}");
        // The close reaches the app after the message, so once the close is seen, the message has
        // been handled.
        device.stop(1000);
        await("close after the message", () -> !globals().mwebsocket);
        // The state lacks lowtime, and not even its mode is stored.
        assertFalse(stored().contains("mode"));
    }

    @Test
    public void powerTapSendsOnOrOffAndHoldsTheStoredModeForTwoSeconds() throws Exception {
        connect();
        femset control = open(femset.class, null).get();
        assertTrue(control.den.isChecked());
        control.den.performClick();
        // Each click sends a bare mode message.
        await("OFF", () -> device.received.contains("{\"mode\":\"OFF\"}"));
        control.den.performClick();
        // ON must also be stored, from the device's answer.
        await("ON", () -> device.received.contains("{\"mode\":\"ON\"}") && "ON".equals(globals().getData()));
        deviceSays("OFF");
        run(300);
        // 300 ms after the device reports OFF, the toggle still shows on, because the app holds
        // the mode after its own tap.
        assertTrue(control.den.isChecked());
        // After the hold, the toggle follows the stored OFF.
        await("end of the hold", () -> !control.den.isChecked());
    }

    @Test
    public void modeSwitchSendsFem1OrFulWithTheStoredValuesAndDrivesTheLamp() throws Exception {
        device.state.put("dimup", "90").put("dimlow", "3").put("movetime", "12").put("lowtime", "4");
        connect();
        femset control = open(femset.class, null).get();
        run(50);
        assertNotNull(control.tougu.getAnimation());
        control.tb1.performClick();
        // FUL carries the stored state, not defaults, and switching to it stops the lamp
        // animation.
        assertValues(awaitSent("FUL"), 90, 3, 12, 4);
        assertNull(control.tougu.getAnimation());
        control.tb1.performClick();
        // Clicking again sends FEM1, and the lamp animates again.
        awaitSent("FEM1");
        assertNotNull(control.tougu.getAnimation());

        // FEM is stored before fenset2 opens, so its mode toggle starts checked.
        deviceSays("FEM");
        fenset2 settings = open(fenset2.class, null).get();
        assertTrue(settings.tb1.isChecked());
        settings.tb1.performClick();
        assertValues(awaitSent("FUL"), 90, 3, 12, 4);
        settings.tb1.performClick();
        awaitSent("FEM1");
    }

    @Test
    public void screensShowTheConnectionTheModeAndTheStoredState() throws Exception {
        device.state.put("mode", "PAR").put("dimup", "60").put("dimlow", "10").put("movetime", "5").put("lowtime", "3");
        connect();
        femset control = open(femset.class, null).get();
        fenset2 settings = open(fenset2.class, null).get();
        run(50);
        for (View icon : new View[] {control.wifi, control.fem, settings.wifi, settings.fem, control.den, settings.party}) {
            assertTrue(icon.isEnabled());
        }
        assertFalse(control.full.isEnabled() || settings.full.isEnabled());
        assertTrue(control.den.isChecked() && control.tb1.isChecked() && settings.tb1.isChecked() && settings.party.isChecked());
        assertFalse(settings.relax.isChecked());
        // fadespeed shows 20 minus movetime, so movetime 5 becomes 15; the other sliders show
        // their values unchanged.
        assertEquals(List.of(60, 10, 15, 3), List.of(settings.mainperiod.getProgress(), settings.subperiod.getProgress(),
                settings.fadespeed.getProgress(), settings.cycle.getProgress()));

        device.stop(1000);
        await("close", () -> !globals().mwebsocket);
        run(50);
        // After the close, every listed view on both screens is disabled.
        for (View view : new View[] {control.wifi, control.fem, control.den, control.tb1, control.tougu,
                settings.wifi, settings.fem, settings.tb1, settings.party, settings.mainperiod}) {
            assertFalse(view.isEnabled());
        }
    }

    @Test
    public void controlsAreEnabledByTheOffAndFulRules() throws Exception {
        connect();
        femset control = open(femset.class, null).get();
        fenset2 settings = open(fenset2.class, null).get();
        View[] presetsAndSliders = {settings.party, settings.relax, settings.myfav1, settings.myfav2, settings.memory,
                settings.mainperiod, settings.subperiod, settings.cycle, settings.fadespeed};
        // ML2 stands for any mode that is neither OFF nor FUL; deviceSays waits until each mode is
        // stored.
        for (String mode : new String[] {"OFF", "FUL", "ML2"}) {
            deviceSays(mode);
            run(50);
            boolean off = mode.equals("OFF"), ful = mode.equals("FUL");
            assertTrue(mode, control.den.isEnabled());
            // Power stays enabled, and the mode toggle and lamp are disabled only in OFF.
            assertEquals(mode, !off, control.tb1.isEnabled() && control.tougu.isEnabled() && settings.tb1.isEnabled());
            assertEquals(mode, ful, control.full.isEnabled() && settings.full.isEnabled());
            // Presets, sliders and the fem icons are enabled only when the mode is neither OFF nor
            // FUL.
            assertEquals(mode, !off && !ful, control.fem.isEnabled() && settings.fem.isEnabled());
            for (View view : presetsAndSliders) {
                assertEquals(mode, !off && !ful, view.isEnabled());
            }
            // The cycle slider is dimmed to half alpha exactly in the cases where it is disabled.
            assertEquals(mode, off || ful ? 0.5f : 1f, settings.cycle.getAlpha(), 0f);
        }
    }

    @Test
    public void presetsSendTheirValuesAndUncheckTheOthers() throws Exception {
        device.state.put("mode", "ML1");
        connect();
        fenset2 settings = open(fenset2.class, null).get();
        assertTrue(settings.myfav1.isChecked());
        settings.party.performClick();
        assertTrue(settings.party.isChecked());
        assertFalse(settings.myfav1.isChecked());
        // Party sends its own values, 100, 0, 0, 1, not the device's.
        assertValues(awaitSent("PAR"), 100, 0, 0, 1);
        settings.relax.performClick();
        assertFalse(settings.party.isChecked());
        // Relax sends 100, 5, 10, 10 and unchecks party.
        assertValues(awaitSent("REL"), 100, 5, 10, 10);
    }

    @Test
    public void favouriteLoadsItsSlotOrWithMemoryArmedStoresTheState() throws Exception {
        device.state.put("dimup", "70").put("dimlow", "8").put("movetime", "6").put("lowtime", "2");
        connect();
        fenset2 settings = open(fenset2.class, null).get();
        // Arms memory, so the next favourite stores the state instead of loading it.
        settings.memory.performClick();
        settings.myfav2.performClick();
        assertValues(awaitSent("MS2"), 70, 8, 6, 2);
        // Slot 2 now holds the mode MS2 and the four values.
        assertEquals(List.of("MS2", "70", "8", "6", "2"), List.of(globals().getData_myfav2(), globals().getdimup_myfav2(),
                globals().getdimlow_myfav2(), globals().getmtime_myfav2(), globals().getltime_myfav2()));
        run(50);
        // Storing disarms memory again.
        assertFalse(settings.memory.isChecked());
        settings.myfav1.performClick();
        // Unarmed, myfav1 loads slot 1, which this test never stored, and sends 100, 0, 20, 0.
        assertValues(awaitSent("ML1"), 100, 0, 20, 0);
    }

    @Test
    public void memoryArmedStoresSlotOneAndUnarmedLoadsWhatTheSlotHolds() throws Exception {
        device.state.put("dimup", "40").put("dimlow", "2").put("movetime", "9").put("lowtime", "5");
        connect();
        fenset2 settings = open(fenset2.class, null).get();
        settings.myfav2.performClick();
        // Unarmed, myfav2 sends ML2 with 100, 0, 20, 0 rather than the device's 40, 2, 9, 5.
        assertValues(awaitSent("ML2"), 100, 0, 20, 0);
        deviceSays("FEM", 40, 2, 9, 5);
        settings.memory.performClick();
        settings.myfav1.performClick();
        // Armed, slot 1 takes the device's 40, 2, 9, 5.
        assertValues(awaitSent("MS1"), 40, 2, 9, 5);
        assertFalse(settings.memoryCHK);
        deviceSays("FEM", 1, 1, 1, 1);
        settings.myfav1.performClick();
        // The device now holds 1, 1, 1, 1, yet the unarmed tap resends the slot's stored mode MS1
        // and its values.
        assertValues(awaitSent("MS1"), 40, 2, 9, 5);
    }

    @Test
    public void sliderDragSendsFemWithTheDraggedValueAndFollowsTheDeviceOnceReleased() throws Exception {
        device.state.put("dimup", "90").put("dimlow", "3").put("movetime", "12").put("lowtime", "4");
        connect();
        fenset2 settings = open(fenset2.class, null).get();
        assertEquals(90, settings.mainperiod.getProgress());
        long dragged = System.currentTimeMillis();
        drag(settings.mainperiod, 0.5f);
        int dimup = settings.mainperiod.getProgress();
        // The drag alone, before any release, sends FEM with the new dimup and the other stored
        // values.
        assertValues(awaitSent("FEM"), dimup, 3, 12, 4);
        assertTrue(System.currentTimeMillis() - dragged < 1000);
        await("end of the hold", () -> !globals().sousa);
        deviceSays("FEM", 30);
        run(50);
        // While the finger is still down, the device's 30 does not move the bar.
        assertEquals(dimup, settings.mainperiod.getProgress());
        release(settings.mainperiod, 0.5f);
        run(50);
        // After release, the bar follows the device.
        assertEquals(30, settings.mainperiod.getProgress());

        // Holding the device's state keeps its answer back, as a device that answers late does.
        synchronized (device.state) {
            drag(settings.mainperiod, 0.25f);
            release(settings.mainperiod, 0.25f);
            int released = settings.mainperiod.getProgress();
            run(150);
            // For 150 ms with no answer from the device, the bar keeps the released value.
            assertEquals(released, settings.mainperiod.getProgress());
        }
    }

    @Test
    public void fadeperiodShowsAndSendsMovetimeInverted() throws Exception {
        device.state.put("movetime", "5");
        connect();
        fenset2 settings = open(fenset2.class, null).get();
        // movetime 5 shows as 20 - 5 = 15.
        assertEquals(15, settings.fadespeed.getProgress());
        drag(settings.fadespeed, 0.25f);
        int progress = settings.fadespeed.getProgress();
        // The sent movetime is inverted back: a progress of 5 would send 15.
        assertValues(awaitSent("FEM"), 100, 0, 20 - progress, 0);
    }

    @Test
    public void sliderChangeMadeWhileDisconnectedIsDropped() throws Exception {
        connect();
        fenset2 settings = open(fenset2.class, null).get();
        drag(settings.mainperiod, 0.5f);
        // Clears the flag while the drag's send is pending, and 200 ms pass before it is set
        // again.
        globals().mwebsocket = false;
        run(200);
        globals().mwebsocket = true;
        run(200);
        // No message carrying the value "FEM" was sent at all.
        assertFalse(device.received.stream().anyMatch(m -> m.contains("\"FEM\"")));
    }

    @Test
    public void buttonsSwitchScreensKeepingTheConnectionAndLeavingOtherwiseDisconnects() throws Exception {
        connect();
        ActivityController<femset> control = open(femset.class, null);
        tapButton(control.get());
        // femset's button starts fenset2.
        Intent toSettings = shadowOf(control.get()).getNextStartedActivity();
        assertEquals(fenset2.class.getName(), toSettings.getComponent().getClassName());
        // Pauses femset, as Android does when fenset2 comes forward.
        control.pause();
        ActivityController<fenset2> settings = open(fenset2.class, toSettings);
        tapButton(settings.get());
        Intent back = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(femset.class.getName(), back.getComponent().getClassName());
        settings.pause();
        run(300);
        // After both switches, the connection is still open.
        assertTrue(globals().mwebsocket);
        // Paused screens leave their timers stopped, so nothing more is posted to the main thread.
        Thread.sleep(50);
        assertTrue(shadowOf(getMainLooper()).isIdle());

        for (ActivityController<?> screen : List.of(control, settings)) {
            // Resuming and then pausing a screen with no switch in between disconnects, and
            // resuming again reconnects.
            screen.resume().pause();
            await("disconnect", () -> !globals().mwebsocket);
            screen.resume();
            await("reconnect", () -> globals().mwebsocket);
        }
    }
}
