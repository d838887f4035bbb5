/*
 * Tests the audio settings dialog and the latency check it starts. The dialog is opened from the
 * main menu button, and its spinners are read and set by item text, so tests name values such as
 * "512" rather than positions. Saved choices go to the aeaudiosettingpref preferences and are
 * checked again after the activity is rebuilt, while latency results go to aecommonpref and to
 * MediaController's latencyChecked flag. The latency test polls real time for the result dialog,
 * so it depends on the measurement finishing within 15 seconds.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * Clicks the main menu button, waits once and returns whichever dialog was shown last.
     */
    private Dialog openSettings() {
        home.findViewById(R.id.main_menu_btn).performClick();
        waitFor(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads every adapter entry as text, so a spinner can be compared with a list of strings
     * whatever its item type.
     */
    private static List<String> items(Dialog dialog, int spinner) {
        Spinner s = dialog.findViewById(spinner);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) out.add(String.valueOf(s.getAdapter().getItem(i)));
        return out;
    }

    /**
     * Selects by item text; the item must be in the list, because indexOf returns -1 for an absent
     * one.
     */
    private static void choose(Dialog dialog, int spinner, String item) {
        Spinner s = dialog.findViewById(spinner);
        s.setSelection(items(dialog, spinner).indexOf(item));
        waitFor(() -> true);
    }

    private SharedPreferences audioPrefs() {
        return home.getSharedPreferences("aeaudiosettingpref", Context.MODE_PRIVATE);
    }

    @Test
    public void dialogListsDevicesRatesBuffersAndChannels() {
        Dialog dialog = openSettings();
        assertEquals(List.of("Android In-built Engine"), items(dialog, R.id.setting_input_device));
        assertEquals(List.of("Android In-built Engine"), items(dialog, R.id.setting_output_spinner));
        assertEquals(List.of("44100", "48000"), items(dialog, R.id.setting_samplerate_spinner));
        assertEquals(List.of("96", "128", "160", "192", "240", "256", "512", "1024"), items(dialog, R.id.settiing_buffersize_spinner));
        assertEquals(List.of("1", "2"), items(dialog, R.id.setting_input_number_spinner));
        // Before anything is saved, the dialog defaults to 48000 Hz and a 256-sample buffer, with
        // a recorded latency of 0 samples.
        assertEquals("48000", String.valueOf(((Spinner) dialog.findViewById(R.id.setting_samplerate_spinner)).getSelectedItem()));
        assertEquals("256", String.valueOf(((Spinner) dialog.findViewById(R.id.settiing_buffersize_spinner)).getSelectedItem()));
        assertEquals("0 samples", ((TextView) dialog.findViewById(R.id.setting_record_latency)).getText().toString());
    }

    @Test
    public void saveKeepsAChangeForTheNextStartAndCancelDoesNot() {
        Dialog dialog = openSettings();
        choose(dialog, R.id.settiing_buffersize_spinner, "512");
        choose(dialog, R.id.setting_input_number_spinner, "1");
        // Cancel discards both choices, so the buffer key never reaches the preferences.
        dialog.findViewById(R.id.setting_cancel_btn).performClick();
        assertFalse(audioPrefs().contains("ae_saved_buf_buf"));

        dialog = openSettings();
        choose(dialog, R.id.setting_samplerate_spinner, "44100");
        choose(dialog, R.id.settiing_buffersize_spinner, "512");
        choose(dialog, R.id.setting_input_number_spinner, "1");
        // Save writes all three choices as ints and closes the dialog.
        dialog.findViewById(R.id.setting_save_btn).performClick();
        waitFor(() -> true);
        assertFalse(dialog.isShowing());
        assertEquals(44100, audioPrefs().getInt("ae_saved_sample_rate", 0));
        assertEquals(512, audioPrefs().getInt("ae_saved_buf_buf", 0));
        assertEquals(1, audioPrefs().getInt("ae_input_channel_number", 0));

        // The rebuilt activity must load the saved preferences back into the spinners.
        controller.pause().stop().destroy();
        controller = start();
        home = controller.get();
        dialog = openSettings();
        assertEquals("44100", String.valueOf(((Spinner) dialog.findViewById(R.id.setting_samplerate_spinner)).getSelectedItem()));
        assertEquals("512", String.valueOf(((Spinner) dialog.findViewById(R.id.settiing_buffersize_spinner)).getSelectedItem()));
        assertEquals("1", String.valueOf(((Spinner) dialog.findViewById(R.id.setting_input_number_spinner)).getSelectedItem()));
    }

    @Test
    public void latencyCheckMeasuresTheConfiguredBufferAndKeepsTheResult() {
        Dialog settings = openSettings();
        // The buffer is saved as 512 first so the measurement uses it, with the rate left at the
        // default 48000.
        choose(settings, R.id.settiing_buffersize_spinner, "512");
        settings.findViewById(R.id.setting_save_btn).performClick();
        waitFor(() -> true);

        settings = openSettings();
        settings.findViewById(R.id.setting_btn_check_latency).performClick();
        waitFor(() -> true);
        AlertDialog intro = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Latency Calculation", shadowOf(intro).getTitle().toString());
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        AlertDialog measure = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Latency Measure", shadowOf(measure).getTitle().toString());
        // The first Button in the measure dialog starts the measurement.
        find(measure.getWindow().getDecorView(), android.widget.Button.class).performClick();
        long end = System.currentTimeMillis() + 15_000;
        // Polls in 100 ms steps until the latest dialog is titled Success, and fails once 15
        // seconds of real time have passed.
        while (!"Success".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())) {
            assertTrue(System.currentTimeMillis() < end);
            pass(100);
        }
        // The expected latency is one buffer: 1000 * 512 / 48000 = 10.67 ms, rounded to 11, which
        // the message reports as 48 * 11 = 528 samples at 48 samples per ms.
        int ms = Math.round(1000f * 512 / 48000);
        assertEquals("The total lantency is: " + 48 * ms + " samples",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SharedPreferences common = home.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE);
        // The rounded milliseconds are stored, and the settings dialog opened afterwards shows the
        // same 528 samples.
        assertEquals(ms, common.getInt("latency_ms", 0));
        assertTrue(common.getBoolean("latency_check_done", false));
        assertTrue(MediaController.latencyChecked);
        assertEquals(48 * ms + " samples", ((TextView) openSettings().findViewById(R.id.setting_record_latency)).getText().toString());
    }

    @Test
    public void failedMeasureOffersARepeatAndKeepsTheOptOut() {
        // Shows the result dialog directly with the failure flag and a zero value, without running
        // a measurement.
        MediaController.showLatencyResult(home, 48000, 0, false);
        AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed", shadowOf(failed).getTitle().toString());
        find(failed.getWindow().getDecorView(), android.widget.CheckBox.class).setChecked(true);
        // With the opt-out ticked, the positive button still offers the check again and also
        // stores disable_latency_check.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("Latency Calculation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(home.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE).getBoolean("disable_latency_check", false));

        controller.pause().stop().destroy();
        controller = start();
        home = controller.get();
        // The stored opt-out makes the next start treat latency as already checked.
        assertTrue(MediaController.latencyChecked);
    }
}
