/*
 * Startup tests that do not use AppTest's launch before each test. One goes through AppTest.start
 * to check the five tab titles and the two fixed rows on the Effects tab. One builds the splash on
 * its own and destroys it. One builds AEHome directly and feeds it a refusal of both permissions.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLeadsToMainScreenWithFiveTabsAndMasterAndLiveRows() {
        // start() runs the splash and then the AEHome it launches. Only the activity is kept, not
        // the controller.
        AEHome home = AppTest.start().get();
        TabHost tabs = home.findViewById(R.id.vpTabHost);
        String[] titles = {"Tracks", "Effects", "Mixer", "Addon", "Project"};
        assertEquals(titles.length, tabs.getTabWidget().getTabCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());

        tabs.setCurrentTab(1);
        RecyclerView rows = home.findViewById(R.id.effect_track_recycler);
        // Measuring and laying out in a 300 x 600 box creates the recycler's children, so
        // getChildAt can reach them.
        rows.measure(0, 0);
        rows.layout(0, 0, 300, 600);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Master", ((TextView) rows.getChildAt(0).findViewById(R.id.track_textview_id)).getText().toString());
        assertEquals("LIVE", ((TextView) rows.getChildAt(1).findViewById(R.id.track_textview_id)).getText().toString());
    }

    @Test
    public void leavingTheSplashDropsItsPendingFallback() throws Exception {
        // Only the recording permission is granted here, and the splash is then taken through
        // setup, pause, stop and destroy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<AESplash> splash = Robolectric.buildActivity(AESplash.class).setup();
        splash.pause().stop().destroy();
        // The private handler field is read by reflection to check that destroy left no messages
        // or callbacks queued on it.
        java.lang.reflect.Field handler = AESplash.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertFalse(((Handler) handler.get(splash.get())).hasMessagesOrCallbacks());
    }

    @Test
    public void refusedPermissionsKeepThePrePermissionScreenAndAsk() {
        // No permissions are granted in this test before AEHome is set up.
        AEHome home = Robolectric.buildActivity(AEHome.class).setup().get();
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both requested permissions come back denied.
        home.onRequestPermissionsResult(8412, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With nothing granted, the tab host must not exist and a Permission dialog must be
        // showing.
        assertNull(home.findViewById(R.id.vpTabHost));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Permission", shadowOf(dialog).getTitle().toString());
    }
}
