/*
 * Drives the live-monitoring button through Robolectric and checks how it reacts to headset
 * broadcasts, to a long press that opens its effects menu and to the activity lifecycle. Each test
 * starts from the home activity provided by AppTest and uses its helpers to pass time, wait and
 * read engine fields. Headset state is set only through the broadcast helper, so any step that
 * expects live to switch on must come after a plug-in broadcast.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.velnorel.audioelementsdemo.Controls.CustomImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveTest extends AppTest {

    /**
     * Sends the standard headset-plug broadcast with state 1 for plugged or 0 for unplugged, then
     * waits once so the receiver has run before the caller asserts.
     */
    private void headset(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        waitFor(() -> true);
    }

    @Test
    public void liveNeedsHeadphonesAndGoesOffWhenTheyAreUnplugged() {
        CustomImageButton live = home.findViewById(R.id.live_btn);
        live.performClick();
        // With no headset yet, the click only shows this notice and leaves the button off.
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Insert headphone/earphone for Live playback", shadowOf(notice).getMessage().toString());
        assertFalse(live.getButtonState());

        headset(1);
        live.performClick();
        assertTrue(live.getButtonState());
        live.performClick();
        assertFalse(live.getButtonState());
        // The label is a second way to toggle the same button, so this click turns live back on.
        home.findViewById(R.id.live_label).performClick();
        assertTrue(live.getButtonState());

        // Unplugging while live is on must switch it off without any click.
        headset(0);
        assertFalse(live.getButtonState());
    }

    @Test
    public void longPressOpensTheLiveFxMenu() throws Exception {
        CustomImageButton live = home.findViewById(R.id.live_btn);
        long t = SystemClock.uptimeMillis();
        // The press is held for 700 ms before release, which is longer than the platform
        // long-press delay, so the release opens the menu instead of toggling live.
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pass(700);
        live.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> true);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Live Menu", shadowOf(menu).getTitle().toString());
        assertFalse(live.getButtonState());
        CheckBox fx = find(menu.getWindow().getDecorView(), CheckBox.class);
        assertTrue(fx.isChecked());
        fx.performClick();
        // Unticking the checkbox writes straight to the engine's liveFx field, and the reopened
        // menu below must show that value.
        assertEquals(false, engine(null, "liveFx"));
        menu.dismiss();
        home.findViewById(R.id.live_btn).performLongClick();
        menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(find(menu.getWindow().getDecorView(), CheckBox.class).isChecked());
    }

    @Test
    public void leavingTheAppStopsPlaybackAndLiveAndComingBackResumesTheEngine() throws Exception {
        importTone("tone", 5, 0.5);
        headset(1);
        CustomImageButton live = home.findViewById(R.id.live_btn);
        live.performClick();
        home.findViewById(R.id.play_btn).performClick();
        pass(200);
        assertTrue(JNIHelper.getPeakLevels()[0] > 0);

        // Pausing the activity must stop transport and live and bring the peak level to zero.
        controller.pause();
        assertFalse(MediaController.playing);
        assertFalse(live.getButtonState());
        assertEquals(0, JNIHelper.getPeakLevels()[0], 0);

        controller.resume();
        // The headset is reported as plugged again after resume, before the second play.
        headset(1);
        home.findViewById(R.id.play_btn).performClick();
        pass(200);
        assertTrue(JNIHelper.getPeakLevels()[0] > 0);
    }
}
