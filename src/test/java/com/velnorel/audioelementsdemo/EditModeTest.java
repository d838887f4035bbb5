/*
 * Tests of the edit toolbar on the track area. A tool is chosen by touching its button. Touches on
 * the track holder then split, select, cut, paste, erase, move and trim pieces, and undo and redo
 * restore them. pieces() flattens a track's pieces across all its clips into viewStart-viewEnd
 * strings in list order, so each assertion checks both the bounds and the order. A 2 s tone spans
 * 0-300.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velnorel.audioelementsdemo.UI.TrackWaveView;
import com.velnorel.audioelementsdemo.UI.WaveCollectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditModeTest extends AppTest {

    /** Each piece of the track as "viewStart-viewEnd", in list order. */
    private static List<String> pieces(SingleTrack track) {
        List<String> out = new ArrayList<>();
        for (SingleTrack.SubTrack sub : track.subTracks)
            for (TrackWaveView.Piece p : sub.pieces) out.add(p.viewStart + "-" + p.viewEnd);
        return out;
    }

    private void tool(int id) {
        // Tools are chosen by a touch at (5, 5) on the button rather than by performClick.
        touch(home.findViewById(id), 5, 5);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        // The always-true wait just drains the looper after the click.
        waitFor(() -> true);
    }

    @Test
    public void splitCutPasteEraseMoveAndTrimWithUndoAndRedo() throws Exception {
        SingleTrack track = importTone("tone", 2, 0.5);
        View wave = home.findViewById(R.id.track_holder);
        click(R.id.edit_btn_switch);
        assertEquals(View.VISIBLE, home.findViewById(R.id.edit_layout).getVisibility());

        tool(R.id.editor_split);
        touch(wave, 100, 50);
        // A tap at x 100 splits the single 0-300 piece into two.
        assertEquals(List.of("0-100", "100-300"), pieces(track));
        click(R.id.editor_undo);
        assertEquals(List.of("0-300"), pieces(track));
        click(R.id.editor_redo);
        assertEquals(List.of("0-100", "100-300"), pieces(track));

        tool(R.id.editor_range);
        // Dragging from 150 to 250 selects that range. Cut removes it from the 100-300 piece,
        // leaving 100-150 and 250-300.
        touch(wave, 150, 50, 200, 50, 250, 50);
        click(R.id.editor_cut);
        assertEquals(List.of("0-100", "100-150", "250-300"), pieces(track));
        click(R.id.editor_paste);
        // Paste adds the new piece at the end of the list, where it reads 0-100.
        assertEquals(List.of("0-100", "100-150", "250-300", "0-100"), pieces(track));

        tool(R.id.editor_erase);
        touch(wave, 50, 50);
        // Erasing at x 50 leaves only one 0-100 entry, at the head of the list.
        assertEquals(List.of("0-100", "100-150", "250-300"), pieces(track));

        tool(R.id.editor_move);
        // Dragging the 100-150 piece right by 50 makes it 150-200 and moves it to the end of the
        // list.
        touch(wave, 120, 50, 140, 50, 170, 50);
        assertEquals(List.of("0-100", "250-300", "150-200"), pieces(track));
        click(R.id.editor_undo);
        assertEquals(List.of("0-100", "100-150", "250-300"), pieces(track));

        tool(R.id.editor_move);
        // A leftward drag of 30 that starts in the right part of the 250-300 piece trims its end
        // to 270 instead of moving it.
        touch(wave, 290, 50, 270, 50, 260, 50);
        assertEquals(List.of("0-100", "100-150", "250-270"), pieces(track));
    }

    @Test
    public void moveDragsClipOntoTheNextTrack() throws Exception {
        SingleTrack upper = importTone("upper", 2, 0.5);
        SingleTrack lower = importTone("lower", 1, 0.5);
        click(R.id.edit_btn_switch);
        tool(R.id.editor_move);
        // The drag runs down from y 50 to y 160, into the lower track's row. The upper track is
        // left with no pieces, and its 0-300 piece is listed after the lower track's 0-150.
        touch(home.findViewById(R.id.track_holder), 100, 50, 100, 80, 100, 120, 100, 160);
        assertEquals(List.of(), pieces(upper));
        assertEquals(List.of("0-150", "0-300"), pieces(lower));
        // A single undo restores both tracks.
        click(R.id.editor_undo);
        assertEquals(List.of("0-300"), pieces(upper));
        assertEquals(List.of("0-150"), pieces(lower));
    }

    @Test
    public void automationPointsAreDrawnAndUndoneWhileErasedPartsStaySilent() throws Exception {
        SingleTrack track = importTone("tone", 2, 0.5);
        View wave = home.findViewById(R.id.track_holder);
        click(R.id.edit_btn_switch);
        tool(R.id.editor_split);
        touch(wave, 100, 50);
        tool(R.id.editor_erase);
        touch(wave, 50, 50);
        tool(R.id.editor_automate);
        // Adds two automation points, at (50, 20) and (120, 60). The undo below removes only the
        // last one.
        touch(wave, 50, 20);
        touch(wave, 120, 60);
        assertEquals(2, track.waveView.getAutomationPoints().size());
        click(R.id.editor_undo);
        assertEquals(1, track.waveView.getAutomationPoints().size());

        // At 100 ms the peak must be 0, within the erased first part. By 900 ms it must be back at
        // the tone's 0.5 level.
        home.findViewById(R.id.play_btn).performClick();
        pass(100);
        assertEquals(0, JNIHelper.getPeakLevels()[0], 0);
        pass(800);
        assertEquals(0.5, JNIHelper.getPeakLevels()[0], 0.05);
    }

    @Test
    public void zoomGridAndScrolling() throws Exception {
        importTone("a", 2, 0.5);
        importTone("b", 2, 0.5);
        WaveCollectionFragment wave = home.findViewById(R.id.track_holder);
        click(R.id.edit_btn_switch);
        // Each zoom step changes zoomX by 0.1, from 1 to 1.1 and back again.
        click(R.id.editor_zoom_in);
        assertEquals(1.1f, home.tracks.zoomX, 0.001);
        click(R.id.editor_zoom_out);
        assertEquals(1f, home.tracks.zoomX, 0.001);

        // Each touch on the grid button toggles the grid view between visible and gone.
        touch(home.findViewById(R.id.grid_btn), 5, 5);
        assertEquals(View.VISIBLE, home.findViewById(R.id.grid_view).getVisibility());
        touch(home.findViewById(R.id.grid_btn), 5, 5);
        assertEquals(View.GONE, home.findViewById(R.id.grid_view).getVisibility());

        // Edit mode is switched off before the drags, so they scroll the view instead of editing
        // pieces.
        click(R.id.edit_btn_switch);
        // A leftward drag from x 150 to 60 must scroll by exactly 90.
        touch(wave, 150, 50, 120, 50, 60, 50);
        assertEquals(90, wave.getXOffset(), 0.001);
        // An upward drag of 110 must leave a negative Y offset.
        touch(wave, 150, 150, 150, 100, 150, 40);
        assertTrue(wave.getYOffset() < 0);
    }
}
