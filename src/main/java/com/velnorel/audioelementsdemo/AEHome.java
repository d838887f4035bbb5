/*
 * Hosts the main workstation screen: it builds the tabbed interface, the native audio engine,
 * project storage and a peak-meter polling thread, then routes UI, track, project and settings
 * callbacks to the mixer, the transport controls and `JNIHelper`. `onCreate` shows a placeholder
 * layout and calls `startApp` only once recording and storage permissions are held, either at once
 * or from `onRequestPermissionsResult`. `startApp` sets `engineReady`, and the lifecycle methods
 * use that flag to decide whether there is a receiver, a native instance and a thread to manage.
 * The peak thread shares `running`, `paused` and `threadLock` with `onPause`, `onResume` and
 * `onDestroy`, which suspend, wake and stop it.
 */
package com.velnorel.audioelementsdemo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.velnorel.audioelementsdemo.Controls.UriPathUtils;
import com.velnorel.audioelementsdemo.UI.AudioEngine;
import com.velnorel.audioelementsdemo.UI.PeakMeter;
import com.velnorel.audioelementsdemo.effects.EffectView;
import com.velnorel.audioelementsdemo.effects.TrackList;
import com.velnorel.audioelementsdemo.plugin.EffectPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AEHome extends AppCompatActivity implements TabHost.OnTabChangeListener, Tracks.TrackControlListener, ProjectManager.ProjectListener,
        AudioSettings.AudioSettingsListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static, so the engine obtained in `startApp` stays reachable from other classes through
     * `AEHome.engine`.
     */
    public static AudioEngine engine;

    EffectScrollView effectView;

    public TrackList mixer;

    MasterVolumeController masterVolume;

    Tracks tracks;

    /**
     * True only while the user drags the effect seek bar; it stops scroll callbacks from writing
     * progress back into the bar during a drag.
     */
    private boolean seeking = false;

    private TabHost tabHost;
    private SeekBar effectSeekBar;
    private RelativeLayout masterHolder;
    public LinearLayout effectSpace;
    private PeakMeter peakMeter;

    /**
     * Static and set by `initProjectDir`; `loadRecentProject` resolves recent project file names
     * against it.
     */
    static String projectDir;

    private AudioSettings audioHost;
    private ProjectManager projectManager;

    /**
     * Set at the start of `startApp`; until then the pause, resume and destroy handlers skip all
     * engine, receiver and thread work.
     */
    private boolean engineReady = false;

    static {
        // Runs when the class is initialized, before `onCreate`, so the native methods declared in
        // `JNIHelper` are bound before any of them is called.
        System.loadLibrary("AudioElements");
    }

    /**
     * Uses the app folder on external storage if it already exists; otherwise it picks a location
     * by storage state, creates it and stores its path in `projectDir`.
     */
    private void initProjectDir() {
        File audioElementsProjectsFolder = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name_dir));

        if (!audioElementsProjectsFolder.exists()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                audioElementsProjectsFolder = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name_dir));
            } else {
                // When external storage is not mounted, falls back to a relative path built from
                // the package name.
                audioElementsProjectsFolder = new File("data/data/" + getPackageName() + File.separator + getString(R.string.app_name_dir));
            }
            // `mkdir` creates one level only and its result is not checked, so `projectDir` is set
            // even if the folder could not be made.
            audioElementsProjectsFolder.mkdir();
        }

        projectDir = audioElementsProjectsFolder.getPath();
    }

    /**
     * Inflates a tab indicator with no parent, so the `TabHost` can attach it later, and fills its
     * title and icon.
     */
    private View createTabView(LayoutInflater inflater, int iconID, String title) {
        View tabView = inflater.inflate(R.layout.tab_background, null, false);
        TextView tv = tabView.findViewById(R.id.tab_text);
        tv.setText(title);
        ImageView img = tabView.findViewById(R.id.tab_menu_img);
        img.setImageResource(iconID);
        return tabView;
    }

    private String getInstanceName() {
        return ProjectManager.instanceName;
    }

    /**
     * Reads the saved latency state and applies it to the transport controller; it does nothing
     * while `tracks` is null, so it must run after `initViews`.
     */
    private void restoreLatencySettings() {
        SharedPreferences sharedPref = getSharedPreferences("aecommonpref", MODE_PRIVATE);
        boolean lcheck = sharedPref.getBoolean("latency_check_done", false);
        boolean lsync = sharedPref.getBoolean("disable_latency_check", false);
        int selectedLatency = sharedPref.getInt("latency_ms", 0);
        if (tracks != null) {
            tracks.mediaController.latencyChecked = lcheck;
            // When `disable_latency_check` is set, the controller is marked as checked even if no
            // check was ever done.
            if (lsync) tracks.mediaController.latencyChecked = true;
            tracks.latencyMs = selectedLatency;
            // `shouldSync` gets the stored `latency_check_done` value, not the flag that may have
            // been forced true just above.
            tracks.mediaController.shouldSync(lcheck, selectedLatency);
        }
    }

    /**
     * Returns true only if both permissions are already granted; otherwise it starts an
     * asynchronous request and returns false, and the answer arrives in
     * `onRequestPermissionsResult`.
     */
    private boolean checkPermissions() {
        int recordPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        int writePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (recordPerm != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }

        if (writePerm != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // Only the permissions still missing are requested, so the result arrays can hold one
            // entry or two.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    8412);
            return false;
        }
        return true;
    }

    /**
     * Loop condition for the peak thread; `onDestroy` clears it to end the loop.
     */
    boolean running = true;

    /**
     * Guards `paused` and is the monitor the peak thread waits on while the activity is in the
     * background.
     */
    private Object threadLock;
    private boolean paused;
    private Thread peakThread;

    /**
     * Needs the main layout already set by `startApp`; it builds the five tabs, the track
     * controller, the mixer list and the two-way link between the effect seek bar and the effect
     * scroller.
     */
    private void initViews() {
        masterHolder = findViewById(R.id.master_holder);
        effectSpace = findViewById(R.id.effect_space);

        final RecyclerView trackCollection = findViewById(R.id.effect_track_recycler);

        tabHost = findViewById(R.id.vpTabHost);
        // The scroller is created in code and added to the `effect_space` container rather than
        // inflated from the layout.
        effectView = new EffectScrollView(this, null);
        effectSpace.addView(effectView);

        tabHost.setup();
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TabHost.TabSpec trackSpec = tabHost.newTabSpec("Tracks");
        trackSpec.setIndicator(createTabView(layoutInflater, R.drawable.tab_tracks, "Tracks")).setContent(R.id.track_ID);
        tabHost.addTab(trackSpec);

        TabHost.TabSpec effectSpec = tabHost.newTabSpec("Effects");
        effectSpec.setIndicator(createTabView(layoutInflater, R.drawable.tab_effects, "Effects")).setContent(R.id.effect_ID);
        tabHost.addTab(effectSpec);

        TabHost.TabSpec mixerSpec = tabHost.newTabSpec("Mixer");
        mixerSpec.setIndicator(createTabView(layoutInflater, R.drawable.tab_mixer, "Mixer")).setContent(R.id.mixer_ID);
        tabHost.addTab(mixerSpec);

        TabHost.TabSpec addonSpec = tabHost.newTabSpec("Addon");
        addonSpec.setIndicator(createTabView(layoutInflater, R.drawable.tab_addon, "Addon")).setContent(R.id.plugin_ID);
        tabHost.addTab(addonSpec);

        TabHost.TabSpec projectSpec = tabHost.newTabSpec("Project");
        projectSpec.setIndicator(createTabView(layoutInflater, R.drawable.tab_project, "Project")).setContent(R.id.project_ID);
        tabHost.addTab(projectSpec);

        tabHost.setOnTabChangedListener(this);

        tabHost.getTabWidget();

        // Creating `tracks` here is what lets `restoreLatencySettings` and the transport-related
        // callbacks work later.
        tracks = new Tracks(this, this, tabHost);
        tracks.setControlListener(this);

        peakMeter = findViewById(R.id.peak_meter);

        mixer = new TrackList(effectView, trackCollection);
        // The mixer always starts with two fixed-id tracks, Master and LIVE; `onResetRequested`
        // selects the Master id again.
        mixer.addTrack(9867566, "Master");
        mixer.addTrack(9867567, "LIVE");

        effectSeekBar = findViewById(R.id.effect_seekbar);
        effectSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekB, int pos, boolean fromuser) {
                // Ignores changes made in code, such as the `setProgress` call from the scroll
                // listener, so the two controls don't drive each other in a loop.
                if (!fromuser) return;
                if (seeking) {
                    // Treats 170 progress units as six effect widths; with an effect width of 100
                    // px, position 85 gives 600 / 170 × 85 = 300 px.
                    effectView.smoothScrollTo((int) ((int) getResources().getDimension(R.dimen.effect_width) * 6 / 170f * pos), 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
            }
        });

        effectView.setEffectCategoryListener(new EffectScrollView.OnScrollListener() {
            @Override
            public void onScrolled(int x, int y) {
                // The inverse of the seek mapping: scrolling to x = 300 with a 100 px effect width
                // gives 300 / 600 × 170 = 85.
                float scroll = ((x / (getResources().getDimension(R.dimen.effect_width) * 6f)) * 170f);
                if (!seeking) effectSeekBar.setProgress((int) scroll);
            }
        });

    }

    /**
     * Creates the native instance, gives it the metronome sound, and builds the peak thread
     * without starting it; `startApp` starts the thread after `initViews` has set `peakMeter`.
     */
    private void initAudioEngine() {

        // The instance name is passed together with its length as a separate argument.
        JNIHelper.VPInstanceCreate(audioHost.sampleRate, audioHost.bufferSize, audioHost.nativeSampleRate, getInstanceName(), getInstanceName().length());

        String path = getPackageResourcePath();

        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.metronome_tone_tick);

        // Native code receives the APK path plus the byte offset and length of the raw resource
        // inside it, so the descriptor can be closed right after this call.
        JNIHelper.initMetronome(path, afd.getStartOffset(), afd.getLength());
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Peak meter polling thread

        threadLock = new Object();
        paused = false;
        // Polls native peak levels about every 100 ms and hands the first two values to the meter
        // on the UI thread.
        peakThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(running) {
                    synchronized (threadLock) {
                        // Blocks while the activity is paused; `onResume` and `onDestroy` clear
                        // the flag and call `notifyAll` to release it.
                        while (paused) {
                            try {
                                threadLock.wait();
                            } catch (InterruptedException e) {
                                // Intentional
                            }
                        }
                    }
                    // Each poll gets a new array and captures it for the UI runnable, so a later
                    // poll never changes values still waiting to be drawn.
                    final float[] levels = JNIHelper.getPeakLevels();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            peakMeter.setLevels(levels[0], levels[1]);
                        }
                    });

                    try {
                        // An interrupt only cuts the sleep short; the loop still ends only when
                        // `running` becomes false.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Reopens the project named under `recent_project`, which defaults to the temp project; a
     * named project that no longer exists is not loaded, and no error is shown.
     */
    private void loadRecentProject() {

        SharedPreferences sharedPref = getSharedPreferences("aecommonpref", MODE_PRIVATE);
        String aeFile = sharedPref.getString("recent_project", "temp_project.tmp");

        if (aeFile.equalsIgnoreCase("temp_project.tmp")) {
            //check tempprojects
            File temp = new File(projectDir + File.separator + "temp_project.tmp");
            if (!temp.exists()) {
                File tempProject;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    tempProject = new File(projectDir + File.separator + "temp_project.tmp");
                } else {
                    // When storage is not mounted, the temp file is created under the package's
                    // data path instead of under `projectDir`.
                    tempProject = new File("data/data/" + getPackageName() + File.separator + getString(R.string.app_name_dir) + File.separator + "temp_project.tmp");
                }
                try {
                    // On first run the empty temp file is created and the current state is saved
                    // into it, so it exists on the next start.
                    tempProject.createNewFile();
                    projectManager.saveProject(tempProject);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                projectManager.openProjectQuietly(temp);
            }
        } else {
            File project = new File(projectDir + File.separator + aeFile);
            if (project.exists()) {
                //load the project
                projectManager.openProjectQuietly(project);
            }
        }
    }

    /**
     * Asks any installed picker for one local, openable audio file; the result comes back to
     * `onActivityResult` under request code 41241.
     */
    private void openFilePicker() {

        Intent audioFileIntent = new Intent(Intent.ACTION_GET_CONTENT);

        audioFileIntent.setType("audio/*");
        audioFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        audioFileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        try {
            // If no app can handle the chooser, a toast is shown instead of failing.
            startActivityForResult(Intent.createChooser(audioFileIntent, "Select a File to Load"), 41241);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(AEHome.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }

    }

    public void resetMixer() {
        mixer.refreshSelection();
    }

    @Override
    public void onMenuRequested() {
        if (audioHost != null) audioHost.showSettingsDialog();
    }

    @Override
    public String getCurrentName() {
        return projectManager.getProjectName();
    }

    @Override
    public void onTrackRenamed(int trackId, String newName) {
        mixer.renameTrack(trackId, newName);
    }

    @Override
    public void onLibraryRequested() {
        openFilePicker();
    }

    @Override
    public void onResetRequested() {
        // Selects the fixed Master track id added in `initViews`.
        mixer.selectTrack(9867566);
    }

    @Override
    public void onTrackAdded(int trackId, String name) {
        mixer.addTrack(trackId, name);
    }

    /**
     * The order matters: the layout is set before `initViews` looks up views, `projectDir` and
     * `audioHost` exist before the engine and projects use them, and the thread starts only after
     * `peakMeter` is assigned.
     */
    void startApp() {
        AudienceNetworkAds.initialize(this);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
        engineReady = true;
        setContentView(R.layout.activity_vp__home);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.parseColor("#242529"));
        }
        engine = AudioEngine.getInstance();
        engine.attach(this);
        // Created here but registered only in `onResume`; `onPause` unregisters it.
        headsetReceiver = new HeadsetReceiver();
        initProjectDir();
        audioHost = new AudioSettings(this);
        audioHost.setListener(this);
        projectManager = new ProjectManager(this);
        projectManager.setProjectListener(this);
        initAudioEngine();
        initViews();
        masterVolume = new MasterVolumeController(this, masterHolder);
        masterVolume.setupSlider();
        peakThread.start();
        restoreLatencySettings();
        loadRecentProject();
    }

    public void selectFirstTab() {
        tabHost.setCurrentTab(0);
    }

    public void stopTracks() {
        tracks.mediaController.stopButton.performClick();
    }

    @Override
    public void onTrackRemoved(int trackId) {
        mixer.removeTrack(trackId);
    }

    /**
     * Records the on/off state on the mixer track before passing it to native code; the track must
     * exist, since `findTrack`'s result is used directly.
     */
    public void setEffectState(int trackID, int effectID, boolean state) {
        mixer.findTrack(trackID).statesByEffect.put(effectID, state);
        JNIHelper.effectStates(effectID, state, trackID);
    }

    /**
     * position is stored as the parameter's position on a 0..100 scale,
     * mapped into the spec's min..max. The result is pushed to native code.
     */
    public void setEffectParam(int trackID, int effectID, int paramID, int position) {
        // Only the stored entry whose `index` matches `paramID` is updated; the `paramID` is also
        // used directly as an index into the effect's parameter array.
        for (EffectScrollView.ParamState state : mixer.findTrack(trackID).paramsByEffect.get(effectID)) {
            if (state.index == paramID) {
                state.position = position;
                EffectView effect = effectView.findEffectView(effectID);
                EffectPlugin.ParamSpec spec = effect.getParameters()[paramID];
                // Both the position and the mapped value are kept in the state, so the slider
                // position and the native value stay paired.
                float value = EffectPlugin.interpolate(position, 0f, 100f, spec.minValue, spec.maxValue);
                state.value = value;
                JNIHelper.onChangeEffectParams(trackID, effectID, paramID, value);
            }
        }
    }

    @Override
    public void onDeviceRemoved(final int deviceId) {
        // Stops the transport, then runs the native disconnect on the UI thread; it does nothing
        // if there is no media controller.
        final MediaController ctrl=tracks.mediaController;
        if(ctrl!=null) {
            ctrl.stopButton.performClick();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JNIHelper.onUsbDisconnect(deviceId);
                }
            });
        }

    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The raw plug state from the broadcast goes to the controller unchanged; -1 is
                // what it gets when the extra is missing.
                int state = intent.getIntExtra("state", -1);
                tracks.mediaController.setHeadphoneState(state);
            }
        }
    }

    @Override
    public void onTabRequested(final int tabIndex) {
        // Accepts indices 0 to 3, so of the five tabs built in `initViews` the fifth (Project)
        // cannot be selected through this callback.
        if (tabIndex < 0 || tabIndex >= 4) return;
        tabHost.setCurrentTab(tabIndex);
    }

    HeadsetReceiver headsetReceiver;

    @Override
    public void onLatencyCheck() {
        tracks.mediaController.stopButton.performClick();
    }

    @Override
    public void onResetProject() {
        // Playback is stopped before the tracks are cleared.
        tracks.mediaController.stopButton.performClick();

        tracks.clearAllTracks();
        selectFirstTab();
    }

    @Override
    public void onAudioRestart() {
        tracks.mediaController.stopButton.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Request codes: 5334 goes to the project manager, and 41241 is the audio picker started
        // by `openFilePicker`.
        switch (requestCode) {

            case 5334: {
                projectManager.onUploadResult(i);
                break;
            }

            case 41241: {

                // A cancelled pick returns here without a toast.
                if (resultCode != RESULT_OK) return;

                Uri fileuri = i.getData();

                String uripath = null;

                // Below API 19, content URIs are resolved through the media `DATA` column and
                // other URIs by their path; from 19 on, `UriPathUtils` does the resolving.
                if (Build.VERSION.SDK_INT < 19) {

                    if (fileuri != null && "content".equals(fileuri.getScheme())) {
                        Cursor cursor = this.getContentResolver().query(fileuri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        if (cursor != null) {
                            try {
                                int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATA);
                                cursor.moveToFirst();
                                if (cursor.getCount() > 0) {
                                    uripath = cursor.getString(column_index);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    } else {
                        // Reached when the URI is null or its scheme is not `content`; only the
                        // latter gives a path here.
                        uripath = fileuri.getPath();
                    }
                } else {
                    try {
                        // Any exception while resolving leaves `uripath` null, which leads to the
                        // toast below.
                        uripath = UriPathUtils.getPathFromUri(this, fileuri);
                    } catch (Exception f)
                    {

                    }
                }

                // Every failed resolution ends here, so `loadAudioFile` only ever gets a non-null
                // path.
                if (uripath == null) {
                    Toast.makeText(getApplicationContext(), "Unable to import File. \nTry other explorer", Toast.LENGTH_SHORT).show();
                    return;
                }

                tracks.loadAudioFile(uripath);
                break;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // A project with a non-empty name gets a save-or-exit choice; with an empty name the user
        // is asked to confirm, and the temp save runs at once.
        if (!projectManager.getProjectName().isEmpty()) {

            AlertDialog.Builder proj_builder = new AlertDialog.Builder(AEHome.this);
            proj_builder.setTitle("Exit");
            proj_builder.setMessage("Save current project before exit?");
            // "Save" writes the project to temp and stores the returned name as `recent_project`,
            // so `loadRecentProject` reopens it on the next start; nothing is stored if the save
            // returns null.
            proj_builder.setNegativeButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    SharedPreferences.Editor editor = getSharedPreferences("aecommonpref", MODE_PRIVATE).edit();
                    String aeproj = projectManager.saveProjectToTemp();
                    if (aeproj != null) {
                        editor.putString("recent_project", aeproj);
                        editor.commit();
                    }
                    AEHome.super.onBackPressed();
                }
            });

            proj_builder.setPositiveButton("Exit Only", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    SharedPreferences.Editor editor = getSharedPreferences("aecommonpref", MODE_PRIVATE).edit();
                    // "Exit Only" stores the project name plus `.ae` as the recent project, which
                    // `loadRecentProject` resolves under `projectDir`.
                    editor.putString("recent_project", projectManager.getProjectName() + ".ae");
                    editor.commit();
                    AEHome.super.onBackPressed();
                    di.dismiss();
                }
            });

            proj_builder.create().show();

        } else {

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(AEHome.this);

            builder.setTitle("Exit");
            builder.setMessage("Are you sure?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AEHome.super.onBackPressed();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

            // Runs as soon as the dialog is shown, before and whatever the user answers.
            SharedPreferences.Editor editor = getSharedPreferences("aecommonpref", MODE_PRIVATE).edit();
            String aeproj = projectManager.saveProjectToTemp();
            if (aeproj != null) {
                editor.putString("recent_project", aeproj);
                editor.commit();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The placeholder layout stays until permissions are granted, when `startApp` replaces it
        // with the main screen.
        setContentView(R.layout.pre_permission);

        if (checkPermissions()) startApp();
    }

    @Override
    public void onDestroy() {
        // Stops the loop, wakes the thread if it is paused and waits up to one second for it, all
        // before native teardown, so polling has ended or had time to end first.
        super.onDestroy();
        running = false;
        if (engineReady) {
            if (peakThread != null) {
                try {
                    if (threadLock != null) {
                        synchronized (threadLock) {
                            paused = false;
                            threadLock.notifyAll();
                        }
                    }
                    peakThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            JNIHelper.onDestroyJNI();
            if (audioHost != null) audioHost.release();
        }
        // Runs even when the engine never started, so `projectManager` may be null here.
        if (projectManager != null) projectManager.cleanTempDir();
    }

    @Override
    public void onPause() {
        if (engineReady) {
            // Matches the registration in `onResume`; both run only when `engineReady` is set.
            unregisterReceiver(headsetReceiver);
            // Pressing the play and live buttons switches them off through their own click
            // handlers when they are active.
            if (MediaController.playing) tracks.mediaController.playButton.performClick();
            if (tracks.mediaController.liveButton.getButtonState())
                tracks.mediaController.liveButton.performClick();
            // Tells native code the app went to the background; `onResume` sends false.
            JNIHelper.onBackForground(true);
            if (threadLock != null) {
                synchronized (threadLock) {
                    // The thread finishes its current poll and then blocks at the top of its next
                    // cycle.
                    paused = true;
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Both entries start at 0, the value of `PERMISSION_GRANTED`, so a permission granted
        // earlier and not asked for this time still counts as granted; for example, if only
        // storage was requested and granted, recording stays 0 and `startApp` runs.
        Map<String, Integer> permissionMap = new HashMap<String, Integer>();
        permissionMap.put(Manifest.permission.RECORD_AUDIO, 0);
        permissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);

        // An empty result, such as an interrupted request, leaves the app on the placeholder
        // screen with no dialog.
        if(grantResults.length > 0) {

            for (int i = 0; i < permissions.length; i++)
                permissionMap.put(permissions[i], grantResults[i]);

            if ((permissionMap.get(Manifest.permission.RECORD_AUDIO) == 0)
                    && (permissionMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)) {
                startApp();
            } else {

                AlertDialog.Builder builder;
                // If the system will still show the prompt, OK asks again; otherwise the user is
                // sent to the settings screen and OK closes the activity.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission");
                    builder.setMessage("Record Audio and Storage Access is Required for Audio Elements to run.\n Click Ok to continue.\n Click cancel to exit");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts a new request, whose result comes back to this method.
                            checkPermissions();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission");
                    builder.setMessage("Record Audio and Storage Access is Required for Audio Elements to run.\n Go to (Setting > Application Setting > Audio Elements > App Permissions) and Allow permissions");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                builder.create().show();
            }
        }

    }


    @Override
    public void onResume() {
        // Nothing is registered or resumed before `startApp` has run.
        if (engineReady) {

            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);


            registerReceiver(headsetReceiver, filter);
            JNIHelper.onBackForground(false);
            if (threadLock != null) {
                synchronized (threadLock) {
                    // Clears the pause flag under the lock and wakes the thread waiting in
                    // `initAudioEngine`'s loop.
                    paused = false;
                    threadLock.notifyAll();
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onTabChanged(String tabId) {
        TabWidget tabWidget = tabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
        }
    }

}
