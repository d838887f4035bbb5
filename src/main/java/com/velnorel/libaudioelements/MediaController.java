/*
 * Connects an activity's transport buttons (play, stop, record, restart, live) to native playback
 * calls and to a PlaybackCallback supplied by the host. The flags playing (static), recording and
 * resumeRecording decide which branch each click takes; pausing playback while recording turns
 * recording mode off but keeps recording true and sets resumeRecording. Static helpers run a
 * latency measurement dialog, store the result in the "aecommonpref" preferences and hand it to
 * native code through shouldSync. setCallback must be called before the play, stop or restart
 * buttons are used, and before record once latency is checked, since those handlers dereference
 * callback.
 */
package com.velnorel.libaudioelements;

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

import com.velnorel.audioelementsdemo.R;
import com.velnorel.libaudioelements.Controls.CustomImageButton;

public class MediaController {
    /**
     * Values handed to PlaybackCallback.requestAction to say which transport step is wanted.
     */
    public enum PlaybackAction {
        PLAY, PAUSE, STOP, RESTART, RECORD
    }
    private TabHost tabHost;
    /**
     * True after playback was paused while recording: recording mode is already off then, so stop
     * and record only restore the button instead of calling setRecording again.
     */
    boolean resumeRecording = false;
    Context context;
    Activity activity;
    ImageButton playButton;
    ImageButton stopButton;
    ImageButton recordButton;
    ImageButton restartButton;
    CustomImageButton liveButton;
    TextView liveLabel;
    RelativeLayout liveContainer;
    /**
     * Updated by setHeadphonesConnected; while false, switching live on shows a feedback warning
     * unless AudioEngine.skipFeedbackWarning is set.
     */
    public boolean headphonesConnected = false;
    private int sampleRate;
    private int framesPerBuffer;
    /**
     * Mirrors the live-menu checkbox, starting enabled; each change is pushed to native code
     * through recordFxSwitch.
     */
    private boolean liveFxEnabled = true;


    PlaybackCallback callback;

    /**
     * Static, so the value is shared by every instance; the play button toggles it through
     * setPlaying.
     */
    public static boolean playing = false;
    /**
     * Gates the record button: until it is true, a record click opens the latency prompt instead.
     * Skipping, choosing "Not now", or a successful measurement sets it.
     */
    public static boolean latencyChecked;
    public boolean recording = false;
    /**
     * When true, the next setRecording call clicks stop and clears the flag.
     */
    boolean pendingStop = false;

    public MediaController(Activity activity, TabHost tabHost) {
        this.activity = activity;
        this.context = activity;
        this.playButton = activity.findViewById(R.id.play_btn);
        this.stopButton = activity.findViewById(R.id.stop_btn);
        this.recordButton = activity.findViewById(R.id.rec_btn);
        this.restartButton = activity.findViewById(R.id.repeat_btn);
        this.liveButton = activity.findViewById(R.id.live_btn);
        this.liveLabel = activity.findViewById(R.id.live_label);
        this.liveContainer = activity.findViewById(R.id.live_btn_holder);
        this.tabHost = tabHost;

        // Rate and buffer size come from the device's reported output properties; parseInt
        // requires both properties to be present as numeric strings.
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        String o_fpbStr;
        String o_srStr;

        o_srStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        o_fpbStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        this.sampleRate = Integer.parseInt(o_srStr);
        this.framesPerBuffer = Integer.parseInt(o_fpbStr);

        // Listeners are attached last, after every view field has been looked up.
        setupListeners();
    }

    static native void toggleLatencyMeasure(boolean enable);
    /**
     * create=true builds the native measurement with the given rate and buffer size; create=false
     * tears it down, and the rate and buffer arguments are then passed as 0.
     */
    static native void initDestroyLatencyMeasure(boolean create, int sampleRate, int AudioBuffSize);
    static native int getLatencyMS();
    public static native void shouldSync(boolean toggle, int latencyMs);

    /**
     * Runs as a chain of dialogs: the intro offers START or SKIP, START checks for a wired
     * headset, then a measurement dialog runs the native test for about ten seconds and passes the
     * result to showLatencyResult.
     */
    public static void showLatencyPrompt(final Context context)
    {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Latency Calculation");
        alertDialog.setMessage("Latency calculation is required to sync recorded track and added tracks.\n\n It is one time process.");
        alertDialog.setPositiveButton("START",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                        AlertDialog.Builder settingsBox = new AlertDialog.Builder(context);
                        // With a wired headset reported, no measurement starts; the user gets an
                        // OK dialog whose button does nothing but close it.
                        if (audioManager.isWiredHeadsetOn()){
                            settingsBox.setTitle("Headphone detected");
                            settingsBox.setMessage("Please remove headphone and try again");
                            settingsBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog alert = settingsBox.create();
                            alert.show();
                        }
                        else {
                            settingsBox.setTitle("Latency Measure");
                            ScrollView parentScrollView = new ScrollView(context);
                            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                            parentScrollView.setLayoutParams(parms);
                            LinearLayout linearLayout = new LinearLayout(context);
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearLayout.setLayoutParams(llp);
                            linearLayout.setPadding(30, 20, 30, 40);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            linearLayout.setGravity(Gravity.CENTER);
                            TextView tv = new TextView(context);
                            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            tv.setText("Please follow following steps:-.\n\n 1. Increase volume to highest range i.e more than 80%." +
                                    "\n 2. Remove headphones.\n 3. Avoid noisy environment.");
                            tv.setTextColor(Color.parseColor("#2C3E50"));
                            linearLayout.addView(tv);
                            final TextView tv1 = new TextView(context);
                            tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            tv1.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                            tv1.setText("Please click start to measure");
                            tv1.setTextColor(Color.parseColor("#0F0F0F"));

                            linearLayout.addView(tv1);

                            final ProgressBar bar;
                            bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                            bar.setLayoutParams(new RelativeLayout.LayoutParams(200, 100));
                            bar.setMax(100);
                            bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.circular));
                            bar.setProgress(0);
                            linearLayout.addView(bar);

                            // The bar stays hidden until Start is pressed, so it only appears
                            // while a measurement runs.
                            bar.setVisibility(View.GONE);

                            final Button set = new Button(context);
                            set.setText("Start");
                            set.setBackground(context.getResources().getDrawable(R.drawable.btn_layer_bg));

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.normal_button_width),
                                    (int)context.getResources().getDimension(R.dimen.normal_button_height));
                            layoutParams.bottomMargin = 20;
                            set.setPadding(2,2,2,2);
                            set.setLayoutParams(layoutParams);
                            set.requestLayout();
                            linearLayout.addView(set);
                            parentScrollView.addView(linearLayout);
                            settingsBox.setView(parentScrollView);
                            final AlertDialog dialog = settingsBox.create();
                            dialog.show();

                            set.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(final View v)
                                {
                                    // The dialog becomes non-cancelable so it can't be closed
                                    // mid-measurement; the worker thread dismisses it when the
                                    // result arrives.
                                    dialog.setCancelable(false);
                                    bar.setVisibility(View.VISIBLE);
                                    ((Button)v).setText("Wait..");
                                    v.setEnabled(false);
                                    // A Handler created here binds to the UI thread's looper,
                                    // because onClick runs there, so everything posted to it may
                                    // touch views.
                                    final Handler handler = new Handler() ;
                                    // A one-element array lets the anonymous Runnables update the
                                    // counter, which a plain captured local can't be.
                                    final int[] i = {0};

                                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                    String o_srStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                                    String o_fpbStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                                    // Create first, then enable; the finishing Runnable undoes
                                    // these in reverse order: disable, then destroy.
                                    initDestroyLatencyMeasure(true,Integer.parseInt(o_srStr), Integer.parseInt(o_fpbStr));
                                    toggleLatencyMeasure(true);
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // 100 steps of 100 ms each give about 10 seconds,
                                            // moving the bar from 1 to 100; each posted update
                                            // reads i[0] when it runs, so it may show a later
                                            // value.
                                            while(i[0] < 100){
                                                i[0] = i[0] +1 ;
                                                try
                                                {
                                                    Thread.sleep(100) ;
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                handler.post(new Runnable() {
                                                    public void run() {

                                                        bar.setProgress(i[0]);
                                                    }
                                                });
                                            }

                                            // Posted after the loop, so it runs on the UI thread
                                            // after the queued progress updates; a latency of 0 or
                                            // less counts as failure.
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    int s=getLatencyMS();
                                                    toggleLatencyMeasure(false);
                                                    initDestroyLatencyMeasure(false,0,0);
                                                    showLatencyResult(context, Integer.parseInt(o_srStr), s, s>0);
                                                    dialog.dismiss();

                                                }
                                            });
                                        }
                                    }).start();


                                }
                            });
                        }

                    }
                });

        // Sets the flag only in memory and writes no preference, so the record button works for
        // the rest of the process without a latency value.
        alertDialog.setNegativeButton("SKIP",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        latencyChecked=true;
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#AEAEAE"));

    }




    /**
     * okay picks the dialog: false shows a failure box with a "don't show again" checkbox; true
     * reports the latency in samples, enables native sync and saves the value.
     */
    public static void showLatencyResult(final Context context, final int sampleRate, int s, boolean okay) {

        final SharedPreferences prefs = context.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        if (!okay){
            AlertDialog.Builder messageBox = new AlertDialog.Builder(context);
            messageBox.setTitle("Failed");
            messageBox.setMessage("Couldn't determine latency.\n\n  Please follow following steps:-.\n1." +
                    "Increase volume to highest range i.e more than 80%.\n" +
                    "2. Remove headphones.\n3. Avoid noisy environment.");
            LinearLayout linearLayout = new LinearLayout (context);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(llp);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            final CheckBox checkBox = new CheckBox(context);
            checkBox.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            checkBox.setText("Don't show latency calculation again");
            linearLayout.addView(checkBox);

            messageBox.setView(linearLayout);
            messageBox.setPositiveButton("Repeat Once", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    showLatencyPrompt(context);
                    // The checkbox is stored as disable_latency_check whichever button is pressed;
                    // "Repeat Once" leaves latencyChecked unchanged and reopens the prompt.
                    if (checkBox.isChecked()){
                        editor.putBoolean("disable_latency_check", true);
                        editor.commit();
                    }
                }
            });
            messageBox.setNegativeButton("Not now", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    latencyChecked = true;
                    if (checkBox.isChecked()){
                        editor.putBoolean("disable_latency_check", true);
                        editor.commit();
                    }
                }
            });
            AlertDialog dialog = messageBox.create();
            dialog.show();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Success");
            // 44100 Hz and s=100 gives 4410 samples; 48000 Hz and s=100 gives 4800.
            builder.setMessage("The total lantency is: "+(sampleRate*s/1000)+" samples");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing but close the dialog

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            // Native sync is switched on with the measured milliseconds; latency_ms and
            // latency_check_done store the same result, and okay is always true in this branch.
            shouldSync(true, s);
            editor.putInt("latency_ms", s);
            editor.putBoolean("latency_check_done", okay);
            latencyChecked=true;
            // commit writes the preferences synchronously before returning.
            editor.commit();

        }

    }

    private void setupListeners(){
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlaying(!playing);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording is cleared before setPlaying(false) runs below, so that call sees
                // recording false and won't set resumeRecording.
                if (recording) {
                    recording = false;
                    // After a pause-while-recording, recording mode is already off, so only the
                    // button background is reset; otherwise setRecording turns mode and button
                    // off.
                    if (resumeRecording) {
                        resumeRecording = false;
                        recordButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));
                        recording = false;

                    } else
                        setRecording(false, true);
                }
                // Ends in this order: stop the engine, stop native playback, request STOP, and
                // then setPlaying(false), which also pauses natively, requests PAUSE and
                // re-enables playback.
                callback.stopEngine();
                StopPlaying(true);
                callback.requestAction(PlaybackAction.STOP, true);
                setPlaying(false);
                callback.setPlaybackEnabled(true);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a checked latency, the click only opens the prompt; a callback that
                // isn't ready also makes the click do nothing.
                if (!latencyChecked){
                        showLatencyPrompt(context);
                        return;
                }
                if(!callback.isReady())
                    return;
                if (recording) {
                    recording = false;
                    recordButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));
                    // setRecording is skipped when recording was paused by a playback pause, since
                    // recording mode is already off then.
                    if (!resumeRecording)
                        setRecording(false, true);

                    callback.stopEngine();
                    callback.requestAction(PlaybackAction.PAUSE, true);
                    callback.setPlaybackEnabled(true);
                    resumeRecording = false;
                } else setRecording(true, true);
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restart is ignored while recording; otherwise native playback stops and RESTART
                // is requested.
                if (recording) return;
                StopPlaying(false);
                callback.requestAction(PlaybackAction.RESTART, true);
            }
        });

        liveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and its container forward clicks to the live button so all three share
                // its toggle logic.
                liveButton.performClick();
            }
        });

        liveContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveButton.performClick();
            }
        });

        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching off needs no warning: the button is unchecked and native live is
                // turned off.
                if (liveButton.getButtonState()) {
                    liveButton.setChecked(false);
                    liveOn(liveButton.getButtonState());
                    return;
                }

                // The warning only informs: its single OK button still turns live on, so there is
                // no way to cancel from it.
                if (!headphonesConnected && !AudioEngine.skipFeedbackWarning) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("Information");
                    alertDialog.setMessage("Insert wired headphone/earphone for live playback to avoid feedback.");
                    alertDialog.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    liveButton.setChecked(true);
                                    liveOn(liveButton.getButtonState());
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();
                } else {
                    liveButton.setChecked(true);
                    liveOn(liveButton.getButtonState());
                }
            }
        });

        // One listener serves both the container and the button, opening a menu with a single
        // live-FX checkbox.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Live Menu");

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                final CheckBox liveFx = new CheckBox(context);
                liveFx.setText("Live Fx enable/disable");
                layout.addView(liveFx);

                liveFx.setChecked(liveFxEnabled);

                liveFx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        liveFxEnabled = isChecked;
                        // The new state goes to native code with the fixed track id shown.
                        recordFxSwitch(liveFxEnabled, 9867567);
                    }
                });

                builder.setView(layout);

                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

                dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The long press is consumed, so no click follows on release.
                return true;
            }
        };
        liveContainer.setOnLongClickListener(onLongClickListener);
        liveButton.setOnLongClickListener(onLongClickListener);
    }

    /**
     * A state of 1 means connected; any other value counts as disconnected and turns native live
     * off. Any change first stops playback by clicking stop.
     */
    public void setHeadphonesConnected(int state) {
        if (playing) stopButton.performClick();
        if (state == 1) {
            headphonesConnected = true;
        } else {
            headphonesConnected = false;
            liveOn(false);
            if (liveButton.getButtonState())
                liveButton.isChecked();
        }
    }

    /**
     * Must be set before the transport buttons are used.
     */
    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Starting playback goes ahead only if the callback accepts PLAY; a refused PLAY sets playing
     * back. In that case a paused recording is resumed without touching the record button.
     */
    public void setPlaying(boolean play) {
        // playing is set first and rolled back if PLAY is refused.
        playing = play;
        if(play) {
            if (!callback.requestAction(PlaybackAction.PLAY, true)) {
                playing = false;
                return;
            }
            StartPlaying(true);
            playButton.setImageResource(R.drawable.pause_button);
            // Resumes a paused recording: setRecording(true, false) turns recording mode back on
            // without changing the button or the recording flag.
            if (recording) {
                resumeRecording = false;
                setRecording(true, false);
            }
            // Playback controls stay disabled while playing.
            callback.setPlaybackEnabled(false);
        }
        else{
            PausePlaying(false);
            playButton.setImageResource(R.drawable.play_button);
            callback.requestAction(PlaybackAction.PAUSE, true);
            // Pausing while recording only turns recording mode off, so recording stays true, and
            // resumeRecording marks it for resume or stop; playback controls stay disabled.
            if (recording) {
                setRecording(false, false);
                resumeRecording = true;
            }
            else callback.setPlaybackEnabled(true);
        }
    }

    /**
     * deliverState decides whether the button background and the recording flag change; recording
     * mode is always sent to the callback with effects enabled.
     */
    private void setRecording(boolean val, boolean deliverState) {
        if (val)
        {
            if(deliverState)
                recordButton.setBackground(activity.getResources().getDrawable(R.drawable.rec_btn_on));
            callback.setRecordingMode(true, true);
        }
        else {
            if (deliverState)
                recordButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_layer_bg));
            callback.setRecordingMode(false, true);
        }
        if (deliverState)recording = val;
        // A pending stop runs after the mode change, through the stop button's own handler.
        if (pendingStop) {
            stopButton.performClick();
            pendingStop = false;
        }
    }

    private native void StartPlaying(boolean fromUi);

    private native void PausePlaying(boolean fromUi);

    private native void StopPlaying(boolean fromUi);

    private native void recordFxSwitch(boolean state, int trackId);
    private native boolean liveOn(boolean liveOn);

    public native boolean startRecordJni(String path, int trackId, int subTrackId, int channels);
    public native String stopRecordJni();

    /**
     * Implemented by the host: requestAction's result is checked only for PLAY, and isReady gates
     * record clicks; in this class setRecordingMode always receives true as its second argument.
     */
    public interface PlaybackCallback{
        boolean requestAction(PlaybackAction action, boolean selectedView);
        boolean isReady();
        void setPlaybackEnabled(boolean enabled);
        void stopEngine();
        void setRecordingMode(boolean val, boolean enableEffects);

    }

}
