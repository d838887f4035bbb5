/*
 * Robolectric tests of the Addon tab's plugin slots, run on the app that AppTest launches fresh
 * for each test. openRow switches to the tab, expands a named row and checks its four-slot layout.
 * load taps a slot's name in window coordinates and picks a plugin from the dialog list that
 * opens. menu drives the slot's adapter view. The tests read the results back through
 * getPluginSaveParam, through the popup editor's knobs, and through the engine state reached by
 * reflection.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.plugin.KnobView;
import com.velnorel.audioelementsdemo.plugin.PluginListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddonTest extends AppTest {

    /** Opens the plugin slots of the Addon tab's row with that name. */
    private PluginListView openRow(String name) {
        ((TabHost) home.findViewById(R.id.vpTabHost)).setCurrentTab(3);
        // Lets the tab switch settle on the looper before the recycler's children are read.
        pass(200);
        RecyclerView rows = home.findViewById(R.id.plugin_lay);
        // Only rows already laid out as children are searched, so a row scrolled out of view ends
        // in the AssertionError below.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.plugin_track_name)).getText().toString())) {
                row.findViewById(R.id.plugin_show_btn).performClick();
                pass(200);
                assertEquals(View.VISIBLE, row.findViewById(R.id.plugin_holder_parent).getVisibility());
                // The first PluginListView found under the holder is taken as the row's slot list.
                PluginListView slots = find(row.findViewById(R.id.plugin_holder_parent), PluginListView.class);
                // Four slots 60 px apart, each a 50 px arrow beside a 130 x 50 name, from the first opening.
                assertEquals(240, slots.getHeight());
                // For s = 2 the slot must sit at y = 120. Child 1 is the name view that load()
                // taps, and child 0 is the adapter view that menu() selects on.
                for (int s = 0; s < 4; s++) {
                    ViewGroup slot = (ViewGroup) slots.getChildAt(s);
                    assertEquals(60 * s, slot.getY(), 0);
                    assertEquals(130, slot.getChildAt(1).getWidth());
                    assertEquals(50, slot.getChildAt(1).getHeight());
                    assertEquals(50, slot.getChildAt(1).getX(), 0);
                    assertEquals(50, slot.getChildAt(2).getWidth());
                }
                return slots;
            }
        }
        throw new AssertionError(name + " not in the Addon tab");
    }

    /** Taps the slot's name and picks the plugin from the list it shows. */
    private void load(PluginListView slots, int slot, String plugin) {
        // Child 1 is the slot's name view, the one whose size openRow checks.
        View name = ((ViewGroup) slots.getChildAt(slot)).getChildAt(1);
        int[] at = new int[2];
        // The touch goes to the decor view, so the name's centre is taken in window coordinates.
        // For example, a 130 x 50 name at window (50, 120) is tapped at (115, 145).
        name.getLocationInWindow(at);
        touch(home.getWindow().getDecorView(), at[0] + name.getWidth() / 2f, at[1] + name.getHeight() / 2f);
        // The plugin list is expected to be the latest AlertDialog, the one opened by that tap.
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView names = list.findViewById(R.id.list);
        // Builds each row's view from the adapter and matches its plugin_name_item text, because
        // the adapter items themselves are not compared as strings.
        for (int i = 0; i < names.getAdapter().getCount(); i++)
            if (plugin.equals(((TextView) names.getAdapter().getView(i, null, names).findViewById(R.id.plugin_name_item)).getText().toString())) {
                // Clicks through the shadow so the list's item click listener runs as it would on
                // a tap.
                shadowOf(names).performItemClick(i);
                // Because the condition is always true, waitFor simply drains the main looper
                // once.
                waitFor(() -> true);
                return;
            }
        throw new AssertionError(plugin + " not listed");
    }

    /** Picks an entry of the slot's menu: 0 removes, 1 turns on or off. */
    private static void menu(PluginListView slots, int slot, int entry) {
        // Child 0 of the slot is the adapter view. Selecting an entry on it triggers the action,
        // as the enabled-flag checks in the tests depend on.
        ViewGroup slotView = (ViewGroup) slots.getChildAt(slot);
        ((AdapterView<?>) slotView.getChildAt(0)).setSelection(entry);
        // Drains the looper so the selection callback has run before the caller reads the state.
        waitFor(() -> true);
    }

    @Test
    public void freePluginLoadsWithItsEditorAndTurnsOffAndIsRemoved() throws Exception {
        // A one-second tone at half amplitude gives the track its own row in the Addon tab.
        SingleTrack track = importTone("tone", 1, 0.5);
        PluginListView slots = openRow("tone");
        load(slots, 0, "Chorus");
        List<PluginListView.PluginState> plugins = slots.getPluginSaveParam();
        assertEquals(1, plugins.size());
        assertEquals("Chorus", plugins.get(0).name);
        assertTrue(plugins.get(0).enabled);

        // The plugin's editor is the application's latest popup window, which loading the plugin
        // opened.
        PopupWindow editor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(editor.isShowing());
        KnobView delay = find(editor.getContentView(), KnobView.class);
        // Drags from the knob's centre to its left edge. The knob must read 16, and the saved
        // value 10 + 40 × 0.16 = 16.4 shows the first parameter mapped linearly over 10..50.
        touch(delay, delay.getWidth() / 2f, delay.getHeight() / 2f, 0, delay.getHeight() / 2f);
        assertEquals(16, delay.getProgress());
        assertEquals(10 + 40 * 0.16f, slots.getPluginSaveParam().get(0).values[0], 0.001);

        // Entry 1 toggles: the first pick turns the plugin off and the second turns it back on.
        menu(slots, 0, 1);
        assertFalse(slots.getPluginSaveParam().get(0).enabled);
        menu(slots, 0, 1);
        assertTrue(slots.getPluginSaveParam().get(0).enabled);
        // Removing the plugin empties the saved list, but the track itself must still be in the
        // project files.
        menu(slots, 0, 0);
        assertTrue(slots.getPluginSaveParam().isEmpty());
        assertEquals(track.trackId, home.tracks.projectFiles.findItemById(track.trackId).trackId);

        // A second load into the emptied slot 0 opens another editor popup.
        load(slots, 0, "Distortion");
        View drive = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), KnobView.class);
        ViewGroup knobs = (ViewGroup) drive.getParent();
        KnobView mix = null;
        // Walks the knob's siblings from the last one back to the first knob. Each KnobView met
        // overwrites mix, so mix ends as the first KnobView after the first knob.
        for (int i = knobs.getChildCount() - 1; knobs.getChildAt(i) != drive; i--)
            if (knobs.getChildAt(i) instanceof KnobView) mix = (KnobView) knobs.getChildAt(i);
        touch(mix, mix.getWidth() / 2f, mix.getHeight() / 2f, 0, mix.getHeight() / 2f);
        // Reads the engine's tracks map, then that track's pluginParams, both through reflection.
        Map<?, ?> params = (Map<?, ?>) engine(((Map<?, ?>) engine(null, "tracks")).get(track.trackId), "pluginParams");
        // The map's text must hold parameter 1 at 0.16 and no entry for parameter 2. So the mix
        // knob's change reached the engine, and nothing was set for the other knob.
        assertTrue(params.toString(), params.toString().contains(":1=0.16"));
        assertFalse(params.toString(), params.toString().contains(":2="));
    }

    @Test
    public void masterAndLiveRowsTakePluginsToo() {
        PluginListView master = openRow("Master");
        // Slot index 1 is used here, and the saved state must record slot 1 even though it is the
        // only entry in the list.
        load(master, 1, "Stereo Widener");
        assertEquals("Stereo Widener", master.getPluginSaveParam().get(0).name);
        assertEquals(1, master.getPluginSaveParam().get(0).slot);
        PluginListView live = openRow("Live");
        load(live, 0, "Equalizer");
        assertEquals("Equalizer", live.getPluginSaveParam().get(0).name);
    }

    @Test
    public void advancedPluginStaysLockedBehindTheProPrompt() {
        PluginListView master = openRow("Master");
        // Each of these names must raise the PRO prompt instead of being loaded, leaving the slot
        // list empty.
        for (String advanced : new String[]{"Noise Gate", "L/H Pass Filter", "Phaser", "Tremelo", "Vibrato"}) {
            load(master, 0, advanced);
            AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("PRO only", shadowOf(prompt).getTitle().toString());
            assertEquals("GO-PRO", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertTrue(master.getPluginSaveParam().isEmpty());
        }
        // No plugin editor popup may have been opened at any point in this test.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
