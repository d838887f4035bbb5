/*
 * Robolectric test of plugging in a USB audio interface: it is attached, granted permission,
 * chosen in the settings dialog, saved, then detached. The UsbManager shadow holds the device and
 * its permission state, while broadcasts carry the attach, permission and detach events to the
 * app. Each broadcast therefore comes after the matching shadow update. The settings dialog's
 * spinners show what the app offers at each stage, and AudioSettings.usbRouting shows what was
 * saved.
 */
package com.velnorel.audioelementsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UsbTest extends AppTest {

    /** A USB audio interface as the system describes it when it is plugged in. */
    private static UsbDevice audioInterface() {
        // A single audio-class interface is what this device offers. Its product name, Desk
        // Interface, is the text the spinners show later.
        UsbInterface audio = new UsbInterface(0, 0, "audio", UsbConstants.USB_CLASS_AUDIO, 1, 0);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
        config.setInterfaces(new Parcelable[]{audio});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Desk Interface",
                "1.0", new UsbConfiguration[]{config}, "SN1", true, true, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "SN1";
            }
        });
    }

    private static void broadcast(String action, UsbDevice device, boolean granted) {
        // The device travels in EXTRA_DEVICE and the answer in EXTRA_PERMISSION_GRANTED, the
        // extras the system puts on these broadcasts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        waitFor(() -> true);
    }

    private static String selected(Dialog dialog, int spinner) {
        Spinner s = dialog.findViewById(spinner);
        // String.valueOf turns a missing item into the text null instead of throwing, so a wrong
        // selection fails on the comparison.
        return String.valueOf(s.getAdapter().getItem(s.getSelectedItemPosition()));
    }

    @Test
    public void attachedInterfaceIsOfferedAfterPermissionAndDetachFallsBackToBuiltIn() {
        UsbDevice device = audioInterface();
        UsbManager usb = (UsbManager) home.getSystemService(Context.USB_SERVICE);
        // The device is known but not yet permitted when attach is broadcast. The latest dialog is
        // kept so it can be told apart from the one permission opens.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
        Dialog before = ShadowDialog.getLatestDialog();

        // Permission is granted in the shadow before the permission broadcast, so the app finds it
        // granted when it reacts.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        broadcast("com.example.audioapp.USB_PERMISSION", device, true);
        Dialog settings = ShadowDialog.getLatestDialog();
        // A new dialog that is still showing proves the permission answer opened settings, rather
        // than leaving an older dialog up.
        assertTrue(settings != before && settings.isShowing());
        Spinner input = settings.findViewById(R.id.setting_input_device);
        // Two inputs: the built-in one at index 0 and the interface at index 1.
        assertEquals(2, input.getAdapter().getCount());
        assertEquals("Desk Interface", input.getAdapter().getItem(1));

        // Picking the interface as input also moves the output to it, and the buffer-size spinner
        // then offers three sizes.
        input.setSelection(1);
        waitFor(() -> true);
        assertEquals("Desk Interface", selected(settings, R.id.setting_output_spinner));
        assertEquals(3, ((Spinner) settings.findViewById(R.id.settiing_buffersize_spinner)).getAdapter().getCount());
        settings.findViewById(R.id.setting_save_btn).performClick();
        waitFor(() -> true);
        assertTrue(AudioSettings.usbRouting);

        // After detach, settings reopened from the menu list only the built-in input, and the
        // output falls back to the built-in engine.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
        home.findViewById(R.id.main_menu_btn).performClick();
        waitFor(() -> true);
        settings = ShadowDialog.getLatestDialog();
        assertEquals(1, ((Spinner) settings.findViewById(R.id.setting_input_device)).getAdapter().getCount());
        assertEquals("Android In-built Engine", selected(settings, R.id.setting_output_spinner));
    }
}
