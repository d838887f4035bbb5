/*
 * Tests of the Effects tab. The rows list the two fixed rows followed by one row per imported
 * track. Picking a row makes the effect panels show and edit that row's own state held in the
 * mixer. Knobs and sliders are moved with synthetic drags. The results are checked through the
 * mixer's TrackState, whose statesByEffect and paramsByEffect maps are keyed by the effect ids
 * below.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.UI.Knob;
import com.velnorel.audioelementsdemo.effects.EqualizerView;
import com.velnorel.audioelementsdemo.effects.ReverbView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest extends AppTest {
    /**
     * Effect ids used as keys into statesByEffect and paramsByEffect.
     */
    private static final int REVERB = 1236, EQUALIZER = 1235, ECHO = 1238;

    private RecyclerView rows;

    private void openEffects() {
        ((TabHost) home.findViewById(R.id.vpTabHost)).setCurrentTab(1);
        // Lets the tab change settle before the rows are read.
        pass(100);
        rows = home.findViewById(R.id.effect_track_recycler);
    }

    private void pickRow(int index) {
        rows.getChildAt(index).performClick();
        pass(50);
    }

    /** Turns a knob as a finger would, to the point at (x, y) of its face. */
    private static void turn(Knob knob, float x, float y) {
        // Drags from the knob's centre to (x, y). Going to the middle of the left edge gives
        // progress 16, and going to the top centre gives 50.
        touch(knob, knob.getWidth() / 2f, knob.getHeight() / 2f, x, y);
    }

    @Test
    public void eachRowKeepsItsOwnEffectSettings() throws Exception {
        SingleTrack track = importTone("tone", 1, 0.5);
        openEffects();
        // Three rows: the two fixed ones, then the imported track at index 2.
        assertEquals(3, rows.getChildCount());
        pickRow(2);
        assertEquals(track.trackId, home.effectView.getActiveTrack().trackId);

        ReverbView reverb = home.effectView.reverbPanel;
        // The first child of the panel's first child is the reverb on/off switch.
        View reverbSwitch = ((android.view.ViewGroup) reverb.getChildAt(0)).getChildAt(0);
        reverbSwitch.performClick();
        Knob wet = reverb.knobs[0];
        turn(wet, 0, wet.getHeight() / 2f);
        EffectScrollView.TrackState state = home.mixer.findTrack(track.trackId);
        // Reverb is on for the track, with its wet knob at position 16 and value 0.16.
        assertTrue(state.statesByEffect.get(REVERB));
        assertEquals(16, state.paramsByEffect.get(REVERB)[0].position);
        assertEquals(0.16f, state.paramsByEffect.get(REVERB)[0].value, 0.001);

        pickRow(0);
        // Picking row 0 reloads the same knob from the master row, found by id 9867566. Master's
        // reverb is off and its knob reads 100, and the drag sets only master's position to 50.
        EffectScrollView.TrackState master = home.mixer.findTrack(9867566);
        assertFalse(master.statesByEffect.get(REVERB));
        assertEquals(100, wet.getProgress());
        turn(wet, wet.getWidth() / 2f, 0);
        assertEquals(50, master.paramsByEffect.get(REVERB)[0].position);

        // Back on the track row the knob reads 16 again, so master's change left the track's state
        // alone.
        pickRow(2);
        assertEquals(16, wet.getProgress());
        assertEquals(0.16f, state.paramsByEffect.get(REVERB)[0].value, 0.001);

        SingleTrack next = importTone("next", 1, 0.5);
        // A newly imported track starts from defaults: reverb wet at 1.0 with position 100, and
        // echo parameters 1 and 2 at values 60 and 0.125, each with position 0.
        EffectScrollView.ParamState nextWet = home.mixer.findTrack(next.trackId).paramsByEffect.get(REVERB)[0];
        assertEquals(1.0f, nextWet.value, 0.001);
        assertEquals(100, nextWet.position);
        EffectScrollView.ParamState[] nextEcho = home.mixer.findTrack(next.trackId).paramsByEffect.get(ECHO);
        assertEquals(60f, nextEcho[1].value, 0.001);
        assertEquals(0, nextEcho[1].position);
        assertEquals(0.125f, nextEcho[2].value, 0.001);
        assertEquals(0, nextEcho[2].position);
    }

    @Test
    public void equalizerSliderChangesItsBand() throws Exception {
        SingleTrack track = importTone("tone", 1, 0.5);
        openEffects();
        pickRow(2);
        EqualizerView eq = home.effectView.equalizerPanel;
        SeekBar low = eq.sliders[0];
        // Drags the low band's slider from its middle up to a quarter of its height, to about
        // position 75. The band must store that position as its value.
        touch(low, low.getWidth() / 2f, low.getHeight() / 2f, low.getWidth() / 2f, low.getHeight() / 4f);
        EffectScrollView.ParamState band = home.mixer.findTrack(track.trackId).paramsByEffect.get(EQUALIZER)[0];
        assertEquals(75, band.position, 2);
        assertEquals(band.position, band.value, 0.001);
    }

    @Test
    public void newProjectSelectsTheMasterRow() {
        openEffects();
        // Row 1 is picked first, so the final check shows that a new project moves the selection
        // back to master.
        pickRow(1);
        ((TabHost) home.findViewById(R.id.vpTabHost)).setCurrentTab(4);
        // Confirms the new-project dialog with its positive button.
        home.findViewById(R.id.project_new_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        openEffects();
        assertEquals(9867566, home.effectView.getActiveTrack().trackId);
    }

    @Test
    public void seekBarAndStripScrollTogether() {
        openEffects();
        SeekBar seek = home.findViewById(R.id.effect_seekbar);
        home.effectView.scrollTo(150, 0);
        pass(50);
        int width = (int) home.getResources().getDimension(R.dimen.effect_width);
        // The seek bar maps scrolling across six effect widths onto 0..170. For example, with a
        // 200 px width, a scroll of 150 gives 150/1200·170 = 21.
        assertEquals((int) (150f / (width * 6) * 170), seek.getProgress());

        // Dragging the seek bar from its start to its middle must scroll the strip away from 150.
        touch(seek, 1, seek.getHeight() / 2f, seek.getWidth() / 3f, seek.getHeight() / 2f, seek.getWidth() / 2f, seek.getHeight() / 2f);
        pass(500);
        assertTrue(home.effectView.getScrollX() != 150);
    }
}
