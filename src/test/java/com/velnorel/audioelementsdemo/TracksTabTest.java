/*
 * Robolectric tests of adding tracks from home's add button. The tracks come from four places: an
 * empty track, a WAV picked in the in-app file explorer, a file returned by the system chooser,
 * and a sample already in the project. The tests also cover the three-track limit and files the
 * app refuses. Each test clicks through the dialogs the app opens, then waits until home.tracks
 * holds the expected tracks and clips before checking names, peak counts and written files. Every
 * dialog is taken as the latest one shown, so the steps must run in the order written.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TracksTabTest extends AppTest {

    /**
     * Takes the newest dialog to be the picker this click opened. That only holds while no other
     * dialog opens in between; once the track limit is reached, the click opens the limit alert
     * instead.
     */
    private Dialog pickerDialog() {
        home.findViewById(R.id.track_add_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void addEmptyTrack() {
        pickerDialog().findViewById(R.id.emptytrack_add).performClick();
        waitFor(() -> true);
    }

    /** Picks the entry whose text is name in the file list the dialog shows. */
    private static void pick(Dialog dialog, String name) {
        // Items are compared with equals against name, so the text must match exactly. The first
        // match is clicked, and a name missing from the list fails the test instead of being
        // skipped.
        ListView list = dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void emptyTrackAddsTrackWithMixerAndPluginRowsUpToThreeTracks() {
        addEmptyTrack();
        assertEquals(1, home.tracks.tracks.size());
        // The mixer entry is found through the new track's id, so this also checks that the track
        // list and the mixer agree on that id.
        assertEquals("Untitled", home.tracks.findMixerItem(home.tracks.tracks.get(0).trackId).name);
        // A single empty track already accounts for three entries in the project's track items.
        assertEquals(3, home.tracks.projectFiles.trackItems.size());

        addEmptyTrack();
        addEmptyTrack();
        // With three tracks in place, the add button shows the limit alert instead of the picker,
        // and the track count stays at three.
        home.findViewById(R.id.track_add_btn).performClick();
        waitFor(() -> true);
        assertEquals(3, home.tracks.tracks.size());
        AlertDialog limit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maximum Track Reached", shadowOf(limit).getTitle().toString());
        assertEquals("GO-PRO", limit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void explorerImportsWavAsTrackWithWaveformOfItsLength() throws Exception {
        // The 2.0 given here reappears below as 2 * 150 peaks, that is 150 for each unit of
        // length.
        wav(AEHome.projectDir, "tone.wav", 2.0, 2, 0.5);
        // An empty folder beside the file lets the test walk into a directory and back out of it.
        new File(AEHome.projectDir, "empty").mkdir();
        pickerDialog().findViewById(R.id.explorer_picker).performClick();
        Dialog explorer = ShadowDialog.getLatestDialog();
        pick(explorer, "emptyis dir");
        // Inside the empty folder only one entry is listed. Picking back1543 next returns to the
        // listing that shows tone.
        assertEquals(1, ((ListView) explorer.findViewById(R.id.list)).getAdapter().getCount());
        pick(explorer, "back1543");
        pick(explorer, "tone");
        // The track and its clip appear only some time after the pick, so the wait covers both
        // before either is read.
        waitFor(() -> home.tracks.tracks.size() == 1 && home.tracks.tracks.get(0).subTracks.size() == 1);

        SingleTrack track = home.tracks.tracks.get(0);
        // The track takes the file name without its .wav extension.
        assertEquals("tone", track.trackController.trackName);
        // A length of 2.0 gives 2 * 150 = 300 peaks. With a single track, the longest track length
        // is that same 300.
        assertEquals(2 * 150, track.subTracks.get(0).peaks.length);
        assertEquals(2 * 150, home.tracks.getMaxTrackLength());
        // Importing also stores the clip as tone.aete in the samples folder.
        assertTrue(new File(ProjectManager.samplesDir, "tone.aete").exists());
    }

    @Test
    public void systemPickerResultIsImportedLikeAnExplorerPick() throws Exception {
        File tone = wav(AEHome.projectDir, "picked.wav", 1.0, 2, 0.5);
        pickerDialog().findViewById(R.id.music_database).performClick();
        // The system picker is started as an activity for a result rather than shown as a dialog.
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(41241, chooser.requestCode);
        // receiveResult matches the answer to the chooser's own intent. A RESULT_OK answer
        // carrying the file's URI then goes through the same import as an explorer pick.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tone)));
        waitFor(() -> home.tracks.tracks.size() == 1 && home.tracks.tracks.get(0).subTracks.size() == 1);
        assertEquals("picked", home.tracks.tracks.get(0).trackController.trackName);
    }

    @Test
    public void filesThatAreNotAudioOrNotDecodableAreRefused() throws Exception {
        // The file holds WAV data yet is refused at once, with no wait before the check, so the
        // .txt name alone decides.
        home.tracks.loadAudioFile(wav(AEHome.projectDir, "notes.txt", 1, 1, 0.5).getPath());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not able to load audio file"));

        File eightBit = wav(AEHome.projectDir, "old.wav", 1, 1, 0.5);
        byte[] bytes = java.nio.file.Files.readAllBytes(eightBit.toPath());
        // In a standard 44-byte WAV header, offset 34 is the low byte of bits per sample. Writing
        // 8 there makes the file 8-bit, which the app refuses only after trying to load it.
        bytes[34] = 8;
        java.nio.file.Files.write(eightBit.toPath(), bytes);
        home.tracks.loadAudioFile(eightBit.getPath());
        // This refusal arrives after the call returns, so the test waits for the toast, and no
        // track is added.
        waitFor(() -> "File not supported".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, home.tracks.tracks.size());

        File aac = new File(AEHome.projectDir, "song.m4a");
        java.nio.file.Files.write(aac.toPath(), new byte[16]);
        // The registered format makes the shadow extractor report a 2-channel, 44.1 kHz AAC track
        // of 1,000,000 microseconds (one second) for this path, although the file is just 16 zero
        // bytes.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(aac.getPath()), format, new byte[16]);
        // The previous toast already reads File not supported. Without the reset, the wait below
        // would pass before the AAC file is even tried.
        ShadowToast.reset();
        home.tracks.loadAudioFile(aac.getPath());
        waitFor(() -> "File not supported".equals(ShadowToast.getTextOfLatestToast()));
        // Any dialog the load opened is closed again once the file is refused.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, home.tracks.tracks.size());
    }

    @Test
    public void projectFileAddsSampleAsTrackWithItsClip() throws Exception {
        // This first import turns tone.wav into a project sample, which the project-file picker
        // then lists as tone.
        wav(AEHome.projectDir, "tone.wav", 1.0, 1, 0.5);
        home.tracks.loadAudioFile(new File(AEHome.projectDir, "tone.wav").getPath());
        waitFor(() -> home.tracks.tracks.size() == 1 && home.tracks.tracks.get(0).subTracks.size() == 1);

        pickerDialog().findViewById(R.id.projectfile_picker).performClick();
        pick(ShadowDialog.getLatestDialog(), "tone");
        waitFor(() -> home.tracks.tracks.size() == 2 && home.tracks.tracks.get(1).subTracks.size() == 1);
        // A length of 1.0 gives 150 peaks, the same clip the first track holds.
        assertEquals(150, home.tracks.tracks.get(1).subTracks.get(0).peaks.length);
    }
}
