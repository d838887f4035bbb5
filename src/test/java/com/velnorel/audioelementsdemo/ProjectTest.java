/*
 * Covers project handling from the project tab: save-as, new, open from the list, delete by long
 * press, the export limit and what is reopened after exit. The round-trip test compares describe()
 * strings built before saving with those built after reopening, so a track property is covered
 * only if describe() includes it. Dialogs are reached through Robolectric's latest-dialog shadows,
 * so each step must read the dialog right after the click that opened it. restart() tears the
 * activity down and builds a new one, which is how persistence through project files and the
 * aecommonpref preferences is checked.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnorel.audioelementsdemo.UI.TrackWaveView;
import com.velnorel.audioelementsdemo.plugin.PluginListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest extends AppTest {

    /**
     * Selects tab index 4 and lets 100 ms pass before its buttons are clicked.
     */
    private void openProjectTab() {
        ((TabHost) home.findViewById(R.id.vpTabHost)).setCurrentTab(4);
        pass(100);
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a dialog button and waits once so the click's work is done before the caller asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    /**
     * Fills the save-as dialog and waits until it closes, so callers pass only names the dialog
     * accepts.
     */
    private void saveAs(String name) {
        openProjectTab();
        home.findViewById(R.id.project_saveas_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.save_as_name)).setText(name);
        dialog.findViewById(R.id.save_as_save).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * A track counts as loaded only once it has at least one clip, so reaching the track count
     * alone is not enough after an open.
     */
    private void waitForTracks(int count) {
        waitFor(() -> {
            if (home.tracks.tracks.size() != count) return false;
            for (SingleTrack t : home.tracks.tracks) if (t.subTracks.isEmpty()) return false;
            return true;
        });
    }

    /** What a user sees of a track: name, controls, clips with pieces, automation, effects, plugins. */
    private String describe(SingleTrack track) {
        // Volume and pan are read from the mixer item, not from the track controller, so the
        // mixer's values are part of the comparison.
        StringBuilder b = new StringBuilder(track.trackController.trackName)
                .append(" mute=").append(track.trackController.muted)
                .append(" volume=").append(home.tracks.findMixerItem(track.trackId).getVolume())
                .append(" pan=").append(home.tracks.findMixerItem(track.trackId).getPan());
        for (SingleTrack.SubTrack sub : track.subTracks) {
            b.append(" clip=").append(new File(sub.path).getName());
            for (TrackWaveView.Piece p : sub.pieces) b.append(" [").append(p.viewStart).append(",").append(p.viewEnd).append("]");
        }
        for (TrackWaveView.AutomationPoint p : track.waveView.getAutomationPoints())
            b.append(" level=").append(java.util.Arrays.toString(p.toArray()));
        EffectScrollView.TrackState effects = home.mixer.findTrack(track.trackId);
        // Appends the state and every parameter position for each effect id from 1235 to 1239, so
        // both the enabled flags and the parameter values must survive the round trip.
        for (int effect = 1235; effect <= 1239; effect++) {
            b.append(" fx").append(effect).append("=").append(effects.statesByEffect.get(effect));
            for (EffectScrollView.ParamState p : effects.paramsByEffect.get(effect)) b.append(",").append(p.position);
        }
        // Name, enabled flag and values are written with no separator, e.g.
        // "plugin=Chorusfalse[20.0, 30.0, 0.5, 3.0, 0.2]" for the chorus set up below.
        for (PluginListView.PluginState p : home.tracks.projectFiles.findItemById(track.trackId).getSaveParams())
            b.append(" plugin=").append(p.name).append(p.enabled).append(java.util.Arrays.toString(p.values));
        return b.toString();
    }

    private List<String> describeAll() {
        List<String> all = new ArrayList<>();
        for (SingleTrack t : home.tracks.tracks) all.add(describe(t));
        return all;
    }

    @Test
    public void saveAsAndOpenBringBackTheSameProject() throws Exception {
        SingleTrack tone = importTone("tone", 2, 0.5);
        // Recording with no armed track adds a second track, which is why later steps wait for two
        // tracks.
        record(300);
        home.setEffectState(tone.trackId, 1236, true);
        home.setEffectParam(tone.trackId, 1236, 0, 40);
        home.tracks.findMixerItem(tone.trackId).setPan(30, false);
        tone.trackController.findViewById(R.id.muteBtn).performClick();
        PluginListView.PluginState chorus = PluginListView.PluginState.create();
        chorus.name = "Chorus";
        chorus.enabled = false;
        chorus.values = new float[]{20, 30, 0.5f, 3, 0.2f};
        chorus.slot = 2;
        ArrayList<PluginListView.PluginState> plugins = new ArrayList<>(List.of(chorus));
        home.tracks.projectFiles.findItemById(tone.trackId).setSaveParams(plugins);
        // Edit mode is switched on, the split tool cuts the first track at x 100, and the automate
        // tool adds a point at (60, 30); each tool button is touched again to switch it off before
        // edit mode ends.
        home.findViewById(R.id.edit_btn_switch).performClick();
        touch(home.findViewById(R.id.editor_split), 5, 5);
        touch(home.findViewById(R.id.track_holder), 100, 50);
        touch(home.findViewById(R.id.editor_split), 5, 5);
        touch(home.findViewById(R.id.editor_automate), 5, 5);
        touch(home.findViewById(R.id.track_holder), 60, 30);
        touch(home.findViewById(R.id.editor_automate), 5, 5);
        home.findViewById(R.id.edit_btn_switch).performClick();
        List<String> before = describeAll();
        // Before anything is saved, the pattern checks the first track's mute, its pan, two pieces
        // meeting at 100, an automation level, effect 1236 on at 40 and the plugin.
        assertTrue(before.get(0), before.get(0).matches("tone mute=true .*pan=30.0 .*\\[0,100\\] \\[100,300\\] level=.* fx1236=true,40,.* plugin=Chorusfalse\\[20.0, 30.0, 0.5, 3.0, 0.2\\]"));

        saveAs("Song");
        waitForTracks(2);
        assertEquals("Song", home.getCurrentName());
        assertTrue(new File(AEHome.projectDir, "Song.ae").exists());
        // Saving under a name moves the recorded clip to a path under Projects/Song with an
        // AUD-02- prefix, next to its .aete file.
        assertTrue(home.tracks.tracks.get(1).subTracks.get(0).path.contains("/Projects/Song/AUD-02-"));
        assertTrue(new File(home.tracks.tracks.get(1).subTracks.get(0).path + ".aete").exists());

        home.findViewById(R.id.project_new_btn).performClick();
        AlertDialog create = latestAlert();
        assertEquals("Create New Project", shadowOf(create).getTitle().toString());
        // Confirming the new-project dialog clears every track and the current name.
        press(create, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, home.tracks.tracks.size());
        assertEquals("", home.getCurrentName());

        ListView projects = home.findViewById(R.id.project_list);
        assertEquals(1, projects.getAdapter().getCount());
        // Clicking the list entry leaves transport stopped, and the project opens only after the
        // confirmation dialog's positive button.
        shadowOf(projects).performItemClick(0);
        assertFalse(MediaController.playing);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        waitForTracks(2);
        assertEquals("Song", home.getCurrentName());
        List<String> after = describeAll();
        // Every track must describe the same after the round trip, in the same order.
        assertEquals(before, after);
    }

    @Test
    public void saveAsNeedsANameAndTracks() throws Exception {
        openProjectTab();
        home.findViewById(R.id.project_saveas_btn).performClick();
        // With no tracks, the save-as button shows only this message and no name dialog.
        assertEquals("Track list is empty.\nPlease add track and try again.", shadowOf(latestAlert()).getMessage().toString());

        importTone("tone", 1, 0.5);
        home.findViewById(R.id.project_saveas_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving with an empty name shows the inline error and keeps the dialog open, and no file
        // named just ".ae" is written.
        dialog.findViewById(R.id.save_as_save).performClick();
        TextView error = dialog.findViewById(R.id.save_as_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Name is Empty!!", error.getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(new File(AEHome.projectDir, ".ae").exists());
    }

    @Test
    public void longPressDeletesProjectAndResetsItWhenOpen() throws Exception {
        importTone("tone", 1, 0.5);
        saveAs("Song");
        waitForTracks(1);
        ListView projects = home.findViewById(R.id.project_list);
        projects.getOnItemLongClickListener().onItemLongClick(projects, null, 0, 0);
        AlertDialog delete = latestAlert();
        assertEquals(" Delete Project: Song", shadowOf(delete).getTitle().toString());
        // The delete dialog's checkbox starts ticked, so confirming removes both the .ae file and
        // the project folder.
        assertTrue(find(delete.getWindow().getDecorView(), CheckBox.class).isChecked());
        press(delete, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(AEHome.projectDir, "Song.ae").exists());
        assertFalse(new File(ProjectManager.projectsDir, "Song").exists());
        // The deleted project was the open one, so the session is reset to no tracks and no name.
        assertEquals(0, home.tracks.tracks.size());
        assertEquals("", home.getCurrentName());
        assertEquals(0, projects.getAdapter().getCount());
    }

    @Test
    public void exportStaysLockedBehindTheDemoLimit() {
        openProjectTab();
        // No button in the dialog is pressed, so only the dialog's title and button text are
        // covered.
        home.findViewById(R.id.project_export_btn).performClick();
        AlertDialog limit = latestAlert();
        assertEquals("Demo Limit", shadowOf(limit).getTitle().toString());
        assertEquals("GO-PRO", limit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * Tears the activity down through pause, stop and destroy and builds a new one, so only state
     * kept in files, preferences or static fields carries over.
     */
    private void restart() {
        controller.pause().stop().destroy();
        controller = start();
        home = controller.get();
    }

    @Test
    public void unnamedProjectIsKeptInTheTempProjectAndOpenedOnNextStart() throws Exception {
        importTone("tone", 1, 0.5);
        home.onBackPressed();
        assertEquals("Are you sure?", shadowOf(latestAlert()).getMessage().toString());
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // Confirming exit writes the unnamed session to temp_project.tmp and records that file as
        // the recent project, which the next start opens.
        assertTrue(new File(AEHome.projectDir, "temp_project.tmp").length() > 0);
        assertEquals("temp_project.tmp", home.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE).getString("recent_project", null));
        restart();
        waitForTracks(1);
        assertEquals("tone", home.tracks.tracks.get(0).trackController.trackName);
    }

    @Test
    public void namedProjectAsksToSaveOnExitAndIsOpenedOnNextStart() throws Exception {
        importTone("tone", 1, 0.5);
        saveAs("Song");
        waitForTracks(1);
        importTone("more", 1, 0.5);
        home.onBackPressed();
        AlertDialog exit = latestAlert();
        assertEquals("Save current project before exit?", shadowOf(exit).getMessage().toString());
        // After the negative button, Song.ae is still recorded as the recent project, and the next
        // start must bring back both tracks, including the one imported after the save.
        press(exit, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Song.ae", home.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE).getString("recent_project", null));
        restart();
        waitForTracks(2);
        assertEquals("Song", home.getCurrentName());
    }
}
