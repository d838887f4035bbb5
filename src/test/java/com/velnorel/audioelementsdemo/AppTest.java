package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does (AESplash, then AEHome) before each test and closes it after. */
abstract class AppTest {
    ActivityController<AEHome> controller;
    AEHome home;

    static ActivityController<AEHome> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AESplash splash = Robolectric.buildActivity(AESplash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AEHome.class.getName(), next.getComponent().getClassName());
        ActivityController<AEHome> home = Robolectric.buildActivity(AEHome.class, next).setup();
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
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** A 16-bit PCM WAV file of a 440 Hz tone at the given amplitude (0..1). */
    static File wav(String dir, String name, double seconds, int channels, double amplitude) throws IOException {
        int rate = 44100, frames = (int) (seconds * rate), data = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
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
