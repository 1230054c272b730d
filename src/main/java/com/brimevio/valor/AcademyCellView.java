/*
 * Builds one list row for the academy: a left column with a name, an image and a value, and a
 * right column with a cost row, a population-and-time row, a number picker and an action button.
 * The picker pairs a slider with a numeric text box and keeps the two in step in both directions.
 * Moving the slider rewrites the text; pressing Enter in the text parses it, clamps it to the
 * slider maximum and moves the slider. Callers must set the maximum with setScholarshipMaxNumber
 * before calling setScholarshipNumber, and they read the chosen amount back through
 * getScholarshipCount.
 */
package com.brimevio.valor;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class AcademyCellView extends LinearCellView {

	private TextView name;
	private TextView value;
	private ResourceLayout resources;
	private ResourceLayout pop_time;
	private ImageView image;
	private ValorSlider slider;
	private ValorEditText scholarShipNumber;
	private LinearLayout numberScroller;

	/**
	 * The button is package-visible and gets no listener or text here, so the owning code attaches
	 * its own.
	 */
	Button button;

	/**
	 * initializer
	 */
	public AcademyCellView(Context context) {
		super(context);

		setBackgroundDrawable(ImageManager.getImageDrawable(context,
				"stone_row_bg"));
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Padding scales with CompatibilityTester.compatibilityRatio: a ratio of 1.1 gives 4.4,
		// which the cast truncates to 4 pixels.
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);

		LinearLayout leftSide = new LinearLayout(context);
		leftSide.setOrientation(LinearLayout.VERTICAL);
		leftSide.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		leftSide.setGravity(Gravity.CENTER);

		name = new TextView(context);
		name.setTextColor(0xffffffff);
		name.setTypeface(ValorTypeface.getTrebuchet());
		name.setPadding(0, pad, 0, pad);
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kSmallText.size());
		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		nameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		name.setLayoutParams(nameParams);
		leftSide.addView(name);

		image = new ImageView(context);
		image.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL));
		leftSide.addView(image);

		value = new TextView(context);
		value.setTextColor(0xffffffff);
		value.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		value.setTypeface(ValorTypeface.getTrebuchet());
		value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kSmallText.size());
		LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		valueParams.setMargins(0, pad, 0, pad);
		value.setLayoutParams(valueParams);
		leftSide.addView(value);

		addView(leftSide);

		/******************************************************************
		 * Right Side of view
		 ******************************************************************/

		LinearLayout rightSide = new LinearLayout(context);
		rightSide.setOrientation(LinearLayout.VERTICAL);
		rightSide.setGravity(Gravity.CENTER);
		rightSide.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, .34f));

		int padding = (int) (4.0f * CompatibilityTester.compatibilityRatio);

		/*
		 * THIS SHOWS THE SCHOLARSHIP COST
		 */
		resources = new ResourceLayout(context, 3);

		// The ResourceLayout above was built with 3 slots, one for each icon name here.
		String addOnArray[] = { "wood_new_img", "clay_new_img", "ore_new_img" };

		resources.setTextsColor(0xffffffff);
		resources.setTextsSize(ValorFontSize.kSmallText.mSize);
		resources.setImages(addOnArray);
		resources.setPadding(padding, padding, 0, padding);
		rightSide.addView(resources);

		/*
		 * THIS SHOWS THE POP TIME, BOTH LEFT AND RIGHT SIDE
		 */
		pop_time = new ResourceLayout(context, new float[] { 2, 1 });
		pop_time.setTextsColor(0xffffffff);
		pop_time.setTextsSize(ValorFontSize.kSmallText.mSize);
		pop_time.setPadding(padding, padding, 0, padding);

		String[] populationAndTimeIcons = { "man_new_img", "time_new_img" };
		pop_time.setImages(populationAndTimeIcons);

		rightSide.addView(pop_time);

		/*
		 * This shows the slider
		 */

		numberScroller = new LinearLayout(context);

		LinearLayout.LayoutParams rightSideLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rightSideLayoutParams.setMargins(padding, 0, padding, 0);
		numberScroller.setLayoutParams(rightSideLayoutParams);

		slider = new ValorSlider(context);
		slider.setId(12);
		// The slider starts with a maximum of 0, so nothing can be picked until
		// setScholarshipMaxNumber supplies a real limit.
		slider.setMax(0);
		slider.setProgress(1);

		LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		sliderParams.setMargins(0, 0, padding, 0);
		sliderParams.gravity = Gravity.CENTER_VERTICAL;
		slider.setLayoutParams(sliderParams);
		numberScroller.addView(slider);

		/*
		 * Here we make the text box for the Scholarship number
		 */
		scholarShipNumber = new ValorEditText(context) {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The base handler runs first. Only an Enter key-down is consumed here; every
				// other key returns false, so default handling continues.
				super.onKey(v, keyCode, event);
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						int userEnteredValue = 0;
						try {
							// Upon typing in a number the values will be
							// updated on the slider
							userEnteredValue = Integer
									.parseInt(scholarShipNumber.getText()
											.toString());
						} catch (java.lang.NumberFormatException numex) {
							Log.e("RecruitActivity", numex.getMessage());
							numex.printStackTrace();
							// Text that does not parse, such as an empty field, falls back to the
							// slider maximum rather than to 0. With a maximum of 5, an empty field
							// becomes 5.
							userEnteredValue = slider.getMax();
						}

						// Set the user entered number to the max available if
						// they entered too high of a value
						if (userEnteredValue > slider.getMax()) {
							// Example: with a maximum of 5, typing 9 becomes 5, while typing 3 is
							// kept as it is.
							userEnteredValue = slider.getMax();
						}

						// The text is rewritten after the slider so that a clamped or fallback
						// value replaces what was typed.
						slider.setProgress(userEnteredValue);
						scholarShipNumber.setText(Integer
								.toString(userEnteredValue));
						handled = true;
						break;
					default:
						break;
					}
				}
				return handled;
			}
		};

		// **********************************
		// Setup Scholarship number edit text
		// **********************************
		ArrayList<InputFilter> filtersList = ValorEditText
				.createNumberInputFilters();
		// One more number filter is added to the ValorEditText number filters. The array below is
		// sized from this list before toArray copies into it.
		filtersList.add(ValorEditText.getNumberFilter());
		InputFilter[] filterArr = new InputFilter[filtersList.size()];

		scholarShipNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		filtersList.toArray(filterArr);
		scholarShipNumber.setFilters(filterArr);

		// setRawInputType asks for a numeric keyboard without changing how the text is shown.
		scholarShipNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		scholarShipNumber.setGravity(Gravity.CENTER);
		scholarShipNumber.setPadding(padding, 0, padding, 0);

		LinearLayout.LayoutParams slidePop = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 2.7f);

		slidePop.gravity = Gravity.CENTER;
		slidePop.setMargins(padding, padding, padding, padding);
		scholarShipNumber.setLayoutParams(slidePop);
		scholarShipNumber.setText("1");
		scholarShipNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kSubHeader.size());

		scholarShipNumber.setBackgroundColor(0xffffffff);

		numberScroller.addView(scholarShipNumber);
		// ****************************************

		// *****************************************
		// Set up the slider for Scholarship number selection
		// *****************************************
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This fires for user drags and also for setProgress calls made in code, so each
				// slider change is mirrored into the text.
				scholarShipNumber
						.setText(Integer.toString(seekBar.getProgress()));
			}
		});
		// *****************************************

		// *****************************************
		// Add slider section to right side of row item
		// *****************************************
		rightSide.addView(numberScroller);
		// *****************************************

		button = new Button(context);
		button.setBackgroundDrawable(ImageManager.getButtonDrawable(context,
				"medium_brown_btn"));
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(bp);

		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kSubHeader.size());
		rightSide.addView(button);

		addView(rightSide);
	}

	public void setScholarshipMaxNumber(int max) {
		// A negative maximum is ignored, and the previous maximum stays.
		if (max >= 0) {
			slider.setMax(max);
		}
	}

	public void setScholarshipNumber(int number) {
		// Values outside 0 to the current maximum are dropped silently. With a maximum of 4, a
		// call with 6 changes neither the slider nor the text, so set the maximum first.
		if (number >= 0) {
			if (number <= slider.getMax()) {
				slider.setProgress(number);
				scholarShipNumber.setText(Integer.toString(number));
			}
		}
	}

	/**
	 * used to set the name. e.g. "Scholar"
	 * 
	 * @param nameStr
	 */
	public void setName(String nameStr) {
		name.setText(nameStr);
	}

	/**
	 * used to set the value
	 * 
	 * @param nameStr
	 */
	public void setValue(String nameStr) {
		value.setText(nameStr);
	}

	/**
	 * used to set the image
	 * 
	 * @param res
	 */
	public void setImage(String res) {
		image.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(),
				res));
	}

	/**
	 * THIS SETS THE SCHOLARSHIP COST
	 * 
	 * @param strings
	 */
	public void setResources(String[] strings) {
		// Null hides the cost row with INVISIBLE, which keeps its space in the column; setPopTime
		// uses GONE instead. A later non-null call only sets the strings and leaves the visibility
		// as it is.
		if (strings == null) {
			resources.setVisibility(View.INVISIBLE);
		} else {
			resources.setStrings(strings);
		}
	}

	/**
	 * THIS CONTROLS THE POP AND TIME OF EACH ITEM IN THE LIST
	 * 
	 * @param strings
	 */
	public void setPopTime(String[] strings) {
		if (strings == null) {
			pop_time.setVisibility(View.GONE);
		} else {
			pop_time.setStrings(strings);
		}
	}

	public void setNumberScrollerVisible(boolean b) {
		// GONE collapses the picker, so the button below moves up into its space.
		numberScroller.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	public int getScholarshipCount() {
		// Parses the field as typed; an empty field counts as 0, which the server refuses.
		if (scholarShipNumber.length() == 0)
			return 0;
		// This reads the text, not the slider, so a number typed without pressing Enter comes back
		// without the clamp applied in onKey.
		return Integer.parseInt(scholarShipNumber.getText().toString());
	}
}
