/*
 * Builds a three-band equalizer panel with an on/off switch and a title image in a top row, and
 * three sliders for the Low, Mid and High parameters in a second row. The constructor creates the
 * views and the parameter specs. The sliders are placed and wired only by layoutSliders, which
 * onSizeChanged posts once the view has a size. Slider moves update the shared parameters array
 * and reach listener together with effectId. applyParam pushes outside values into parameters and
 * the sliders, and both click targets in the top row toggle the effect through setActive.
 */
package com.velnorel.audioelementsdemo.effects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.velnorel.audioelementsdemo.Controls.CustomImageButton;
import com.velnorel.audioelementsdemo.EffectScrollView.ParamState;
import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.UI.EqualizerSlider;
import com.velnorel.audioelementsdemo.plugin.EffectPlugin.ParamSpec;

import static com.velnorel.audioelementsdemo.plugin.EffectPlugin.interpolate;

public class EqualizerView extends EffectView
{
	/**
	 * Set as soon as the layout is posted, so later size changes do not add the sliders to rows[1]
	 * again; a view that already has a parent cannot be added a second time.
	 */
	private Boolean sizeHandled = false;
	public EqualizerSlider[] sliders;
	private LinearLayout.LayoutParams[] sliderParams;
	private LinearLayout[] rows;
	private Context context;
	private CustomImageButton switchButton;
	
	/**
	 * Reused by layoutSliders as the height of the top row and to work out the slider row's height
	 * and top offset.
	 */
	int switchWidth;
	public EqualizerView(Context context)
	{
		super(context);

		this.context = context;
		this.effectId = 1235;
		knobCount = 3;

		setBackgroundResource(R.drawable.compressor_bg);
		showEnabled(false);

		// The int cast truncates the float dimension to whole pixels.
		switchWidth = (int) getResources().getDimension(R.dimen.effect_switch_width);
		rows = new LinearLayout[knobCount];

		for(int i = 0; i < knobCount; i++)
		{
			rows[i] = new LinearLayout(context);
			addView(rows[i]);
		}
		
		sliders = new EqualizerSlider[knobCount];
		sliderParams = new LinearLayout.LayoutParams[knobCount];

		// The sliders are only created here. They are attached to rows[1] in layoutSliders, once
		// the view's size is known.
		for(int i = 0; i < 3; i++)
		{
			sliders[i] = new EqualizerSlider(context);
			// Touches on each slider are also sent to this view's own touch handler.
			sliders[i].setOnTouchListener(this);
			// WRAP_CONTENT width with weight 1 on each of the three sliders makes them share the
			// row's leftover width equally.
			sliderParams[i] = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);	
			sliders[i].setBackgroundResource(R.drawable.equalizer_slider_bg);
			sliders[i].setThumb(getResources().getDrawable(R.drawable.equalizer_slider_thumb));
			sliders[i].setProgressDrawable(getResources().getDrawable(R.drawable.none));
		}
		
		// Must run after the rows exist, because both methods add their views into rows[0].
		addSwitchButton();
		addTitleButton();
		
		parameters = new ParamSpec[knobCount];
		
		parameters[0] = new ParamSpec("Low", 0, 0, 100, 50);
		parameters[1] = new ParamSpec("Mid", 1, 0, 100, 50);
		parameters[2] = new ParamSpec("High", 2, 0, 100, 50);
		
		for(int i = 0; i < knobCount; i++)
		{
			// Turns each default value into a 0 to 100 slider position. The int cast drops any
			// fraction, so a result of 49.9 would become 49.
			parameters[i].position = (int)interpolate(parameters[i].value,parameters[i].minValue, parameters[i].maxValue, 0, 100);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
  	private void layoutSliders()
	{
		for(int i = 0; i < 3; i++)
		{
			// A final copy is needed so each anonymous listener is bound to its own parameter
			// slot.
			final int j = i;
			// Matches the 0 to 100 scale used for every parameter's position.
			sliders[j].setMax(100);
			// Progress is set before the listener is attached, so this initial value is not
			// reported to listener.
			sliders[j].setProgress(parameters[j].position);
			sliders[j].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Keeps position in step so that a later applyParam starts from it. The
						// progress is then mapped back into the parameter's own range, and both
						// the value and the raw progress are reported. fromUser is not checked, so
						// programmatic setProgress calls report too.
						ParamSpec spec = parameters[j];
						spec.position = progress;
						float value = interpolate(progress, 0, 100, spec.minValue, spec.maxValue);
						listener.onParamChanged(effectId, j, value, progress);
					}
				});
		}
		
		// The top row is as tall as the switch is wide.
		rows[0].setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, switchWidth));	
		// The slider row fills the view's width and the height left below the top row, so a 400
		// pixel tall view with switchWidth 90 gives 400 - 90 - 10 = 300 pixels.
		rows[1].setLayoutParams(new RelativeLayout.LayoutParams(getWidth(), getHeight() - switchWidth - 10));
		
		// Reading back the params just set keeps the cast valid, and setting them again afterwards
		// applies the new margin.
		RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)rows[1].getLayoutParams());	
		// With switchWidth 90 the margin is 60, so the slider row overlaps the lower 30 pixels of
		// the 90 pixel top row.
		lp.topMargin = (int) (switchWidth / 1.5f);
		rows[1].setLayoutParams(lp);
		
		rows[1].addView(sliders[0], sliderParams[0]);
		rows[1].addView(sliders[1], sliderParams[1]);
		rows[1].addView(sliders[2], sliderParams[2]);
		
		rows[0].setGravity(Gravity.CENTER);
		rows[1].setGravity(Gravity.CENTER);
	}

	
	//MAIN SWICH
	private void addSwitchButton()
	{
		switchButton = new CustomImageButton(context);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.effect_switch_width),
                (int) getResources().getDimension(R.dimen.effect_switch_height));
		buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		switchButton.setLayoutParams(buttonParams);

		rows[0].addView(switchButton);
		switchButton.bringToFront();
		
		switchButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The switch flips its own state, and the result goes to setActive, which
					// updates the look and informs listener.
					setActive(switchButton.toggle());
				}
			});
	}

	private void addTitleButton()
	{
		ImageView title = new CustomImageButton(context);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

		title.setBackgroundResource(R.drawable.equalizer_title);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		title.setLayoutParams(lp);
		rows[0].addView(title);
		
		// Clicking the title does the same as clicking the switch.
		title.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setActive(switchButton.toggle());
				}
			});
		

	}
	@Override
	public void applyParam(ParamState p, boolean enabled)
	{
		// p.index selects both the parameter and the slider, and it must be 0 to 2 or the array
		// access throws.
		int i = p.index;
		
		ParamSpec ps = parameters[i];
		// Position is stored even before layoutSliders has run. layoutSliders reads it as the
		// initial progress, so values applied early are kept.
		ps.position = (int)interpolate(p.value, ps.minValue, ps.maxValue, 0, 100);
		
		// Once the listener is attached, a changed progress fires onProgressChanged, so an applied
		// value is also sent back to listener.
		if(sliders[i] != null)
			sliders[i].setProgress(ps.position);
		
		// The enabled state is applied on every call, but this method makes no onEnabledChanged
		// call, unlike setActive.
		switchButton.setState(enabled);
		showEnabled(enabled);
	}
	
	public void setActive(boolean enabled)
	{
		showEnabled(enabled);
		// The new state is shown first and then reported with effectId.
		listener.onEnabledChanged(this.effectId, enabled);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// build the layout once, after the view has its size
		if(!sizeHandled)
		{
			Handler handler;
			// The Handler posts to the current thread's looper. This defers layoutSliders until
			// after the current layout pass, when getWidth and getHeight already hold the new
			// size.
			handler = new Handler();
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						layoutSliders();
					}
				});
			sizeHandled = true;
		}
	}
}
