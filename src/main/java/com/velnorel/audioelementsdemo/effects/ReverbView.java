/*
 * Builds a reverb panel with an on/off switch and a title in a top row, plus five knobs: Wet, Dry,
 * Width, Damp and Room Size. Each knob ranges from 0 to 1 with a default of 1; three sit in a
 * middle row and two in a bottom row. The constructor creates the views and the parameter specs.
 * setupLayout, posted once from onSizeChanged, sizes the rows, places the knobs, then calls
 * bindKnobs. Knob turns update the shared parameters array, including savedValue, and reach
 * listener with effectId, while applyParam writes outside values back into parameters and the
 * knobs.
 */
package com.velnorel.audioelementsdemo.effects;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnorel.audioelementsdemo.Controls.CustomImageButton;
import com.velnorel.audioelementsdemo.EffectScrollView.ParamState;
import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.UI.Knob;
import com.velnorel.audioelementsdemo.plugin.EffectPlugin.ParamSpec;

import static com.velnorel.audioelementsdemo.plugin.EffectPlugin.interpolate;

public class ReverbView extends EffectView
{
	/**
	 * Set as soon as setupLayout is posted, so the knobs are added to the rows only once.
	 */
	private Boolean sizeHandled = false;
	public Knob[] knobs;
	private CustomImageButton switchButton;
	/**
	 * The fraction of the view's height given to each knob row.
	 */
	private float heightRatio = 0.4f;
	private int knobSize;
	public static String typeName = "REVERB";

	/**
	 * Unlike weighted LinearLayout params, these carry no weight, so each knob keeps its wrapped
	 * size and the row's CENTER gravity groups the knobs.
	 */
	RelativeLayout.LayoutParams[] knobParams;
	LinearLayout[] rows;
	Context context;

	int switchWidth;

	public ReverbView(Context context)
	{
		super(context);
		this.context = context;
		effectId = 1236;

		setBackgroundResource(R.drawable.compressor_bg);
		knobSize = (int) getResources().getDimension(R.dimen.knob_scale_reverb);
		switchWidth = (int) getResources().getDimension(R.dimen.effect_switch_width);
		showEnabled(false);

		// There are five knobs but only three rows, so rows is sized on its own rather than from
		// knobCount.
		knobCount = 5;
		knobParams = new RelativeLayout.LayoutParams[knobCount];
		knobs = new Knob[knobCount];
		rows = new LinearLayout[3];

		for(int i = 0; i < 3; i++)
		{
			rows[i] = new LinearLayout(context);
			addView(rows[i]);
		}

		for(int i = 0; i < knobCount; i++)
		{
			// Each knob is square, knobSize pixels on each side.
			knobs[i] = new Knob(context, knobSize, knobSize);
			knobs[i].setOnTouchListener(this);

			knobParams[i] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		}

		// Must run after the rows exist, because both methods add into rows[0].
		addSwitchButton();
		addTitleButton();

		parameters = new ParamSpec[knobCount];

		// Every default sits at the top of its 0 to 1 range.
		parameters[0] = new ParamSpec("Wet", 0, 0, 1, 1.0f);
		parameters[1] = new ParamSpec("Dry", 1, 0, 1, 1.0f);
		parameters[2] = new ParamSpec("Width", 2, 0, 1, 1.0f);
		parameters[3] = new ParamSpec("Damp", 3, 0, 1, 1.0f);
		parameters[4] = new ParamSpec("Room Size", 4, 0, 1, 1.0f);

		for(int i = 0; i < knobCount; i++)
		{
			ParamSpec p = parameters[i];
			// The int cast truncates the mapped position, so 99.9 would become 99.
			p.position = (int)interpolate(p.value, p.minValue, p.maxValue, 0, 100);
		}
	}

	private void bindKnobs()
	{
		for(int i = 0; i < knobCount; i++)
		{
			final int index = i;

			// These labels repeat the names given to parameters in the constructor, so the two
			// lists must be kept matching by hand.
			switch(i)
			{
				case 0:
					knobs[i].setLabel("Wet");
					break;
				case 1:
					knobs[i].setLabel("Dry");
					break;
				case 2:
					knobs[i].setLabel("Width");
					break;
				case 3:
					knobs[i].setLabel("Damp");
					break;
				case 4:
					knobs[i].setLabel("Room Size");
					break;
			}


			// The rotor starts at the stored position, which applyParam may already have changed.
			knobs[i].setRotorPercentage(parameters[i].position);
			knobs[i].setListener(new Knob.KnobListener()
				{
					@Override
					public void onValueChanged(int value)
					{
						ParamSpec p = parameters[index];
						p.position = value;

						float paramValue = interpolate(value, 0, 100, p.minValue, p.maxValue);
						// The mapped value is also kept in savedValue, which the other panels'
						// knob listeners do not set.
						p.savedValue = paramValue;

						// Reports both the mapped value and the 0 to 100 position.
						listener.onParamChanged(effectId, index, paramValue, value);
					}

					@Override
					public void onToggled(boolean value)
					{
					}
				});
		}
	}

	private void setupLayout()
	{
		rows[0].setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, switchWidth));	

		// Each knob row is heightRatio of the view's height, so a 500 pixel tall view gives rows
		// of 200 pixels.
		rows[1].setLayoutParams(new RelativeLayout.LayoutParams(getWidth(), (int) (heightRatio * getHeight())));
		rows[2].setLayoutParams(new RelativeLayout.LayoutParams(getWidth(), (int) (heightRatio * getHeight())));

		RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)rows[1].getLayoutParams());	
		lp.topMargin = (int) (switchWidth / 2.0f);
		rows[1].setLayoutParams(lp);
		lp = ((RelativeLayout.LayoutParams)rows[2].getLayoutParams());	
		// The bottom row starts at switchWidth / 2 plus one row height, so 45 + 200 = 245 when
		// switchWidth is 90.
		lp.topMargin = (int) (switchWidth / 2.0f + heightRatio * getHeight());
		rows[2].setLayoutParams(lp);

		rows[1].addView(knobs[0], knobParams[0]);
		rows[1].addView(knobs[1], knobParams[1]);
		rows[1].addView(knobs[2], knobParams[2]);
		// Only Damp and Room Size go in the bottom row.
		rows[2].addView(knobs[3], knobParams[3]);
		rows[2].addView(knobs[4], knobParams[4]);

		rows[0].setGravity(Gravity.CENTER);
		rows[1].setGravity(Gravity.CENTER);
		rows[2].setGravity(Gravity.CENTER);

		// Labels, starting positions and listeners are set only after the knobs are placed.
		bindKnobs();
	}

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
					// The switch flips its state, and setActive shows the result and reports it.
					setActive(switchButton.toggle());
				}
			});
	}

	private void addTitleButton()
	{
		ImageView title = new CustomImageButton(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

		title.setBackgroundResource(R.drawable.reverb_tiile);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		title.setLayoutParams(lp);
		rows[0].addView(title);
		
		title.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clicking the title does the same as clicking the switch.
					setActive(switchButton.toggle());
				}
			});
	}

	@Override
	public void applyParam(ParamState p, boolean enabled)
	{
		// p.index must be 0 to 4, or the array access throws.
		int i = p.index;

		ParamSpec ps = parameters[i];
		// The position is stored even before setupLayout runs, and bindKnobs reads it as the
		// starting rotor value.
		ps.position = (int)interpolate(p.value, ps.minValue, ps.maxValue, 0, 100);
		// The constructor creates all five knobs, so knobs[i] exists for any valid index even
		// before layout.
		knobs[i].setRotorPercentage(ps.position);

		// This method makes no onEnabledChanged call, unlike setActive.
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
		// build the layout once, after the view has its size
		if(!sizeHandled)
		{
			// Posting defers setupLayout past the current layout pass, when getWidth and getHeight
			// hold the new size.
			new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						setupLayout();
					}
				});
			sizeHandled = true;
		}
	}
}
