/*
 * Shows one track's control row, with mute, solo, fx, record, name, menu and remove controls. Each
 * control click toggles its VPButton and forwards the result with the trackId to the
 * TrackControllerListener. The mute, solo and fx states are then copied into public fields, which
 * syncButtonStates compares against to decide which buttons to click. The row's vertical position
 * is computed from index, baseHeight, yOffset and scale, which setViewIndex, setYOffset and
 * applyScale all share. setTrackControllerListener reports the track at once through
 * onTrackAttached.
 */
package com.velnorel.audioelementsdemo.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.audioelementsdemo.Controls.VPButton;
import com.velnorel.audioelementsdemo.R;

public class TrackControllerView extends RelativeLayout
{
	public VPButton muteButton;
	public VPButton soloButton;
	VPButton fxButton;
	public VPButton recordButton;
	private Button nameEditButton;
	private ImageButton menuButton;
	public ImageButton removeButton;
	public String trackName = " ";
	private View rootView;
	private LinearLayout menuLayout;
	private LinearLayout vpButtonHolder;
	private TrackControllerListener trackListener;
	/**
	 * These fields track the button states only after a click made while a listener was set, or
	 * after setButtonChecked. syncButtonStates relies on them being correct.
	 */
	public boolean muted = false;
	public boolean fxEnabled = true;
	public boolean soloed = false;
	
	public enum TrackSetting
	{
		GAIN_AUTO
	}

	/**
	 * index stays -1 until setViewIndex is called. A setYOffset call made before then places the
	 * row at (val - baseHeight) * scale.
	 */
	private int index = -1;
	private int trackId;
	private int baseHeight;
	float yOffset = 0.0f;
	/**
	 * scale holds the last zoomY that was applied. It starts at 1.0, so a first applyScale with
	 * zoomY 1.0 changes nothing.
	 */
	private float scale = 1.0f;
	/**
	 * autoGain persists across menu openings and sets the checkbox's initial state each time the
	 * menu is shown.
	 */
	private boolean autoGain = true;
	
	public TrackControllerView(Context context, String trackName_, int trackId_, int baseHeight_)
	{
		super(context);
		new Handler();

		trackName = trackName_;
		trackId = trackId_;
		baseHeight = baseHeight_;
		initViews(context);
	}

	public int getTrackId() {
		return trackId;
	}

	private void initViews(final Context context)
	{
		AnimationUtils.loadAnimation(context, R.anim.fade_out);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The view is inflated without a parent. addView then gives it RelativeLayout params,
		// which the cast on the next lines depends on.
		rootView = inflater.inflate(R.layout.track_controller, null, false);
		this.addView(rootView);
		RelativeLayout.LayoutParams rLParams = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
		rLParams.height = baseHeight;
		rootView.setLayoutParams(rLParams);
		
		menuLayout = rootView.findViewById(R.id.track_controller_menu_lay);
		vpButtonHolder = rootView.findViewById(R.id.track_controller_vp_btn_holder);
		muteButton = rootView.findViewById(R.id.muteBtn);
		soloButton = rootView.findViewById(R.id.soloBtn);
		fxButton = rootView.findViewById(R.id.fxBtn);
		recordButton = rootView.findViewById(R.id.track_rec_btn);
		menuButton = rootView.findViewById(R.id.track_con_menu);
		removeButton = rootView.findViewById(R.id.track_con_remove);
		nameEditButton = rootView.findViewById(R.id.track_name_edit);
		
		nameEditButton.setText(trackName);
		nameEditButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Tapping the name opens the same menu as the menu button, then notifies the
				// listener.
				menuButton.performClick();
				if (trackListener != null)
					trackListener.onNameClicked(getTrackId());
			}
		});

		muteButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (trackListener != null)
				{
					// toggle() returns the new state, which goes to the listener before the field
					// is refreshed. With no listener set, the click leaves the button unchanged.
					trackListener.onMuteToggled(getTrackId(), muteButton.toggle());
					muted = muteButton.getButtonState();
				}
			}
		});

		soloButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (trackListener != null)
				{
					trackListener.onSoloToggled(getTrackId(), soloButton.toggle());
					soloed = soloButton.getButtonState();
				}
			}
		});

		fxButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (trackListener != null)
				{
					trackListener.onFxToggled(getTrackId(), fxButton.toggle());
					fxEnabled = fxButton.getButtonState();
				}
			}
		});

		recordButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (trackListener != null)
				{
					// The record state is not copied into any field, so syncButtonStates cannot
					// match it.
					trackListener.onRecordToggled(getTrackId(), recordButton.toggle());
				}
			}
		});

		menuButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A new dialog is built on every press. Its checkbox starts from autoGain and its
				// text field from the current name.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				//get layout view
				LayoutInflater menuInflater = LayoutInflater.from(context);
				View dialogView = menuInflater.inflate(R.layout.track_controller_menu, null, false);
				alertDialogBuilder.setView(dialogView);

				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

				final CheckBox autoGainCheck = dialogView.findViewById(R.id.track_controller_auto_gain_check);

				// The checkbox is set before its change listener is attached, so this first
				// setting does not fire onSettingChanged.
				autoGainCheck.setChecked(autoGain);

				final EditText editText = dialogView.findViewById(R.id.track_controller_rename_edit_text);
				Button renButton = dialogView.findViewById(R.id.track_controller_rename_save);
				Button doneButton = dialogView.findViewById(R.id.track_controller_menu_done);

				editText.setText(nameEditButton.getText().toString());

				autoGainCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (trackListener != null)
							trackListener.onSettingChanged(getTrackId(), TrackSetting.GAIN_AUTO, isChecked);
						autoGain = isChecked;
					}
				});

				renButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						//if valid name
						String editName = editText.getText().toString();
						// An empty name is ignored; a name of only spaces is accepted.
						if (!editName.isEmpty())
						{
							trackName = editName;
							nameEditButton.setText(trackName);
							if (trackListener != null)
								trackListener.onRenamed(trackName);
						}
					}
				});

				doneButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Done only closes the dialog; a rename takes effect only through the save
						// button.
						alertDialog.dismiss();
					}
				});
				
			}
		});
		
		removeButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				
				//dialog layout
				LinearLayout alertLayout = new LinearLayout(context);
				alertLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				alertLayout.setPadding(40, 40, 40, 40);
				alertLayout.setOrientation(LinearLayout.VERTICAL);
				
				//dialog title
				alertDialogBuilder.setTitle("Remove Track");
				
				//Are you sure message
				TextView textView = new TextView(context);
				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setText("Are you sure to remove track : " + nameEditButton.getText());
				textView.setTextColor(Color.BLACK);
				alertLayout.addView(textView);
				
				//delete files also check box
				final CheckBox checkBox = new CheckBox(context);
				checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				checkBox.setText("Delete created audio files too");
				checkBox.setTextSize(12);
				checkBox.setTextColor(Color.GRAY);
				alertLayout.addView(checkBox);
				
				alertDialogBuilder.setView(alertLayout);
				
				alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() 
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// YES passes on the checkbox value. The removal itself, and any file
						// deletion, is left to the listener.
						if (trackListener != null)										
							trackListener.onRemoveRequested(getTrackId(), checkBox.isChecked());
					}
				});
				
				alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();						
					}
				});
				
				AlertDialog dialog = alertDialogBuilder.create();
				dialog.show();
			}
		});
    }

	/**
	 * button 1 is mute and 2 is solo; other values are ignored. Unlike a click, this updates the
	 * field without calling the listener.
	 */
	public void setButtonChecked(int button, boolean checked) 
	{
		if (button == 1)
		{
			muteButton.setChecked(checked);
			muted = checked;
		}
		else if (button == 2)
		{
			soloButton.setChecked(checked);
			soloed = checked;
		}
	}


	public interface TrackControllerListener
	{
		void onTrackAttached(String name, int trackId);
		void onMuteToggled(int trackId, boolean muted);
		void onSoloToggled(int trackId, boolean soloed);
		void onFxToggled(int trackId, boolean enabled);
		void onNameClicked(int trackId);
		void onRecordToggled(int trackId, boolean recording);
		void onSettingChanged(int trackId, TrackSetting setting, boolean settingState);
		void onRenamed(String name);
		void onRemoveRequested(int trackId, boolean andFile);
	}


	public void updateLayoutDelayed(final float zoomX, final float zoomY) 
	{
		// Posting to a Handler delays the work until the current message finishes, so layout
		// values such as getTop are already set. The yOffset is then applied again at the new
		// scale.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				applyScale(zoomX, zoomY);
				setYOffset(yOffset);
			}
		});
	}

	/**
	 * performClick runs the normal click handlers, so each button that does not match toggles once
	 * and fires its listener event. For example, if muted is false and mute is true, one click
	 * sets it to true. With no listener set, nothing changes.
	 */
	public void syncButtonStates(boolean mute, boolean fx, boolean solo) {
		if (muted != mute)
			muteButton.performClick();
		if (fxEnabled != fx)
			fxButton.performClick();
		if (soloed != solo)
			soloButton.performClick();
	}
	
	public void applyScale(float zoomX, float zoomY)
	{
		// Only zoomY is used; with baseHeight 100 and zoomY 1.5, the new height is 150.
		if (scale != zoomY)
		{
			scale = zoomY;
			float newHeight = baseHeight * scale;
		
			RelativeLayout.LayoutParams rLParams = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
			rLParams.height = (int) newHeight;

			// Assumes rootView is a RelativeLayout whose first child is a LinearLayout, which is
			// then resized to match the row.
			LinearLayout ll = (LinearLayout) ((RelativeLayout) rootView).getChildAt(0);
			RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams) ll.getLayoutParams();
			llParams.height = rLParams.height;
			ll.setLayoutParams(llParams);
			
			// The holder's layout top is multiplied by the scale; with a top of 40 and a scale of
			// 0.5 it moves to 20. If that lands above the bottom of menuLayout, it is placed at
			// newHeight + 20 instead.
			float valY = (vpButtonHolder.getTop() * scale);
			vpButtonHolder.setY(valY);
			if (valY < menuLayout.getBottom())
				vpButtonHolder.setY(newHeight + 20);
			
			rootView.setLayoutParams(rLParams);
		}
		
		
	}

	public void setTrackControllerListener(TrackControllerListener listener)
	{
		trackListener = listener;
		// onTrackAttached fires as soon as the listener is set, with the name shown at that
		// moment.
		trackListener.onTrackAttached(nameEditButton.getText().toString(), getTrackId());
	}

	public void setViewIndex(int i)
	{
		{
			index = i;
			// With yOffset 10, baseHeight 100, i 2 and scale 1.5, y is (10 + 200) * 1.5 = 315.
			this.setY((yOffset + baseHeight*i) * scale);
			this.invalidate();
		}
	}

	public void setYOffset(float val)
	{
		yOffset = val;
		// Uses the same formula as setViewIndex, so changing the offset keeps the index and scale.
		this.setY((val + baseHeight*index) * scale);
	}
}
