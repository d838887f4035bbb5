/*
 * Tests the per-track controller buttons and menu against the engine and the other views that show
 * the same track. Mute and solo are checked through peak levels, with a quiet 0.2 tone and a loud
 * 0.8 tone playing together. Each menu dialog is reached through the latest-dialog shadow right
 * after its click, and a rename is checked on the track controller, the mixer item, the project
 * file item and home.mixer. Removal uses the confirmation dialog's checkbox to choose whether
 * recorded files are deleted.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrackControllerTest extends AppTest {

    @Test
    public void muteSilencesTrackAndSoloMutesTheOthers() throws Exception {
        SingleTrack quiet = importTone("quiet", 3, 0.2);
        SingleTrack loud = importTone("loud", 3, 0.8);
        home.findViewById(R.id.play_btn).performClick();
        pass(200);
        // With both tones playing, the peak reads 0.8, the level of the louder tone.
        assertEquals(0.8, JNIHelper.getPeakLevels()[0], 0.05);

        loud.trackController.findViewById(R.id.muteBtn).performClick();
        assertTrue(loud.trackController.muted);
        // Muting the loud track leaves only the 0.2 tone in the peak.
        assertEquals(0.2, JNIHelper.getPeakLevels()[0], 0.05);
        // The track is unmuted again, so solo starts with no track muted.
        loud.trackController.findViewById(R.id.muteBtn).performClick();

        // Solo mutes every other track, so quiet reports muted while loud does not.
        loud.trackController.findViewById(R.id.soloBtn).performClick();
        assertTrue(quiet.trackController.muted);
        assertFalse(loud.trackController.muted);
        assertEquals(0.8, JNIHelper.getPeakLevels()[0], 0.05);
        loud.trackController.findViewById(R.id.soloBtn).performClick();
        assertFalse(quiet.trackController.muted);
    }

    @Test
    public void fxRecordArmAndAutoGainFollowTheirButtons() throws Exception {
        SingleTrack first = importTone("one", 1, 0.5);
        SingleTrack second = importTone("two", 1, 0.5);
        first.trackController.findViewById(R.id.fxBtn).performClick();
        // Effects start enabled, so one click turns them off.
        assertFalse(first.trackController.fxEnabled);

        first.trackController.findViewById(R.id.track_rec_btn).performClick();
        // Arming one track leaves the other unarmed, and a second click disarms it.
        assertTrue(first.armed);
        assertFalse(second.armed);
        first.trackController.findViewById(R.id.track_rec_btn).performClick();
        assertFalse(first.armed);

        first.trackController.findViewById(R.id.track_con_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        CheckBox autoGain = menu.findViewById(R.id.track_controller_auto_gain_check);
        boolean before = autoGain.isChecked();
        autoGain.performClick();
        menu.findViewById(R.id.track_controller_menu_done).performClick();
        // The reopened menu must show the flipped auto-gain value, proving that Done kept it on
        // the track.
        first.trackController.findViewById(R.id.track_con_menu).performClick();
        assertEquals(!before, ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.track_controller_auto_gain_check)).isChecked());
    }

    @Test
    public void renameReachesMixerAndPluginRows() throws Exception {
        SingleTrack track = importTone("tone", 1, 0.5);
        track.trackController.findViewById(R.id.track_con_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ((EditText) menu.findViewById(R.id.track_controller_rename_edit_text)).setText("Vocals");
        menu.findViewById(R.id.track_controller_rename_save).performClick();
        assertEquals("Vocals", track.trackController.trackName);
        assertEquals("Vocals", home.tracks.findMixerItem(track.trackId).name);
        assertEquals("Vocals", home.tracks.projectFiles.findItemById(track.trackId).name);
        assertEquals("Vocals", home.mixer.findTrack(track.trackId).name);
    }

    /**
     * Opens the remove confirmation, sets its first checkbox to deleteFiles and confirms.
     */
    private void remove(SingleTrack track, boolean deleteFiles) {
        track.trackController.findViewById(R.id.track_con_remove).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(deleteFiles);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void removeTakesTrackAwayAndDeletesItsRecordingOnlyWhenAsked() {
        record(300);
        record(300);
        // Two recordings with nothing armed give two tracks, each with one clip and its .aete
        // file.
        SingleTrack first = home.tracks.tracks.get(0), second = home.tracks.tracks.get(1);
        File firstAudio = new File(first.subTracks.get(0).path + ".aete");
        File secondAudio = new File(second.subTracks.get(0).path + ".aete");
        assertTrue(firstAudio.exists() && secondAudio.exists());

        remove(first, false);
        assertEquals(1, home.tracks.tracks.size());
        assertEquals(2, home.tracks.mixerItems.size());
        // Removing without the checkbox keeps the recording on disk.
        assertTrue(firstAudio.exists());

        remove(second, true);
        assertEquals(0, home.tracks.tracks.size());
        assertFalse(secondAudio.exists());
        // With the checkbox ticked, neither the .aete file nor an .aep file for the clip is left.
        assertFalse(new File(second.subTracks.get(0).path + ".aep").exists());
    }
}
