/*
 * Connects an activity's play, stop, record, repeat and live buttons to native playback and
 * recording calls, and reports each change to a PlaybackControl that is set later through
 * setPlaybackControl. Every button handler calls through that control, so it must be set before
 * the first click. The static flags playing and latencyChecked are shared by all instances, while
 * recording, recordPaused and stopPending carry the record state between play, stop and record
 * clicks. Before the first recording, showLatencyDialog runs a native latency measurement on a
 * worker thread, and showLatencyResult stores the result in shared preferences and passes it to
 * the native sync.
 */
package com.velnorel.audioelementsdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnorel.audioelementsdemo.Controls.CustomImageButton;
import com.velnorel.audioelementsdemo.ads.InterstitialAdManager;

/**
 * Wires the transport buttons (play, stop, record, repeat and live) to the
 * native audio engine and forwards state changes to a {@link PlaybackControl}.
 * Also runs the one-time latency measurement dialogs.
 */
public class MediaController {

    /**
     * Set only by setHeadphoneState. The live button works only when this is true or
     * AudioSettings.usbRouting is true.
     */
    public boolean headphoneOn = false;

    /**
     * True from the record press that starts a take until stop or the next record press. It stays
     * true while play/pause has suspended the native recording.
     */
    public boolean recording = false;
    /**
     * When true, setRecordingState clicks stop right after it updates the record state, then
     * clears this flag.
     */
    boolean stopPending = false;
    /**
     * Set when playback is paused during a recording, which means setPlaying has already switched
     * the native recording off. Stop and record then skip a second switch-off.
     */
    boolean recordPaused = false;

    ImageButton playButton;
    ImageButton stopButton;

    ImageButton recButton;
    ImageButton repeatButton;

    CustomImageButton liveButton;
    /**
     * Static count of live turn-offs, starting at 1. The live click shows an interstitial when
     * this is a multiple of 3 before it is incremented, so the 3rd, 6th and later turn-offs show
     * it.
     */
    private static int liveToggleCount = 1;
    TextView liveLabel;
    RelativeLayout liveButtonHolder;

    Context context;
    /**
     * Static, so every instance reads the same value. The play click inverts it, and the repeat
     * and headphone handlers read it.
     */
    public static boolean playing;
    /**
     * Mirrors the checkbox in the long-press live menu, which is initialised from this value each
     * time the menu opens.
     */
    private boolean liveFxEnabled = true;
    /**
     * While false, the record button opens the latency dialog instead of recording. It is set by
     * SKIP, by "Not now" and by a successful measurement, and only in memory here.
     */
    public static boolean latencyChecked;

    private InterstitialAdManager adManager;

    /**
     * Null until setPlaybackControl is called.
     */
    PlaybackControl playbackControl;
    Activity activity;

    /**
     * Callbacks into the screen that owns the tracks. setPlaying treats a false return from
     * requestState(PLAY) as a refusal and rolls back its own state.
     */
    public interface PlaybackControl {
        boolean requestState(PlayState state, boolean from_ui);

        void setRecordingState(boolean recording, boolean from_ui);

        void finishRecording();

        boolean canStartRecording();

        void setEnabledState(boolean state);
    }

    public enum PlayState {
        PLAY,
        PAUSE,
        STOP,
        RESTART,
        RECORD,
    }

    /**
     * Returns the measured latency in milliseconds. showLatencyResult counts only values above 0
     * as success.
     */
    static native int getLatencyMS();

    /**
     * Tells the native engine whether to compensate for latency_ms. showLatencyResult passes true
     * with the measured value.
     */
    public static native void shouldSync(boolean should, int latency_ms);

    /**
     * A true call sets up measurement with the device output rate and buffer size; a false call
     * with zeros tears it down. The dialog calls these as a pair around each run.
     */
    static native void initDestroyLatencyMeasure(boolean init, int outputSampleRate, int outputFrameSize);

    static native void toggleLatencyMeasure(boolean start);


    /**
     * Asks the user to start or skip the measurement. START opens a second dialog whose Start
     * button begins native measurement, fills a progress bar for about ten seconds from a worker
     * thread, then reads the latency on the UI thread and hands it to showLatencyResult.
     */
    public static void showLatencyDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Latency Calculation");
        builder.setMessage("Latency calculation is required to sync recorded track and added tracks.\n\n It is one time process.");

        builder.setPositiveButton("START", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                AlertDialog.Builder message = new AlertDialog.Builder(context);
                // While a wired headset is reported, the measurement is not offered; a notice is
                // shown and the method returns without building the measuring dialog.
                boolean isHeadphonePlugged = manager.isWiredHeadsetOn();

                if (isHeadphonePlugged) {
                    message.setTitle("Headphone detected");
                    message.setMessage("Please remove headphone and try again");
                    message.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    message.create().show();
                    return;
                }

                message.setTitle("Latency Measure");

                ScrollView scroll = new ScrollView(context);
                scroll.setLayoutParams(new FrameLayout.LayoutParams(ScrollView.LayoutParams.FILL_PARENT, ScrollView.LayoutParams.FILL_PARENT));

                LinearLayout layout = new LinearLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(params);
                layout.setPadding(30, 20, 30, 40);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);

                TextView uplbl = new TextView(context);
                LinearLayout.LayoutParams upparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                uplbl.setLayoutParams(upparam);
                uplbl.setText("Please follow following steps:-.\n\n 1. Increase volume to highest range i.e more than 80%.\n 2. Remove headphones.\n 3. Avoid noisy environment.");
                uplbl.setTextColor(Color.parseColor("#2C3E50"));
                layout.addView(uplbl);

                TextView lbl = new TextView(context);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lbl.setLayoutParams(param);
                lbl.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lbl.setText("Please click start to measure");
                lbl.setTextColor(Color.parseColor("#0F0F0F"));
                layout.addView(lbl);

                // Stays hidden until Start is pressed. Its maximum of 100 matches the 100 steps of
                // the worker loop, so it reaches full when the loop ends.
                final ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setLayoutParams(new RelativeLayout.LayoutParams(200, 100));
                progressBar.setMax(100);
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.circular));
                progressBar.setProgress(0);
                layout.addView(progressBar);
                progressBar.setVisibility(View.GONE);

                Button btn = new Button(context);
                btn.setText("Start");
                btn.setBackground(context.getResources().getDrawable(R.drawable.btn_layer_bg));
                RelativeLayout.LayoutParams btnparam = new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.normal_button_width), (int) context.getResources().getDimension(R.dimen.normal_button_height));
                btnparam.bottomMargin = 20;
                btn.setPadding(2, 2, 2, 2);
                btn.setLayoutParams(btnparam);
                btn.requestLayout();
                layout.addView(btn);

                scroll.addView(layout);
                message.setView(scroll);

                final AlertDialog dialog = message.create();
                dialog.show();

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Once measuring starts, the dialog cannot be cancelled, so the posted
                        // step that stops the native measurement and dismisses the dialog is the
                        // only way it closes.
                        dialog.setCancelable(false);
                        progressBar.setVisibility(View.VISIBLE);

                        ((Button) v).setText("Wait..");
                        v.setEnabled(false);

                        // Created inside a click handler, which runs on the main thread, so every
                        // runnable the worker posts through it runs on the UI thread.
                        final Handler h = new Handler();
                        // A one-element array so the anonymous classes can change it. The worker
                        // writes it and the posted runnables read it, so the bar shows whatever
                        // value is current when each runnable runs.
                        final int[] step = {0};

                        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        final String sampleRate = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                        String framesPerBuffer = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

                        // Native setup must come before the toggle on the next line; the final
                        // posted step reverses both, in the opposite order.
                        initDestroyLatencyMeasure(true, Integer.parseInt(sampleRate), Integer.parseInt(framesPerBuffer));

                        toggleLatencyMeasure(true);

                        // Advances the progress bar for about ten seconds, then reads the measured latency
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 100 steps of 100 ms each give roughly 10 seconds of measurement.
                                // An interrupt only cuts one sleep short, and the loop still runs
                                // all 100 steps.
                                while (step[0] < 100) {
                                    step[0]++;
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setProgress(step[0]);
                                        }
                                    });
                                }
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The latency is read before measurement is stopped and
                                        // torn down. After the teardown only the local ms value is
                                        // used.
                                        int ms = getLatencyMS();
                                        toggleLatencyMeasure(false);
                                        initDestroyLatencyMeasure(false, 0, 0);

                                        int samplerate = Integer.parseInt(sampleRate);
                                        // A result of 0 or below is passed as a failure, for
                                        // example -1 gives the "Failed" dialog.
                                        showLatencyResult(context, samplerate, ms, ms > 0);
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        t.start();
                    }
                });
            }
        });

        builder.setNegativeButton("SKIP", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Skipping only sets the in-memory flag, so nothing is written to preferences and
                // a new process asks again.
                latencyChecked = true;
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the dialog's button only after show, which is why the colour is set
        // after the dialog appears.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#AEAEAE"));
    }

    /**
     * fromui decides whether the record icon and the recording field change. setPlaying passes
     * false to suspend or resume the native recording during pause and play while keeping
     * recording true. The control always receives true as its from_ui argument.
     */
    private void setRecordingState(boolean on, boolean fromui) {
        if(on){
            if (fromui)recButton.setBackground(activity.getResources().getDrawable(R.drawable.rec_btn_on));
            playbackControl.setRecordingState(true, true);
        }else {
            if(fromui)recButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));
            playbackControl.setRecordingState(false, true);

        }

        // With fromui false, recording keeps its value, so a paused take still counts as being
        // recorded.
        if(fromui)recording = on;
        // Runs after the record state has been applied, so the stop click sees the updated
        // recording value.
        if(stopPending){
            stopButton.performClick();
            stopPending = false;
        }
    }

    /**
     * On failure, shows a retry dialog whose checkbox can write disable_latency_check. On success,
     * shows the latency in samples, enables native sync, and stores latency_ms and
     * latency_check_done before setting latencyChecked.
     */
    public static void showLatencyResult(final Context context, int sampleRate, int ms, final boolean success) {
        final SharedPreferences pref = context.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = pref.edit();

        if (!success) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle("Failed");
            dialog.setMessage("Couldn't determine latency.\n\n  Please follow following steps:-.\n1.Increase volume to highest range i.e more than 80%.\n2. Remove headphones.\n3. Avoid noisy environment.");

            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);

            final CheckBox onOffSwitch = new CheckBox(context);
            RelativeLayout.LayoutParams layparamsec = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            onOffSwitch.setLayoutParams(layparamsec);
            onOffSwitch.setText("Don't show latency calculation again");
            layout.addView(onOffSwitch);

            dialog.setView(layout);

            dialog.setPositiveButton("Repeat Once", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the measurement dialog again. The checkbox preference is written
                    // whichever way the retry turns out.
                    showLatencyDialog(context);
                    if (onOffSwitch.isChecked()) {
                        prefEditor.putBoolean("disable_latency_check", true);
                        prefEditor.commit();
                    }
                }
            });
            dialog.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    latencyChecked = true;
                    if (onOffSwitch.isChecked()) {
                        prefEditor.putBoolean("disable_latency_check", true);
                        prefEditor.commit();
                    }
                }
            });

            dialog.create().show();
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Success");
        // 20 ms shows 960 samples at 48000 Hz and 882 at 44100 Hz.
        dialog.setMessage("The total lantency is: " + (sampleRate * ms / 1000) + " samples");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
        // Native sync uses the new value at once, even before the preferences are committed.
        shouldSync(true, ms);

        prefEditor.putInt("latency_ms", ms);
        prefEditor.putBoolean("latency_check_done", success);
        latencyChecked = true;
        prefEditor.commit();
    }

    /**
     * Switches native live effects on or off for the given track id.
     */
    private native void recordFxSwitch(boolean on, int trackId);

    /**
     * Looks views up through the activity, so the activity's layout must already be set. It
     * installs every listener, then creates the ad manager used by the live button.
     */
    public MediaController(Activity activity, TabHost rootView) {
        this.activity = activity;
        context = activity;

        playButton = activity.findViewById(R.id.play_btn);
        stopButton = this.activity.findViewById(R.id.stop_btn);

        recButton = this.activity.findViewById(R.id.rec_btn);
        repeatButton = this.activity.findViewById(R.id.repeat_btn);

        liveButton = this.activity.findViewById(R.id.live_btn);
        liveLabel = activity.findViewById(R.id.live_label);
        liveButtonHolder = activity.findViewById(R.id.live_btn_holder);

        AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        String sampleRate = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String framesPerBuffer = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        int samplerate = Integer.parseInt(sampleRate);
        int frames = Integer.parseInt(framesPerBuffer);

        setupClickListeners();

        adManager = new InterstitialAdManager(context);

    }

    private void setupClickListeners() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlaying(!playing);
            }
        });

        // Three cases for recording: not recording; recording but paused, where only the icon is
        // reset because native recording is already off; and recording and active, where
        // setRecordingState switches it off. Then the take is finished, native playback stops,
        // STOP is requested, and setPlaying(false) pauses, resets the play icon and re-enables
        // controls.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle stop click

                if (recording) {

                    recording = false;
                    if (recordPaused) {
                        recordPaused = false;

                        recButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));
                        recording = false; // to be stopped not paused

                    } else setRecordingState(false, true);
                }

                // Called even when nothing was recording, so the control's finishRecording must
                // accept that case.
                playbackControl.finishRecording();
                StopPlaying(true);
                playbackControl.requestState(PlayState.STOP, true);

                // recording is already false here, so setPlaying takes its non-recording path and
                // calls setEnabledState(true), which the next line repeats.
                setPlaying(false);
                playbackControl.setEnabledState(true);
            }
        });

        recButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Until latency has been checked or skipped, every record press opens the
                // measurement dialog and does nothing else.
                if (!latencyChecked) {
                    showLatencyDialog(context);
                    return;
                }

                // This check also applies to stopping a take, so a refusal leaves the current
                // recording running.
                if (!playbackControl.canStartRecording()) return;

                if (recording) {
                    recording = false;
                    recButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));

                    // A paused take already had its native recording switched off by setPlaying,
                    // so it is switched off only when not paused.
                    if (!recordPaused) setRecordingState(false, true);

                    playbackControl.finishRecording();
                    // Requests PAUSE from the control without calling the native PausePlaying.
                    playbackControl.requestState(PlayState.PAUSE, true);
                    playbackControl.setEnabledState(true);

                    recordPaused = false;
                } else {
                    // Only sets the icon, marks recording true and informs the control. Playback
                    // is not started, and sound is captured only when play is pressed or is
                    // already active.
                    setRecordingState(true, true);
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Native playback is stopped before the restart is requested, so the restart
                // begins from 0; while playing, the engine plays on from there.
                if (recording)
                    return;

                StopPlaying(false);
                if (playing) StartPlaying(false);
                playbackControl.requestState(PlayState.RESTART, true);
            }
        });
        // The label and the holder both forward to the live button, so all three share its
        // headphone check and toggle logic.
        liveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveButton.performClick();
            }
        });

        liveButtonHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveButton.performClick();
            }
        });

        liveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Live playback needs headphones or USB routing. Otherwise a notice is shown and
                // the button state does not change.
                if (!headphoneOn && !AudioSettings.usbRouting) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle("Information");
                    dialog.setMessage("Insert headphone/earphone for Live playback");

                    dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.create().show();
                    return;
                } else {
                    // The new state returned by toggle is passed to native liveOn.
                    liveOn(liveButton.toggle());

                    // Counts only clicks after which getButtonState reports off. Example: count 3
                    // on the third turn-off shows the ad, then becomes 4.
                    if ((liveToggleCount % 3 == 0) && !liveButton.getButtonState()) adManager.show();
                    if (!liveButton.getButtonState())
                        liveToggleCount++;
                }
            }
        });


        // One listener shared by the holder and the button. Each long press builds a new dialog
        // with a checkbox for live effects.
        View.OnLongClickListener longListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Live Menu");

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

                final CheckBox onOffSwitch = new CheckBox(context);
                onOffSwitch.setText("Live Fx enable/disable");
                layout.addView(onOffSwitch);

                onOffSwitch.setChecked(liveFxEnabled);
                onOffSwitch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        liveFxEnabled = isChecked;
                        // Each change is applied at once through the native switch, with a fixed
                        // track id; OK only closes the dialog.
                        recordFxSwitch(liveFxEnabled, 9867567);
                    }
                });

                dialog.setView(layout);

                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dlg = dialog.create();
                dlg.show();
                // The window layout can be set only after show, when the window exists, so the
                // dialog wraps its checkbox.
                dlg.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // The long press is consumed, so no ordinary click follows when the finger lifts.
                return true;
            }
        };
        liveButtonHolder.setOnLongClickListener(longListener);
        liveButton.setOnLongClickListener(longListener);
    }

    /**
     * Any playback is stopped first through the full stop click path, which also ends a recording.
     * A state of 1 means plugged in; any other value turns native live off and resets the live
     * button if it was on.
     */
    public void setHeadphoneState(int state) {
        if (playing) {
            stopButton.performClick();
        }

        if (state == 1) headphoneOn = true;
        else {
            headphoneOn = false;

            // Called even when live was already off, before the button is reset.
            liveOn(false);
            if (liveButton.getButtonState()) liveButton.toggle();
        }
    }

    /**
     * Must be called before any button click, since every handler calls this control.
     */
    public void setPlaybackControl(PlaybackControl playbackControl) {
        this.playbackControl = playbackControl;
    }

    /**
     * playing is updated before the playback control is asked. A refused PLAY sets it back and
     * returns before the native start, the icon change and the resume of recording.
     */
    public void setPlaying(boolean play) {
        playing = play;
        if (play) {
            if (!playbackControl.requestState(PlayState.PLAY, true)) {
                playing = false;
                return;
            }

            // Native playback starts only after the control has accepted PLAY.
            StartPlaying(true);
            playButton.setImageResource(R.drawable.pause_button);

            // A take paused by an earlier pause resumes here: recordPaused is cleared and native
            // recording is switched back on without changing the icon.
            if (recording) {
                recordPaused = false;
                setRecordingState(true, false);
            }
            // The control is told to disable its other controls while playback runs.
            playbackControl.setEnabledState(false);
        } else {
            PausePlaying(false);
            playButton.setImageResource(R.drawable.play_button);
            playbackControl.requestState(PlayState.PAUSE, true);

            // While a take is active, pausing suspends native recording and sets recordPaused,
            // leaving the control disabled. Without a take, the control re-enables its controls.
            if (recording) {
                setRecordingState(false, false);
                recordPaused = true;
            } else playbackControl.setEnabledState(true);
        }

    }

    private native void StartPlaying(boolean fromui);

    private native void PausePlaying(boolean fromui);

    private native void StopPlaying(boolean fromui);

    private native boolean liveOn(boolean on);

    public native boolean startRecordJni(String outPath, int trackId, int subTrackId, int channels);

    public native String stopRecordJni();

}
