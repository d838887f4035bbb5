/*
 * Base class for the app's Robolectric tests. start() resets static state, grants permissions,
 * mounts storage and follows the splash's next-activity intent into AEHome. The JUnit hooks keep
 * that controller and its activity in fields for each test. The static helpers advance both wall
 * time and the main looper clock, synthesize touches, search view trees, build WAV files and read
 * engine state by reflection. The instance helpers drive the running AEHome to import tones and to
 * record. Most helpers end by draining the looper, so the caller sees the UI after all posted work
 * has run.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does (AESplash, then AEHome) before each test and closes it after. */
abstract class AppTest {
    /**
     * Kept so that closeApp pauses, stops and destroys the same activity that startApp created.
     */
    ActivityController<AEHome> controller;
    AEHome home;

    static ActivityController<AEHome> start() {
        // Each test is a new process for the app: its static state starts over.
        AudioSettings.usbRouting = false;
        MediaController.playing = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AESplash splash = Robolectric.buildActivity(AESplash.class).setup().get();
        // The splash must have started AEHome, and its intent is reused so that AEHome is built
        // with exactly the intent the splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AEHome.class.getName(), next.getComponent().getClassName());
        ActivityController<AEHome> home = Robolectric.buildActivity(AEHome.class, next).setup();
        // Runs the tasks AEHome posted during setup before the test body begins.
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Before
    public void startApp() {
        controller = start();
        home = controller.get();
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        // Uses wall time, so the ten-second budget is real time even though pass() also moves the
        // looper clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test once ten seconds have passed with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round sleeps 20 ms and advances the looper by the same amount, so background
            // threads and posted work both make progress.
            pass(20);
        }
        // Runs anything still due, which is why a condition of () -> true just drains the looper
        // once.
        ShadowLooper.idleMainLooper();
    }

    /** Imports a tone as the user's explorer pick would, and waits for its track and clip. */
    SingleTrack importTone(String name, double seconds, double amplitude) throws IOException {
        // The new track is expected at index count, the end of the list.
        int count = home.tracks.tracks.size();
        // Writes a stereo 16-bit file into the project directory and hands it to loadAudioFile by
        // path.
        home.tracks.loadAudioFile(wav(AEHome.projectDir, name + ".wav", seconds, 2, amplitude).getPath());
        // Waits until both the new track and its single clip exist, since neither is there right
        // after the call.
        waitFor(() -> home.tracks.tracks.size() == count + 1 && home.tracks.tracks.get(count).subTracks.size() == 1);
        return home.tracks.tracks.get(count);
    }

    /** A finger moving from the first point through the others, then lifting. */
    static void touch(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t. Coordinates are relative to the view, because the events
        // go straight to its dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Pairs after the first become moves at t + 10·i. For example, touch(v, 0, 0, 5, 5, 9, 9)
        // moves at t + 20 and t + 40, then lifts at t + 60 at (9, 9).
        for (int i = 2; i < xy.length; i += 2)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        // The lift happens at the last point given. With a single pair, that is the down point,
        // which makes the gesture a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        waitFor(() -> true);
    }

    /** The first view of that type in the tree under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, checking a view before its children, so the first match in tree
        // order wins. Returns null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Records for about ms into the armed track, or a new one, skipping the latency check. */
    void record(long ms) {
        View rec = home.findViewById(R.id.rec_btn);
        // While the static flag is false, the record button first shows a latency dialog, which is
        // closed with its negative button.
        if (!MediaController.latencyChecked) {
            rec.performClick();
            AlertDialog latency = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Latency Calculation", shadowOf(latency).getTitle().toString());
            latency.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> true);
        }
        // Counts clips across all tracks before recording, so the wait below can spot the new one.
        int subs = subTrackCount();
        rec.performClick();
        // The recorded length is only approximate: ms of sleep plus looper time between start and
        // stop.
        pass(ms);
        home.findViewById(R.id.stop_btn).performClick();
        // Finished when there is one more clip in total and the last track's first clip has a
        // non-blank path.
        waitFor(() -> subTrackCount() == subs + 1 && !home.tracks.tracks.get(home.tracks.tracks.size() - 1).subTracks.get(0).path.trim().isEmpty());
    }

    private int subTrackCount() {
        int n = 0;
        for (SingleTrack t : home.tracks.tracks) n += t.subTracks.size();
        return n;
    }

    /** A field of the engine stand-in's state: of the engine when of is null, else of that part of it. */
    static Object engine(Object of, String field) throws ReflectiveOperationException {
        // With a null argument the field is read statically from engine.Engine. Otherwise it is
        // read from the object's own class, so the field must be declared there rather than
        // inherited.
        java.lang.reflect.Field f = (of == null ? Class.forName("engine.Engine") : of.getClass()).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Lets ms of real time pass, on the main looper's clock too. */
    static void pass(long ms) {
        try {
            // The real sleep lets other threads run. idleFor then moves the looper clock by the
            // same ms and runs whatever fell due.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A 16-bit PCM WAV file of a 440 Hz tone at the given amplitude (0..1). */
    static File wav(String dir, String name, double seconds, int channels, double amplitude) throws IOException {
        // Counts are in frames, not samples. For example, 2 s of stereo gives 88200 frames and
        // 352800 data bytes.
        int rate = 44100, frames = (int) (seconds * rate), data = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the 44-byte header: RIFF size 36 + data, PCM format 1, byte rate rate·channels·2,
        // and block align channels·2 for 16-bit samples.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data);
        for (int f = 0; f < frames; f++)
            for (int c = 0; c < channels; c++)
                b.putShort((short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * f / rate)));
        File file = new File(dir, name);
        Files.write(file.toPath(), b.array());
        return file;
    }
}
