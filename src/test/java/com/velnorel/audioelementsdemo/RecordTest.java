/*
 * Checks where a recording goes: to a new track named Track-1 when nothing is armed, or to an
 * extra clip on the armed track. Each take is made with AppTest's record helper, and the test
 * checks the clip's path, its .aete file and its peak count.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTest {

    @Test
    public void recordingMakesNewTrackWithTheRecordedClip() {
        record(600);
        assertEquals(1, home.tracks.tracks.size());
        SingleTrack track = home.tracks.tracks.get(0);
        assertEquals("Track-1", track.trackController.trackName);
        assertEquals(1, track.subTracks.size());
        SingleTrack.SubTrack clip = track.subTracks.get(0);
        assertTrue(clip.path, clip.path.matches(".*/Recorded/AUD-01-\\d+"));
        assertTrue(new File(clip.path + ".aete").exists());
        // The bounds treat 150 as peak values per second: a 600 ms take must give at least 0.6 *
        // 150 - 5 = 85 and fewer than 450.
        assertTrue(clip.peaks.length >= 0.6 * 150 - 5 && clip.peaks.length < 3 * 150);
    }

    @Test
    public void recordingGoesIntoTheArmedTrack() throws Exception {
        SingleTrack armed = importTone("tone", 1, 0.5);
        armed.trackController.findViewById(R.id.track_rec_btn).performClick();
        record(300);
        assertEquals(1, home.tracks.tracks.size());
        assertEquals(2, armed.subTracks.size());
    }
}
