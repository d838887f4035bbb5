/*
 * Exercises the mixer tab against the running audio engine: the track sliders, the master slider,
 * the Live row and the peak meter. Values are set by dragging slider thumbs or by setting
 * progress, then checked through the peak levels from JNIHelper, where a tone imported at 0.8
 * reads about 0.8 at full volume. Native graphics mode lets the peak meter be drawn into a real
 * bitmap, so its lit pixels can be counted. Restart steps rebuild the activity through the
 * controller to show which values survive.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.Controls.AEVerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MixerTest extends AppTest {

    /**
     * Selects tab index 2 and lets 300 ms pass so the mixer rows are laid out before they are
     * searched.
     */
    private void openMixer() {
        ((TabHost) home.findViewById(R.id.vpTabHost)).setCurrentTab(2);
        pass(300);
    }

    /**
     * Only rows currently attached to the RecyclerView are searched, so a track without a laid-out
     * row fails with an AssertionError that names it.
     */
    private View row(String name) {
        openMixer();
        RecyclerView rows = home.findViewById(R.id.mixer_lay);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.mixer_track_name)).getText().toString()))
                return rows.getChildAt(i);
        throw new AssertionError(name + " not in the mixer");
    }

    /** Drags a vertical slider's thumb by dy pixels. */
    private static void slide(AEVerticalSeekBar slider, float dy) {
        // Starts at the thumb centre and moves in two equal steps, so a positive dy drags
        // downward; the tests expect a full slider to read 50 after half the thumb travel and 25
        // after three quarters of it.
        View thumb = slider.getChildAt(0);
        float x = slider.getWidth() / 2f, y = thumb.getY() + thumb.getHeight() / 2f;
        touch(slider, x, y, x, y + dy / 2, x, y + dy);
    }

    /**
     * Counts pixels that are exactly cyan after drawing the meter into an ARGB_8888 bitmap of the
     * meter's size; the meter must be laid out, because createBitmap rejects a zero width or
     * height.
     */
    private int litPixels(View meter) {
        Bitmap bitmap = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(bitmap));
        int lit = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == Color.CYAN) lit++;
        return lit;
    }

    @Test
    public void trackVolumeAndPanReachThePlayingSound() throws Exception {
        importTone("tone", 5, 0.8);
        View row = row("tone");
        home.findViewById(R.id.play_btn).performClick();
        pass(200);
        assertEquals(0.8, JNIHelper.getPeakLevels()[0], 0.05);

        AEVerticalSeekBar volume = row.findViewById(R.id.mixer_vol_seek);
        // Half the travel (slider height minus thumb height) gives progress 50, so the 0.8 tone
        // should peak near 0.4.
        slide(volume, (volume.getHeight() - volume.getChildAt(0).getHeight()) / 2f);
        assertEquals(50, volume.getProgress(), 2);
        assertEquals(0.4, JNIHelper.getPeakLevels()[0], 0.05);

        ((SeekBar) row.findViewById(R.id.mixer_lr_seek)).setProgress(75);
        float[] levels = JNIHelper.getPeakLevels();
        assertEquals(0.2, levels[0], 0.05);
        assertEquals(0.4, levels[1], 0.05);
    }

    @Test
    public void masterVolumeReachesTheSoundAndIsRestoredOnNextStart() throws Exception {
        SingleTrack first = importTone("tone", 5, 0.8);
        home.findViewById(R.id.play_btn).performClick();
        openMixer();
        AEVerticalSeekBar master = home.findViewById(R.id.master_vol_slider);
        // Three quarters of the travel gives progress 25, so the expected peak is 0.8 * 25 / 100 =
        // 0.2.
        slide(master, (master.getHeight() - master.getChildAt(0).getHeight()) * 3 / 4f);
        int saved = master.getProgress();
        assertEquals(25, saved, 2);
        assertEquals(0.8 * saved / 100, JNIHelper.getPeakLevels()[0], 0.05);

        controller.pause().stop().destroy();
        controller = start();
        home = controller.get();
        // After the restart the first track's id is gone from the engine's tracks map, so the next
        // sound comes only from the new tone.
        assertFalse(((Map<?, ?>) engine(null, "tracks")).containsKey(first.trackId));
        importTone("again", 5, 0.4);
        home.findViewById(R.id.play_btn).performClick();
        pass(200);
        // The saved master level also applies to the new tone: 0.4 * 25 / 100 = 0.1, within 0.03.
        assertEquals(0.4 * saved / 100, JNIHelper.getPeakLevels()[0], 0.03);
        openMixer();
        assertEquals(saved, ((AEVerticalSeekBar) home.findViewById(R.id.master_vol_slider)).getProgress());

        // A slider that was never laid out must still store progress set in code and return it.
        AEVerticalSeekBar notLaidOut = new AEVerticalSeekBar(home, null);
        notLaidOut.setProgress(40);
        assertEquals(40, notLaidOut.getProgress());
    }

    @Test
    public void liveRowAndPeakMeterFollowTheEngine() throws Exception {
        importTone("tone", 5, 0.8);
        View meter = home.findViewById(R.id.peak_meter);
        home.findViewById(R.id.play_btn).performClick();
        boolean lit = false;
        // Polls at most 50 times, 20 ms apart, which gives the meter about one second to light up.
        for (int i = 0; i < 50 && !lit; i++) {
            pass(20);
            lit = litPixels(meter) > 0;
        }
        assertTrue(lit);
        home.findViewById(R.id.stop_btn).performClick();
        pass(300);
        litPixels(meter);
        pass(300);
        assertEquals(0, litPixels(meter));

        AEVerticalSeekBar live = row("Live").findViewById(R.id.mixer_vol_seek);
        // Dragging by the full slider height goes past the bottom of the travel, and the Live
        // row's volume stops at 0.
        slide(live, live.getHeight());
        assertEquals(0, live.getProgress());
    }
}
