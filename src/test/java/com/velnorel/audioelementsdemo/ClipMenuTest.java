/*
 * Tests of the clip popup menu on the track area. menu() long-presses a point and clicks the named
 * entry, and the tests then fill in the dialog it opens and check the result. processed() waits
 * for the rendered clip that replaces a piece. peaks() reads the left-channel levels from that
 * clip's .aep file. Fade, time stretch, pitch shift, copy, paste, track moves and removal are
 * judged by clip counts, peak arrays and the rendered WAV data. The tests touch y = 50 for the
 * first track's row and y = 150 for the second.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClipMenuTest extends AppTest {

    /** Long-presses the clip area at (x, y) and picks the menu entry. */
    private void menu(float x, float y, String entry) {
        View wave = home.findViewById(R.id.track_holder);
        long t = SystemClock.uptimeMillis();
        // Sends a down event, then lets 700 ms of real and looper time pass before the up at the
        // same spot, which makes the press a long one.
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pass(700);
        wave.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The menu is the application's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.popup_menu_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (entry.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                waitFor(() -> true);
                return;
            }
        throw new AssertionError(entry + " not in the menu");
    }

    /** Waits for the processed clip that replaces the piece, and returns its track's clip. */
    private SingleTrack.SubTrack processed(SingleTrack track) {
        // Processing counts as done once the track has a second clip and the latest dialog is no
        // longer showing.
        waitFor(() -> track.subTracks.size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        SingleTrack.SubTrack clip = track.subTracks.get(1);
        // The new clip's path must lie under Clips and start with the clip- prefix.
        assertTrue(clip.path, clip.path.contains("/Clips/clip-"));
        // The original first clip must be left with no pieces.
        assertEquals(0, track.subTracks.get(0).pieces.size());
        return clip;
    }

    /** The left peaks (0..255) of a clip's .aep file. */
    private static int[] peaks(SingleTrack.SubTrack clip) throws Exception {
        // After a 4-byte lead, the file holds 8 bytes per point, and the left peak is the int at 4
        // + 8·i. So a 2404-byte file gives 300 peaks.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(clip.path + ".aep").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int[] left = new int[(b.remaining() - 4) / 8];
        for (int i = 0; i < left.length; i++) left[i] = b.getInt(4 + 8 * i);
        return left;
    }

    @Test
    public void fadeOutLeavesClipQuieterAtItsEnd() throws Exception {
        SingleTrack track = importTone("tone", 2, 0.5);
        // Long-presses the first track's clip at (100, 50).
        menu(100, 50, "Fade In/Out");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.fadeout_checkbox)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.fadeout_input)).setText("1");
        ((EditText) dialog.findViewById(R.id.fadein_input)).setText("");
        // Applies a one-second fade-out, with the fade-in field left empty.
        dialog.findViewById(R.id.track_controller_menu_done).performClick();
        int[] peaks = peaks(processed(track));
        // A 2 s clip gives 300 points, 150 per second, so the 1 s fade covers points 150..299 and
        // point 100 lies before it. A value of 127 is about half of the 0..255 range, matching the
        // tone's 0.5 amplitude.
        assertEquals(300, peaks.length);
        assertEquals(127, peaks[100], 3);
        assertTrue(peaks[260] < 60);
        assertTrue(peaks[299] < 5);

        // Taps the timeline at x 280 before playing. The level read 30 ms after play must be low,
        // as expected near the faded end.
        touch(home.findViewById(R.id.time_line), 280, 10);
        home.findViewById(R.id.play_btn).performClick();
        pass(30);
        assertTrue(JNIHelper.getPeakLevels()[0] < 0.15);
    }

    @Test
    public void timeStretchAndPitchShiftReplaceThePieceWithProcessedClips() throws Exception {
        SingleTrack track = importTone("tone", 2, 0.5);
        menu(100, 50, "Time Stretch");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.stretch_rate)).setText("2");
        dialog.findViewById(R.id.stretch_apply).performClick();
        // A rate of 2 halves the peak count, so the 300 points of the 2 s clip become 150.
        assertEquals(150, processed(track).peaks.length);

        // A second track, 1 s long, sits in the row at y = 150.
        SingleTrack other = importTone("other", 1, 0.5);
        home.findViewById(R.id.edit_btn_switch).performClick();
        touch(home.findViewById(R.id.editor_move), 5, 5);
        // In move mode, a drag from x 60 to x 110 on the second track shifts its piece by 50,
        // which the viewStart check below expects.
        touch(home.findViewById(R.id.track_holder), 60, 150, 80, 150, 110, 150);
        home.findViewById(R.id.edit_btn_switch).performClick();
        menu(100, 150, "Pitch Shift");
        dialog = ShadowDialog.getLatestDialog();
        TextView shown = dialog.findViewById(R.id.semitone_indicator);
        assertEquals("0", shown.getText().toString());
        SeekBar semis = dialog.findViewById(R.id.pitch_semi_seek);
        // The semitone bar's maximum reads 12, and a cent progress of 150 reads 50, so the cent
        // bar is offset by 100.
        semis.setProgress(semis.getMax());
        assertEquals("12", shown.getText().toString());
        SeekBar cents = dialog.findViewById(R.id.pitch_cent_seek);
        cents.setProgress(150);
        assertEquals("50", ((TextView) dialog.findViewById(R.id.cent_indicator)).getText().toString());
        dialog.findViewById(R.id.pitch_apply).performClick();
        SingleTrack.SubTrack shifted = processed(other);
        // The shifted 1 s clip still has 150 points, so the pitch shift keeps the clip's length.
        assertEquals(150, shifted.peaks.length);
        assertEquals(50, shifted.pieces.get(0).viewStart);
        // 440 Hz up 12 semitones and 50 cents: the left channel crosses zero twice a cycle.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(TrackListController.resolveTrackPath(shifted.path)).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Stereo 16-bit frames take 4 bytes each after the 44-byte header. The left sample of
        // frame f is at 44 + 4f, and that of the previous frame is at 40 + 4f.
        int frames = (wav.capacity() - 44) / 4, crossings = 0;
        for (int f = 1; f < frames; f++)
            if ((wav.getShort(44 + 4 * f) < 0) != (wav.getShort(40 + 4 * f) < 0)) crossings++;
        // Half the crossings gives the number of cycles. Scaling by the header's sample rate at
        // byte 24, divided by the frame count, gives Hz, which must be within 10 of
        // 880·2^(50/1200) ≈ 905.8.
        assertEquals(880 * Math.pow(2, 50 / 1200.0), crossings / 2.0 * wav.getInt(24) / frames, 10);
    }

    @Test
    public void copyPasteMoveAndRemoveTracks() throws Exception {
        SingleTrack first = importTone("first", 2, 0.5);
        SingleTrack second = importTone("second", 1, 0.5);
        // Copies the first track's 2 s clip and pastes it onto the second track, which gains a
        // second clip of 300 points.
        menu(100, 50, "Copy Clip");
        menu(100, 150, "Paste Clip");
        assertEquals(2, second.subTracks.size());
        assertEquals(300, second.subTracks.get(1).peaks.length);

        // After the move up, rows follow the new list order. So y = 150 then holds the first
        // track, which is already last, and moving it down leaves the order unchanged.
        menu(100, 150, "Move Track Up");
        assertEquals(second, home.tracks.tracks.get(0));
        menu(100, 150, "Move Track Down");
        assertEquals(second, home.tracks.tracks.get(0));
        assertEquals(first, home.tracks.tracks.get(1));
        // The row at y = 50 now holds the second track, and moving it down puts it back at index
        // 1.
        menu(100, 50, "Move Track Down");
        assertEquals(second, home.tracks.tracks.get(1));

        // The row at y = 150 holds the second track again, and the dialog's positive button
        // removes it.
        menu(100, 150, "Remove Track");
        AlertDialog remove = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Track", shadowOf(remove).getTitle().toString());
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(1, home.tracks.tracks.size());
        assertEquals(first, home.tracks.tracks.get(0));
    }
}
