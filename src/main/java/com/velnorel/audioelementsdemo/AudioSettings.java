/*
 * Keeps the app's audio configuration (sample rate, buffer size, input channel count) and the
 * devices it can route to, and shows a dialog where the user picks them. `init` loads saved values
 * from SharedPreferences, with the platform's native output rate and buffer as defaults, and seeds
 * the device list with a built-in entry. `UsbDeviceMonitor` then scans for USB audio-class devices
 * and listens for attach, detach and permission broadcasts; accepted devices are added and the
 * dialog opens. On save, the dialog picks channel configs that match the chosen rate, stops and
 * restarts native IO through `JNIHelper`, and persists the values. `release` unregisters the
 * receiver and must run before the owning Activity goes away.
 */
package com.velnorel.audioelementsdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AudioSettings {
    /**
     * Action string used both for the permission PendingIntent and for the receiver's filter, so
     * permission results come back through the same receiver as attach and detach events.
     */
    private static final String DEFAULT_USB_PERMISSION = "com.example.audioapp.USB_PERMISSION";

    /**
     * Static and rewritten on each save: false only when both the input and the output device are
     * the built-in entry, true otherwise.
     */
    public static boolean usbRouting = false;

    /**
     * Overwritten in `init` from AudioManager properties; these numbers only matter until then,
     * and afterwards serve as the preference defaults.
     */
    public int nativeSampleRate = 44100;
    public int nativeBufferSize = 256;

    private Context context;
    private Spinner inputSpinner;
    private Spinner outputSpinner;
    private Spinner sampleRateSpinner;
    private Spinner bufferSpinner;
    private Spinner inputNumberSpinner;
    /**
     * Set by the `UsbDeviceMonitor` constructor and unregistered in `release`.
     */
    BroadcastReceiver usbReceiver;

    private Activity activity;
    /**
     * Set by `addUsbDevice` and cleared by `removeDevice`; `release` calls the native disconnect
     * only while it is true.
     */
    private boolean usbAttached = false;

    /**
     * One selectable device and the channel configs it offers; only devices whose list for a
     * direction is non-empty appear in that direction's spinner.
     */
    public class AudioDevice {
        public String name;
        public int id;
        public int inputCount;
        public int outputCount;
        public ArrayList<ChannelConfig> inputConfigs = new ArrayList<ChannelConfig>();
        public ArrayList<ChannelConfig> outputConfigs = new ArrayList<ChannelConfig>();
        public void addChannelConfigs(boolean isInput, String devName) {
            int count = isInput ? inputCount : outputCount;
            for (int k = 0; k < count; k++) {
                // Index 0 is stored as the channel count, index 2 as the sample rate, and index 1
                // is the bit depth checked by the filter below; a description of {2, 24, 48000} is
                // skipped.
                int[] mDescription = JNIHelper.getUsbInputOutputDescription(id, isInput, k);
                // only 16-bit configs at a supported sample rate
                if (mDescription[1] != 16 || (mDescription[2] != 44100 && mDescription[2] != 48000))
                    continue;
                ChannelConfig cfg = new ChannelConfig();
                cfg.channels = mDescription[0];
                cfg.sampleRate = mDescription[2];
                // The description index k is kept so the save handler can pass it to `startIO` as
                // a channel index or match id.
                cfg.channelIndex = k;
                if(isInput) {
                    inputConfigs.add(cfg);
                } else {
                    outputConfigs.add(cfg);
                }
            }
        }
    }

    /**
     * The built-in entry is added first in `init`, so USB devices always follow it in list order.
     */
    private ArrayList<AudioDevice> devices;
    /**
     * Both selections start at the built-in entry; `onDeviceSelected` and `removeDevice` change
     * them.
     */
    AudioDevice inputDevice;
    AudioDevice outputDevice;

    /**
     * Built-in configs never set `channelIndex`, so it stays 0 for them.
     */
    public class ChannelConfig {
        public int channels;
        public int channelIndex;
        public int sampleRate;
    }

    /**
     * Array positions double as `sampleRateSpinner` positions, so order here is the order shown.
     */
    Integer[] sampleRates = new Integer[] {
            44100,
            48000
    };
    /**
     * Used while both devices are built-in; `usbBufferSizes` replaces it in the spinner when
     * either device is USB.
     */
    Integer[] bufferSizes = new Integer[] {
            96,
            128,
            160,
            192,
            240,
            256,
            512,
            1024
    };

    Integer[] usbBufferSizes = new Integer[] {
            128,
            256,
            512
    };
    Integer[] inputChannelOptions = new Integer[] {
            1,
            2
    };
    /**
     * Field initializers run before the constructor body, so `init` overwrites these three from
     * preferences right away.
     */
    public int sampleRate = sampleRates[1];
    public int inputChannels = inputChannelOptions[1];
    public int bufferSize = bufferSizes[3];

    /**
     * Not persisted, so each new instance starts the USB buffer at 256 frames.
     */
    private int usbBufferSize = usbBufferSizes[1];

    private AudioSettingsListener listener;
    /**
     * Set by any spinner callback and checked on save; only when it is true does save stop and
     * restart IO and write preferences.
     */
    private boolean settingsChanged;
    /**
     * Recomputed each time the dialog is shown, from the stored latency in milliseconds and the
     * native rate.
     */
    private int latencySamples;


    /**
     * `init` must run first, because the monitor's callbacks read `devices` and `activity`, which
     * it sets up.
     */
    public AudioSettings(Context context) {
        init(context);
        new UsbDeviceMonitor(context);
    }


    /**
     * Rebinds the buffer spinner to the list that fits the current routing and selects the stored
     * value for that list. If the stored size is not in the list (for example a native 480), no
     * position matches and the adapter's default position is left. Needs `bufferSpinner`, so it
     * only works once the dialog has been built.
     */
    private void updateBufferSpinner() {
        if(inputDevice.id == device_android_id && outputDevice.id == device_android_id) {
            ArrayAdapter buffersize = new ArrayAdapter(context, R.layout.spinner_text_setting, bufferSizes);
            bufferSpinner.setAdapter(buffersize);
            for(int k = 0; k < bufferSizes.length; k++) {
                if(bufferSizes[k] == bufferSize) {
                    bufferSpinner.setSelection(k);
                    break;
                }
            }
        } else {
            ArrayAdapter buffersize = new ArrayAdapter(context, R.layout.spinner_text_setting, usbBufferSizes);
            bufferSpinner.setAdapter(buffersize);
            for(int k = 0; k < usbBufferSizes.length; k++) {
                if(usbBufferSizes[k] == usbBufferSize) {
                    bufferSpinner.setSelection(k);
                    break;
                }
            }

        }
    }

    private final static String PREF_COMMON = "aeaudiosettingpref";
    private final static String SAVED_SAMPLE_RATE = "ae_saved_sample_rate";
    private final static String SAVED_BUF_SIZE = "ae_saved_buf_buf";
    private final static String INPUT_CHANNEL_NUMBER = "ae_input_channel_number";
    /**
     * Reserved id that marks the built-in entry; USB entries take `UsbDevice.getDeviceId()`, and
     * every built-in versus USB test compares against this value.
     */
    private final static int device_android_id = 17376;
    /**
     * Persists only the rate, built-in buffer size and input channels; device choice and the USB
     * buffer size are not saved. `apply` writes in the background.
     */
    private void saveSettings() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_COMMON, Context.MODE_PRIVATE);
        SharedPreferences.Editor spedit = sharedPref.edit();
        spedit.putInt(SAVED_SAMPLE_RATE, sampleRate);
        spedit.putInt(SAVED_BUF_SIZE, bufferSize);
        spedit.putInt(INPUT_CHANNEL_NUMBER, inputChannels);
        spedit.apply();
    }

    /**
     * The context must be an Activity or the cast throws, and `parseInt` throws if either
     * AudioManager property is null or not numeric.
     */
    private void init(Context ct) {
        this.context = ct;
        activity = (Activity) context;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String bufferSizeStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        nativeSampleRate = Integer.parseInt(sampleRateStr);
        nativeBufferSize = Integer.parseInt(bufferSizeStr);

        SharedPreferences sharedPref = ct.getSharedPreferences(PREF_COMMON, Context.MODE_PRIVATE);
        // On first run nothing is stored, so the native rate and buffer become the working values.
        sampleRate = sharedPref.getInt(SAVED_SAMPLE_RATE, nativeSampleRate);
        bufferSize = sharedPref.getInt(SAVED_BUF_SIZE, nativeBufferSize);
        inputChannels = sharedPref.getInt(INPUT_CHANNEL_NUMBER, inputChannelOptions[1]);

        //default
        devices = new ArrayList<AudioDevice>();
        // The built-in entry offers stereo input and output at both 44100 and 48000 Hz, which lets
        // the save handler's rate search succeed for either spinner choice.
        AudioDevice builtInAndroid = new AudioDevice();
        builtInAndroid.id = device_android_id;
        builtInAndroid.name = "Android In-built Engine";
        ChannelConfig cfg_in = new ChannelConfig();
        cfg_in.channels = 2;
        cfg_in.sampleRate = 44100;
        builtInAndroid.inputConfigs.add(cfg_in);
        cfg_in = new ChannelConfig();
        cfg_in.channels = 2;
        cfg_in.sampleRate = 48000;
        builtInAndroid.inputConfigs.add(cfg_in);
        ChannelConfig cfg_out = new ChannelConfig();
        cfg_out.channels = 2;
        cfg_out.sampleRate = 44100;
        builtInAndroid.outputConfigs.add(cfg_out);
        cfg_out = new ChannelConfig();
        cfg_out.channels = 2;
        cfg_out.sampleRate = 48000;
        builtInAndroid.outputConfigs.add(cfg_out);
        devices.add(builtInAndroid);
        inputDevice = builtInAndroid;
        outputDevice = builtInAndroid;
    }

    /**
     * One-shot flags: a listener that finds its flag set clears it and ignores that one callback.
     */
    boolean skipInputSelect;
    boolean skipOutputSelect;
    /**
     * Maps a spinner position to a device by case-insensitive name. Choosing an input moves both
     * input and output to that device, but only if it also has output configs, and then moves the
     * output spinner to match. Choosing an output changes only the output. Either way the buffer
     * list is rebuilt, so picking a USB input switches the spinner to `usbBufferSizes`.
     */
    private void onDeviceSelected(int pos, boolean isInput) {
        if(isInput) {
            if(inputSpinner != null) {
                DeviceSpinnerAdapter inputSpinnerAdapter = (DeviceSpinnerAdapter) inputSpinner.getAdapter();
                String selectedName = inputSpinnerAdapter.getItem(pos);
                boolean ret = false;
                for (AudioDevice device : devices) {
                    // The first device with a matching name wins, so two devices that report the
                    // same product name both resolve to the earlier one in the list.
                    if (device.name.equalsIgnoreCase(selectedName) && device.outputConfigs.size() > 0) {
                        outputDevice = device;
                        inputDevice = device;
                        ret = true;
                        break;
                    }
                }
                if(ret) {
                    if(outputSpinner != null) {
                        DeviceSpinnerAdapter outSpinnerAdapter = (DeviceSpinnerAdapter) outputSpinner.getAdapter();
                        for(int k = 0; k < outSpinnerAdapter.getCount(); ++k) {
                            String name = outSpinnerAdapter.getItem(k);
                            if(outputDevice.name.equalsIgnoreCase(name)) {
                                // Set before the programmatic setSelection so the output listener
                                // ignores the callback it triggers instead of re-running
                                // onDeviceSelected and marking the settings changed. A spinner
                                // already at k calls back nothing, so nothing is skipped then.
                                skipOutputSelect = outputSpinner.getSelectedItemPosition() != k;
                                outputSpinner.setSelection(k);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // The loop only acts when k equals pos, so this is a lookup of item pos that does
            // nothing if pos is past the adapter's count.
            DeviceSpinnerAdapter spinnerAdapter = (DeviceSpinnerAdapter) outputSpinner.getAdapter();
            for (int k = 0; k < spinnerAdapter.getCount(); k++) {
                if (k == pos) {
                    String selectedName = spinnerAdapter.getItem(k);
                    for (AudioDevice device : devices) {
                        if (device.name.equalsIgnoreCase(selectedName)) {
                            outputDevice = device;
                            break;
                        }
                    }
                }
            }
        }
        updateBufferSpinner();
    }

    /**
     * Created once by the outer constructor and not stored; its receiver lives on in the outer
     * `usbReceiver` field.
     */
    public class UsbDeviceMonitor {
        private Context context;
        private PendingIntent permissionIntent;

        //check for attached usb audio devices and listen for new ones
        public UsbDeviceMonitor(Context ct) {
            //lets scan for usbdevice on very beginning
            Handler handler = new Handler();
            // `new Handler()` binds to the constructing thread's Looper, so the delayed scan runs
            // on that thread one second later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanDevices();
                }
            }, 1000);

            context = ct;
            Intent usbPermission = new Intent(DEFAULT_USB_PERMISSION);
            usbPermission.setPackage(context.getPackageName());
            // Request code 0 and no flags; `setPackage` keeps the permission broadcast inside this
            // app.
            permissionIntent = PendingIntent.getBroadcast(context, 0, usbPermission, 0);
            //listen if usb device connected ...
            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    // A device counts as supported if any of its interfaces reports the USB audio
                    // class.
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Check the device is a supported class
                        if (device != null) {
                            boolean supported = false;
                            int totalInterface = device.getInterfaceCount();
                            for(int k = 0; k < totalInterface; k++) {
                                UsbInterface interfaceUsb = device.getInterface(k);
                                int interfaceClass = interfaceUsb.getInterfaceClass();
                                if(interfaceClass == UsbConstants.USB_CLASS_AUDIO)
                                    supported = true;
                            }
                            if(supported) {
                                UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                                if (mUsbManager != null) {
                                    // With permission already held it connects now; otherwise the
                                    // grant or denial arrives later as a DEFAULT_USB_PERMISSION
                                    // broadcast, handled below.
                                    if (mUsbManager.hasPermission(device))
                                        connectDevice(device);
                                    else
                                        mUsbManager.requestPermission(device, permissionIntent);
                                }
                            }
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            // Called for any detached device, audio or not; `removeDevice` then
                            // resets routing to the built-in entry either way.
                            removeDevice(device.getDeviceId());
                        }
                    } else if (DEFAULT_USB_PERMISSION.equals(action)) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The grant extra defaults to false when absent, so only an explicit grant
                        // leads to a connect.
                        if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            if (mUsbManager != null && mUsbManager.hasPermission(device))
                                connectDevice(device);
                        }
                    }
                }
            };
            //register Action device attached...
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(DEFAULT_USB_PERMISSION);
            context.registerReceiver(usbReceiver, filter);
        }

        /**
         * Opens the device and hands its file descriptor and raw descriptors to native code. A
         * return of 1 means the device was accepted: it is added and the dialog is shown. Any
         * other result closes the connection; a null connection does nothing.
         */
        private void connectDevice(final UsbDevice device) {
            final UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (mUsbManager == null) return;
            final UsbDeviceConnection connection = mUsbManager.openDevice(device);
            if (connection != null) {
                final int deviceId = device.getDeviceId();
                // Device registration and the dialog run on the UI thread because they touch
                // `devices` and build views.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (JNIHelper.onUsbConnect(deviceId, connection.getFileDescriptor(), connection.getRawDescriptors()) == 1) {
                            String name;
                            // `getProductName` needs API 21, so older releases get a fixed label
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                name = device.getProductName();
                            else
                                name = "Usb Audio";
                            addUsbDevice(deviceId, name);
                            showSettingsDialog();
                        } else connection.close();
                    }
                });
            }
        }

        /**
         * Handles only the first audio-class device in the map's iteration order; the `break`
         * stops after connecting or requesting permission for it.
         */
        public void scanDevices() {
            UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                boolean supported = false;
                int totalInterface = device.getInterfaceCount();
                for(int k = 0; k < totalInterface; k++) {
                    UsbInterface interfaceUsb = device.getInterface(k);
                    int interfaceClass = interfaceUsb.getInterfaceClass();
                    if(interfaceClass == UsbConstants.USB_CLASS_AUDIO)
                        supported = true;
                }
                if(supported) {
                    if(mUsbManager.hasPermission(device))
                        connectDevice(device);
                    else
                        mUsbManager.requestPermission(device, permissionIntent);
                    break;
                }
            }
        }

    }

    /**
     * Reads the input and output counts from native code (index 0 inputs, index 1 outputs) and
     * keeps only the configs that pass the `addChannelConfigs` filter. A device with every
     * description filtered out is still added, but appears in neither spinner.
     */
    public void addUsbDevice(int id, String name) {
        AudioDevice usbDevice = new AudioDevice();
        usbDevice.id = id;
        usbDevice.name = name;
        int[] io = JNIHelper.getUsbInputOutputNum(id);
        usbDevice.inputCount = io[0];
        usbDevice.outputCount = io[1];
        if(usbDevice.inputCount > 0)
            usbDevice.addChannelConfigs(true, usbDevice.name);
        if(usbDevice.outputCount > 0)
            usbDevice.addChannelConfigs(false, usbDevice.name);
        devices.add(usbDevice);
        usbAttached = true;
    }

    /**
     * Drops the first entry with this id, tells the listener even if none matched, then resets
     * both selections to the built-in entry. With a listener set, it restarts built-in IO at
     * channel index 0, stereo in and out, the current rate and built-in buffer, and match ids 0,
     * then saves.
     */
    public void removeDevice(int id) {
        for(AudioDevice device : devices) {
            if(device.id == id) {
                devices.remove(device);
                break;
            }
        }
        if(listener != null)
            listener.onDeviceRemoved(id);
        //save to default builtin
        for (AudioDevice device : devices) {
            if(device.id == device_android_id) {
                outputDevice = device;
                inputDevice = device;
                if(listener != null) {
                    JNIHelper.startIO(device.id, device.id, 0, 0, 2, 2,
                            sampleRate, bufferSize, 0, 0);
                }
                saveSettings();
                break;
            }
        }
        usbAttached = false;
    }

    /**
     * Implemented by the owner of this object: a restart notice before new IO starts, a removal
     * notice, and a latency-check request.
     */
    public interface AudioSettingsListener {
        void onAudioRestart();
        void onDeviceRemoved(int deviceId);

        void onLatencyCheck();
    }

    public void setListener(AudioSettingsListener listener) {
        this.listener = listener;
    }

    //deviceSpinnerAdapter to show custom layout
    public class DeviceSpinnerAdapter extends ArrayAdapter<String> {

        /**
         * Only tested for being non-empty; row text comes from the name list passed to `super`.
         */
        ArrayList<AudioDevice> ldevices;
        Context ct;
        public DeviceSpinnerAdapter(Context ct, ArrayList<AudioDevice> devices, ArrayList<String> name) {
            super(ct, R.layout.spinner_text_setting, name);
            this.ldevices = devices;
            this.ct = ct;
        }

        /**
         * Inflates a fresh row on every call instead of reusing `convertView`, and casts the root
         * to TextView, so `spinner_text_setting` must have a TextView as its root. With an empty
         * device list the row stays blank.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.spinner_text_setting, null, true);
            if(ldevices != null) {
                if(ldevices.size() > 0) {
                    // Row text is the name list given to super, which also supplies the count.
                    TextView deviceName = (TextView) customView;
                    deviceName.setText(getItem(position));
                }
            }
            return customView;
        }
    }

    /**
     * Reloads saved values first, so changes from a dialog closed with cancel do not carry over.
     * It fills every spinner and selects the current values before attaching listeners, then wires
     * the save, cancel and latency-check buttons.
     */
    public void showSettingsDialog() {
        //restore from saved to another attempt of restatring the dialog.
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_COMMON, Context.MODE_PRIVATE);
        sampleRate = sharedPref.getInt(SAVED_SAMPLE_RATE, nativeSampleRate);
        bufferSize = sharedPref.getInt(SAVED_BUF_SIZE, nativeBufferSize);
        inputChannels = sharedPref.getInt(INPUT_CHANNEL_NUMBER, inputChannelOptions[1]);

        //inflate from dialog
        LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = myInflater.inflate(R.layout.settings_dialog, null, false);

        inputSpinner = dialogView.findViewById(R.id.setting_input_device);
        outputSpinner = dialogView.findViewById(R.id.setting_output_spinner);
        sampleRateSpinner = dialogView.findViewById(R.id.setting_samplerate_spinner);
        bufferSpinner = dialogView.findViewById(R.id.settiing_buffersize_spinner);
        inputNumberSpinner = dialogView.findViewById(R.id.setting_input_number_spinner);

        //record latency and turn the numbers to samples
        SharedPreferences commonPref = context.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE);
        // Read from a separate preferences file and 0 when never stored, which shows as "0
        // samples".
        int recordLatencyms = commonPref.getInt("latency_ms", 0);

        // A stored 10 ms shows as 441 samples at 44100 Hz and 480 samples at 48000 Hz.
        latencySamples = recordLatencyms * nativeSampleRate / 1000;
        TextView recordLatency = dialogView.findViewById(R.id.setting_record_latency);
        recordLatency.setText(latencySamples + " samples");

        //record check
        Button checkLatency = dialogView.findViewById(R.id.setting_btn_check_latency);

        // The built-in entry lands in both lists; a USB device appears only in the directions it
        // has configs for.
        ArrayList<String> inputNameArray = new ArrayList<>();
        ArrayList<String> outputNameArray = new ArrayList<>();
        for(AudioDevice device : devices) {
            if(device.inputConfigs.size() > 0)
                inputNameArray.add(device.name);
            if(device.outputConfigs.size() > 0)
                outputNameArray.add(device.name);
        }
        // Both adapters share `devices` but show their own name lists, so an input position and an
        // output position can name different devices.
        DeviceSpinnerAdapter deviceAdapter = new DeviceSpinnerAdapter(context, devices, inputNameArray);
        inputSpinner.setAdapter(deviceAdapter);
        deviceAdapter = new DeviceSpinnerAdapter(context, devices, outputNameArray);
        outputSpinner.setAdapter(deviceAdapter);


        ArrayAdapter ad = new ArrayAdapter(context, R.layout.spinner_text_setting, sampleRates);
        sampleRateSpinner.setAdapter(ad);
        ad = new ArrayAdapter(context, R.layout.spinner_text_setting, bufferSizes);
        bufferSpinner.setAdapter(ad);
        ArrayAdapter inputNumberAdapter = new ArrayAdapter(context, R.layout.spinner_text_setting, inputChannelOptions);
        inputNumberSpinner.setAdapter(inputNumberAdapter);

        // The index in each spinner's name list is used as the spinner position.
        if(inputDevice != null) {
            // -1 when the current device is not in this list; the spinner then stays at position
            // 0.
            int pos = inputNameArray.indexOf(inputDevice.name);
            if (pos >= 0)
                inputSpinner.setSelection(pos);
        }
        if(outputDevice != null) {
            int pos = outputNameArray.indexOf(outputDevice.name);
            if(pos >= 0)
                outputSpinner.setSelection(pos);
        }
        for(int k = 0; k < inputChannelOptions.length; k++) {
            if(inputChannelOptions[k] == inputChannels) {
                inputNumberSpinner.setSelection(k);
                break;
            }
        }
        // Replaces the buffer adapter set just above with the one that fits the current routing.
        updateBufferSpinner();
        // The device listeners are attached in posted runnables, so they are installed only after
        // this method returns and the selections made above have been applied.
        inputSpinner.post(new Runnable() {
            @Override
            public void run() {
                inputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if(skipInputSelect) {
                            skipInputSelect = false;
                            return;
                        }
                        onDeviceSelected(i, true);
                        settingsChanged = true;
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        });
        outputSpinner.post(new Runnable() {
            @Override
            public void run() {
                outputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if(skipOutputSelect) {
                            skipOutputSelect = false;
                            return;
                        }
                        onDeviceSelected(i, false);
                        settingsChanged = true;
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        });

        // Rates are distinct, so at most one position matches; a stored rate outside the list
        // leaves the spinner at 0 and `sampleRate` unchanged until the user picks.
        for(int k = 0; k < sampleRates.length; ++k) {
            if(sampleRate == sampleRates[k]) {
                sampleRateSpinner.setSelection(k);
            }
        }

        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                sampleRate = sampleRates[i];
                settingsChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        bufferSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
               // The same routing test as `updateBufferSpinner`, so i indexes the list that the
               // spinner is bound to at that moment.
               if(inputDevice.id == device_android_id && outputDevice.id == device_android_id)
                   bufferSize = bufferSizes[i];
               else
                   usbBufferSize = usbBufferSizes[i];
               settingsChanged = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        inputNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                inputChannels = inputChannelOptions[i];
                settingsChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button save = dialogView.findViewById(R.id.setting_save_btn);
        Button cancel = dialogView.findViewById(R.id.setting_cancel_btn);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        final AlertDialog dialog;
        dialog = builder.create();
        dialog.show();
        // The window exists only once `show` has run, so the background is set after it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Picks the output config first: stereo at the chosen rate if one exists, otherwise any
        // channel count at that rate. The input config is the first at that rate. Each side also
        // looks up a counterpart index in the first USB device's opposite direction, and all
        // results go to `startIO`.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean foundMatch = false;
                int matchId = -1;
                ChannelConfig selectedOut = null;
                for(ChannelConfig out : outputDevice.outputConfigs) {
                    // Example: an output device with {1ch 48000 idx0, 2ch 48000 idx1} at rate
                    // 48000 selects idx1.
                    if(out.sampleRate == sampleRate && 2 == out.channels) {
                        selectedOut = out;
                        foundMatch = true;
                        break;
                    }
                }
                if(foundMatch) {
                    //look for a matching input on the first usb device
                    for(AudioDevice dev : devices) {
                        if(dev.id != device_android_id) {
                            for(ChannelConfig in : dev.inputConfigs) {
                                if(selectedOut.sampleRate == in.sampleRate && selectedOut.channels == in.channels) {
                                    matchId = in.channelIndex;
                                    break;
                                } else if(selectedOut.sampleRate == in.sampleRate) {
                                    matchId = in.channelIndex;
                                }
                            }
                            break;
                        }
                    }
                } else {
                    //fall back to any channel count at this sample rate
                    for(ChannelConfig out : outputDevice.outputConfigs) {
                        if(out.sampleRate == sampleRate) {
                            selectedOut = out;
                            break;
                        }
                    }
                }
                //first input config at the selected sample rate
                ChannelConfig inputConfig = null;
                int selected_input_match = -1;
                for(ChannelConfig cfg : inputDevice.inputConfigs) {
                    if(cfg.sampleRate == sampleRate) {
                        inputConfig = cfg;
                        break;
                    }
                }
                //search for specific match
                if(inputConfig != null) {
                    //check if there is a match to output as well
                    for(AudioDevice dev : devices) {
                        if(dev.id != device_android_id) {
                            for (ChannelConfig cfg : dev.outputConfigs) {
                                if(inputConfig.sampleRate == cfg.sampleRate && 2 == cfg.channels) {
                                    selected_input_match = cfg.channelIndex;
                                    break;
                                } else if(inputConfig.sampleRate == cfg.sampleRate) {
                                    selected_input_match = cfg.channelIndex;
                                }
                            }
                            break;
                        }
                    }
                }

                if(inputDevice.id == device_android_id && outputDevice.id == device_android_id)
                    usbRouting = false;
                else
                    usbRouting = true;
                // Without a change, the dialog just closes: no restart and no save.
                if(settingsChanged) {
                    for(AudioDevice device : devices) {
                        if(device.id != device_android_id) {
                            final int deviceId = device.id;
                            // `runOnUiThread` runs immediately when called on the UI thread, as
                            // this click handler is, so `stopIO` on the first USB device finishes
                            // before `onAudioRestart`.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JNIHelper.stopIO(deviceId);
                                }
                            });
                            break;
                        }
                    }
                    if(listener != null) {
                        listener.onAudioRestart();
                        // A side with no config at the chosen rate is started with channel index 0
                        // and 0 channels.
                        final int selectChannelInIndex = inputConfig != null ? inputConfig.channelIndex : 0;
                        final int selectChannelOutIndex = selectedOut != null ? selectedOut.channelIndex : 0;
                        final int totalChannelIn = inputConfig != null ? inputConfig.channels : 0;
                        final int totalChannelOut = selectedOut != null ? selectedOut.channels : 0;
                        final boolean builtInRouting = !usbRouting;
                        final int selected_input_match_fin = selected_input_match;
                        final int matchIdFin = matchId;
                        // Built-in routing uses `bufferSize`; any USB routing uses
                        // `usbBufferSize`.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                JNIHelper.startIO(inputDevice.id, outputDevice.id,
                                        selectChannelInIndex, selectChannelOutIndex,
                                        totalChannelIn, totalChannelOut, sampleRate, builtInRouting ? bufferSize : usbBufferSize, matchIdFin, selected_input_match_fin);
                            }
                        });
                    }
                    // Saves even when no listener is set, so the new values are kept but IO is not
                    // restarted.
                    saveSettings();
                    settingsChanged = false;
                }
                dialog.dismiss();
            }
        });
        checkLatency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a listener to have been set before the button is pressed.
                listener.onLatencyCheck();
                MediaController.showLatencyDialog(context);
                dialog.dismiss();
            }
        });
    }

    /**
     * Call once: unregistering a receiver that is not registered throws IllegalArgumentException.
     * Only the first USB device in the list gets the native disconnect.
     */
    public void release() {
        if(usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
        }
        if(usbAttached) {
            for(AudioDevice device : devices) {
                if (device.id != device_android_id) {
                    JNIHelper.onUsbDisconnect(device.id);
                    break;
                }
            }
        }
    }
}
