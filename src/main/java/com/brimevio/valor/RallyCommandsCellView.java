/*
 * Builds a row for one troop type: an icon with the available count above it, a slider, and a
 * numeric entry field. init creates the views with a slider max of 0. setAvailable then sets the
 * slider max and the shown count, and setIcon picks the icon by troop index. setListeners binds
 * the slider and the field to one index of a RallyPointTroops, so both write that index's pending
 * send amount and keep each other in step.
 */
package com.brimevio.valor;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A cell with one troop type's icon, available count, slider and entry field.
 */
public class RallyCommandsCellView extends LinearLayout
{
	/**
	 * The length filter allows at most five digits, so typed values stay at or below 99999.
	 */
	private static final int RALLY_MAX_DIGITS = 5;

	private EditText mTroopSelect;
	private ValorSlider mSlider;
	private ImageView mIcon;
	private TextView mTroopsHere;

	private Context mCtx;
	
	/**
	 * Indexed by troop index, 0 to 8; setIcon with any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String mIcons[]=
	{
		"small_t_sf",
		"small_t_sw",
		"small_t_a",
		"small_t_sc",
		"small_t_lc",
		"small_t_hc",
		"small_t_r",
		"small_t_c",
		"small_t_n"
	};
	
	public RallyCommandsCellView(Context context) 
	{
		super(context);
		
		mCtx = context;
		
		init();
	}
	
	/**
	 * The AttributeSet is not passed to the superclass, so XML attributes have no effect on this
	 * view.
	 */
	public RallyCommandsCellView(Context context, AttributeSet attrs) 
	{
		super(context);
		
		mCtx = context;
		
		init();
	}
	
	protected void init()
	{
		int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		LinearLayout troopRow = new LinearLayout(mCtx);
		
		LayoutParams troopRowlp = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT
			);
		
		troopRow.setLayoutParams(troopRowlp);
		
		LinearLayout iconAndText = new LinearLayout(mCtx);
		
		iconAndText.setPadding(pad, pad * 2, pad, pad * 2);

		// The fixed 40 px scaled width and the tiny weight leave nearly all spare width to the
		// slider, which has weight 1.
		android.widget.LinearLayout.LayoutParams iconAndTextlp = new LayoutParams(
				(int)(40.0f * CompatibilityTester.compatibilityRatio),
				LayoutParams.WRAP_CONTENT,
				0.01f
			);
		
		iconAndText.setLayoutParams(iconAndTextlp);
		iconAndText.setOrientation(LinearLayout.VERTICAL);
		
		mIcon = new ImageView(mCtx);
		android.widget.LinearLayout.LayoutParams iconlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		iconlp.bottomMargin = pad;
		iconlp.gravity = Gravity.CENTER_HORIZONTAL;
		mIcon.setLayoutParams(iconlp);				
		mIcon.setImageDrawable(ImageManager.getImageDrawable(mCtx, mIcons[0]));
		iconAndText.addView(mIcon);
		
		mTroopsHere = new TextView(mCtx);
		mTroopsHere.setText("0");
		mTroopsHere.setTextColor(0xffffffff);
		mTroopsHere.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTroopsHere.setTypeface(ValorTypeface.getTrebuchet());
		android.widget.LinearLayout.LayoutParams troopsHerelp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
			);
	
		troopsHerelp.gravity = Gravity.CENTER_HORIZONTAL;
		mTroopsHere.setLayoutParams(troopsHerelp);		
		iconAndText.addView(mTroopsHere);
		
		troopRow.addView(iconAndText);
		
		mSlider = new ValorSlider(mCtx);
		// The slider cannot move until setAvailable gives it a maximum.
		mSlider.setMax(0);

		android.widget.LinearLayout.LayoutParams sliderlp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				1.0f
			);
		
		sliderlp.gravity = Gravity.CENTER_VERTICAL;
		sliderlp.rightMargin = pad;
		
		mSlider.setLayoutParams(sliderlp);
		
		troopRow.addView(mSlider);
		
		mTroopSelect = new ValorEditText(mCtx)
		{
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				return false;
			}
		};
		
		mTroopSelect.setBackgroundColor(0xffffffff);
		mTroopSelect.setPadding(0, pad, 0, pad);
		mTroopSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTroopSelect.setGravity(Gravity.CENTER);
		mTroopSelect.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// The five-digit length limit and the number filter apply together.
		mTroopSelect.setFilters(new InputFilter[] { new InputFilter.LengthFilter(RALLY_MAX_DIGITS), ValorEditText.getNumberFilter() });
		mTroopSelect.setMaxEms(3);
		mTroopSelect.setMinEms(3);
		mTroopSelect.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mTroopSelect.setId(0);
		ValorEditText.installBehaviorFor(mTroopSelect);
		android.widget.LinearLayout.LayoutParams troopSelectlp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				0.0f
			);
		troopSelectlp.gravity = Gravity.CENTER;
		mTroopSelect.setLayoutParams(troopSelectlp);
		
		troopRow.addView(mTroopSelect);
		
		addView(troopRow);
	}
	
	protected void setListeners(final int troopIndex, final int lastIndex, final RallyPointTroops rallyTroopsData)
	{
		// The limit is read once when the listeners are bound, so later changes to the data do not
		// change the clamp.
		final int troopsHere = rallyTroopsData.getTroopsInThisCity(troopIndex);
		
		mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int userSelectedValue = seekBar.getProgress();				
				rallyTroopsData.setPendingSendAbroad(troopIndex, userSelectedValue);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromTouch) 
			{
				// This also runs for progress set from code, such as selectAll and the editor
				// action below, so the field and the pending amount follow every slider change.
				mTroopSelect.setText(Integer.toString(seekBar.getProgress()));
				rallyTroopsData.setPendingSendAbroad(troopIndex, seekBar.getProgress());
			}
		});
		
		mTroopSelect.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				// Empty or unparsable text becomes 0, and values above troopsHere are clamped; for
				// example, with 120 troops here, typing 500 stores 120 and shows 120 in the field
				// and on the slider.
				int userEnteredValue = 0;
				if (mTroopSelect.getText().length() > 0 )
				{
					try {
						userEnteredValue = Integer.parseInt(mTroopSelect.getText().toString());
					} catch ( NumberFormatException numex) {
						Log.e("RecruitActivity", numex.getMessage());
						numex.printStackTrace();
					}
				}
				
				if (userEnteredValue>troopsHere)
				{
					userEnteredValue = troopsHere;
				}
				
				rallyTroopsData.setPendingSendAbroad(troopIndex, userEnteredValue);
				mTroopSelect.setText(Integer.toString(userEnteredValue));
				
				// setProgress fires onProgressChanged, which writes the same value to the field
				// and the data again; the slider also limits the value to its own maximum.
				mSlider.setProgress(userEnteredValue);
				
				// Only the last troop row hides the keyboard; earlier rows leave it open for the
				// next field.
				if (troopIndex == lastIndex)
				{
					InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
				}
				
				// Returning false lets the default editor handling run, so the NEXT action can
				// move focus to the next field.
				return false;
			}
		});
	}
	
	protected void setIcon(int index)
	{
		mIcon.setImageDrawable(ImageManager.getImageDrawable(mCtx, mIcons[index])); 
	}
	
	protected void setAvailable(int maxTroopQuantity)
	{
		mSlider.setMax(maxTroopQuantity);
		mTroopSelect.setHint("0");
		mTroopsHere.setText(Integer.toString(maxTroopQuantity));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * When listeners are bound, setProgress also records maxProgress as the pending amount through
	 * onProgressChanged.
	 */
	protected void selectAll(int maxProgress)
	{
		mSlider.setProgress(maxProgress);
		mTroopSelect.setText(Integer.toString(maxProgress));	
	}
	
	protected String getEditText()
	{
		return mTroopSelect.getText().toString();
	}
	
	protected EditText getTroopSelect() 
	{
		return mTroopSelect;
	}
}
