/*
 * Builds a flanger panel with an on/off switch and a title in a top row, plus three knobs, Wet,
 * Rate and Depth. Each knob ranges from 0 to 1; two sit in a middle row and one in a bottom row.
 * The constructor creates the views and the parameter specs. setupLayout, posted once from
 * onSizeChanged, sizes the rows from the view's size, places the knobs, then calls bindKnobs for
 * labels, starting positions and listeners. Knob turns update the shared parameters array and
 * reach listener with effectId, while applyParam writes outside values into parameters and the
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

public class FlangerView extends EffectView
{
	/**
	 * Set as soon as setupLayout is posted, so the knobs are added to the rows only once.
	 */
	private Boolean sizeHandled = false;
	/**
	 * The array has exactly three slots, so knobCount must not exceed 3.
	 */
	public Knob[] knobs = new Knob[3];
	private CustomImageButton switchButton;

	private int knobSize;
	public static String typeName = "FLANGER";
	/**
	 * The fraction of the view's height given to each of the two knob rows.
	 */
	private float heightRatio = 0.4f;

	LinearLayout.LayoutParams[] knobParams;
	LinearLayout[] rows;
	Context context;

	int switchWidth;

	public FlangerView(Context context)
	{
		super(context);
		this.context = context;
		effectId = 1239;
		knobCount = 3;

		setBackgroundResource(R.drawable.compressor_bg);
		knobSize = (int) getResources().getDimension(R.dimen.knob_scale_reverb);
		switchWidth = (int) getResources().getDimension(R.dimen.effect_switch_width);

		showEnabled(false);
		knobParams = new LinearLayout.LayoutParams[knobCount];
		rows = new LinearLayout[knobCount];

		for(int i = 0; i < knobCount; i++)
		{
			rows[i] = new LinearLayout(context);
			addView(rows[i]);

			// Each knob is square, knobSize pixels on each side.
			knobs[i] = new Knob(context, knobSize, knobSize);
			knobs[i].setOnTouchListener(this);

			// Weight 1 on each knob spreads the knobs in a row evenly across its width.
			knobParams[i] = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		}

		// Must run after the rows exist, since both methods add into rows[0].
		addSwitchButton();
		addTitleButton();

		parameters = new ParamSpec[knobCount];

		parameters[0] = new ParamSpec("Wet", 0, 0, 1, 0.5f);
		parameters[1] = new ParamSpec("Rate", 1, 0, 1, 0.5f);
		parameters[2] = new ParamSpec("Depth", 2, 0, 1, 0.5f);

		for(int i = 0; i < knobCount; i++)
		{
			ParamSpec p = parameters[i];
			// The int cast truncates the mapped position, so 49.9 would become 49.
			p.position = (int)interpolate(p.value, p.minValue, p.maxValue, 0, 100);
		}
	}

	private void bindKnobs()
	{
		for(int i = 0; i < knobCount; i++)
		{
			final int index = i;

			knobs[i].setLabel(parameters[i].name);
			// The rotor starts at the stored position, which applyParam may already have changed
			// before this runs.
			knobs[i].setRotorPercentage(parameters[i].position);
			knobs[i].setListener(new Knob.KnobListener()
				{
					@Override
					public void onValueChanged(int value)
					{
						ParamSpec p = parameters[index];
						// Keeps position in step, maps the 0 to 100 value into the parameter's
						// range, and reports both numbers.
						p.position = value;
						float paramValue = interpolate(value, 0, 100, p.minValue, p.maxValue);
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

		// Each knob row is heightRatio of the view's height, so a 500 pixel tall view gives two
		// rows of 200 pixels.
		rows[1].setLayoutParams(new RelativeLayout.LayoutParams(getWidth(), (int) (heightRatio * getHeight())));
		rows[2].setLayoutParams(new RelativeLayout.LayoutParams(getWidth(), (int) (heightRatio * getHeight())));

		RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)rows[1].getLayoutParams());	
		// The middle row starts half the switch width down, which is 45 when switchWidth is 90.
		lp.topMargin = (int) (switchWidth / 2.0f);
		rows[1].setLayoutParams(lp);
		lp = ((RelativeLayout.LayoutParams)rows[2].getLayoutParams());	
		// The bottom row starts one row height below the middle row, at 45 + 200 = 245 with the
		// numbers above, so the two rows touch without overlapping.
		lp.topMargin = (int) (switchWidth / 2.0f + heightRatio * getHeight());
		rows[2].setLayoutParams(lp);

		rows[1].addView(knobs[0], knobParams[0]);
		rows[1].addView(knobs[1], knobParams[1]);
		rows[2].addView(knobs[2], knobParams[2]);

		rows[0].setGravity(Gravity.CENTER);
		rows[1].setGravity(Gravity.CENTER);
		rows[2].setGravity(Gravity.CENTER);

		// Labels, starting positions and listeners are set only here, after the knobs have been
		// added to the rows.
		bindKnobs();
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
					// The switch flips its state, and setActive shows the result and reports it.
					setActive(switchButton.toggle());
				}
			});
	}
	
	private void addTitleButton()
	{
		ImageView title = new CustomImageButton(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

		title.setBackgroundResource(R.drawable.flanger_title);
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
		// p.index must be 0 to 2, or the parameters access throws.
		int i = p.index;

		ParamSpec ps = parameters[i];
		// The position is stored even before setupLayout runs, and bindKnobs later reads it as the
		// starting rotor value.
		ps.position = (int)interpolate(p.value, ps.minValue, ps.maxValue, 0, 100);

		// Reporting a value back through listener depends on what Knob does with the rotor
		// change.
		if(knobs[i] != null)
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
