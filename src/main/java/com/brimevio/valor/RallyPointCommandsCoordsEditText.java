/*
 * Provides a numeric coordinate input whose layout, styling and input rules are all applied by
 * init from the constructor, and which overrides editor actions to return false.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Extension of ValorEditText which handles specifics for the
 * coordinates inputs in RallyPointCommands.
 */
public class RallyPointCommandsCoordsEditText extends ValorEditText 
{
	public RallyPointCommandsCoordsEditText(Context context) 
	{
		super(context);
		init();
	}
	
	/**
	 * Returns false for every action, so no editor action is reported as handled here.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
	
	private void init()
	{
		// sizing
		int margin =  (int)(4 * CompatibilityTester.compatibilityRatio);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		lp.rightMargin = margin;
		// The vertical margins are twice the right margin; for example, a ratio of 1.5 gives a
		// margin of 6, so 12 px above and below.
		lp.topMargin = margin * 2;
		lp.bottomMargin = margin * 2;
		lp.gravity = Gravity.CENTER_VERTICAL;
		setLayoutParams(lp);
		// styling
		setBackgroundColor(Color.WHITE);
		setPadding(0, margin, 0, margin);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		setGravity(Gravity.CENTER);
		// properties
		setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// setFilters replaces any earlier filters, so the length cap of MAX_COORD_DIGITS and the
		// inherited number filter are the only ones in force.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_COORD_DIGITS), getNumberFilter() });
		setMaxEms(3);
		setMinEms(3);
		setImeOptions(EditorInfo.IME_ACTION_NEXT);
	}
}
