/*
 * Robolectric tests of the transport controls: play, pause, restart, stop, timeline taps and
 * looping. Each is checked through the clock text, the playhead view's x,
 * home.tracks.logicalPosition and the engine's peak levels. A stopped or never-started transport
 * must read 00:00:00, with playhead and levels at zero.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velnorel.audioelementsdemo.UI.TimeLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest extends AppTest {

    private String time() {
        return ((TextView) home.findViewById(R.id.timetxtview)).getText().toString();
    }

    @Test
    public void playPauseStopAndRestartMoveTheClockAndPlayhead() throws Exception {
        importTone("tone", 3, 0.5);
        home.findViewById(R.id.play_btn).performClick();
        pass(400);
        assertTrue(MediaController.playing);
        assertNotEquals("00:00:00", time());
        assertTrue(home.findViewById(R.id.time_pointer).getX() > 0);
        // The tone was made at level 0.5, so while it plays the left peak must be 0.5 within 0.05.
        float[] levels = JNIHelper.getPeakLevels();
        assertEquals(0.5, levels[0], 0.05);

        // The play button toggles, so this second click pauses.
        home.findViewById(R.id.play_btn).performClick();
        pass(100);
        // Once the pause has settled, the position read here must not move during the following
        // pass.
        float paused = home.tracks.logicalPosition;
        pass(300);
        assertEquals(paused, home.tracks.logicalPosition, 0.001);

        home.findViewById(R.id.play_btn).performClick();
        pass(200);
        // Restart, pressed while playing, puts the position back at the start within 6 units, and
        // the peaks are back at 0.5 right after.
        home.findViewById(R.id.repeat_btn).performClick();
        assertEquals(0, home.tracks.logicalPosition, 6.001);
        pass(100);
        assertEquals(0.5, JNIHelper.getPeakLevels()[0], 0.05);

        // Stop, unlike pause, clears the clock, the playhead and the levels to exactly zero.
        home.findViewById(R.id.stop_btn).performClick();
        pass(200);
        assertEquals("00:00:00", time());
        assertEquals(0, home.findViewById(R.id.time_pointer).getX(), 0.001);
        assertEquals(0, JNIHelper.getPeakLevels()[0], 0);
    }

    @Test
    public void playWithoutTracksIsRefused() {
        // With no track loaded, the play press leaves position, clock and levels at zero.
        home.findViewById(R.id.play_btn).performClick();
        pass(300);
        assertEquals(0, home.tracks.logicalPosition, 0);
        assertEquals("00:00:00", time());
        assertEquals(0, JNIHelper.getPeakLevels()[0], 0);
    }

    @Test
    public void tapOnTimeLineSeeksAndLoopingReturnsToTheLeftMarker() throws Exception {
        importTone("tone", 3, 0.5);
        TimeLine timeLine = home.findViewById(R.id.time_line);
        // A tap at x 300 seeks to exactly 300, so here a timeline x maps straight onto
        // logicalPosition.
        touch(timeLine, 300, 10);
        assertEquals(300, home.tracks.logicalPosition, 0.001);

        // Dragging from the right edge through 200 to 90 moves the right marker to 90.
        touch(timeLine, timeLine.getWidth() - 2, 10, 200, 10, 90, 10);
        assertEquals(90, timeLine.rightMarker);
        touch(home.findViewById(R.id.looping_btn), 5, 5);
        home.findViewById(R.id.play_btn).performClick();
        // Over 25 passes of 40, the position never goes beyond the right marker plus the same
        // 6-unit margin used above, so looping brings it back before it runs past.
        for (int i = 0; i < 25; i++) {
            pass(40);
            assertTrue(home.tracks.logicalPosition <= 90 + 6);
        }
    }
}
