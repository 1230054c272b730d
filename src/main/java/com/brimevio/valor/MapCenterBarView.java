/*
 * Builds a title bar whose centre is a row of two numeric entry fields and a magnifying-glass
 * button, used to move the map to typed coordinates. Pressing the button, or the keyboard's search
 * key while the second field has focus, runs performSearch. performSearch reads both fields and
 * passes the parsed pair to the current MapScreen's updateCenterPoint. setCenterCoords writes
 * values back into the fields so the bar can show where the map is. The context passed in must be
 * the game activity, since it is cast to PMActivity, GLGame and MapGLGame.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.badlogic.androidgames.framework.impl.GLGame;

public class MapCenterBarView extends TitleBar {
	private ValorEditText mXCoord;
	private ValorEditText mYCoord;
	private static final int XCOORD_ID = 100;
	private static final int YCOORD_ID = 101;
	/**
	 * Caps each field at three characters through a LengthFilter, so the largest value that can be
	 * typed is 999.
	 */
	private static int MAX_COORD_DIGITS = 3;

	
	public MapCenterBarView(Context context, boolean isOnTop, long syncTime) {
		super((PMActivity)context,"",syncTime,isOnTop,true);
	}		

	@Override
	protected void init(boolean isOnTop) {
		// Padding scaled by the device compatibility ratio.
		int padding = (int) (4.0f * CompatibilityTester.compatibilityRatio);
		
		if(isOnTop) {
			this.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "bg_navbar"));
		}
		
		LinearLayout coordsLayout = new LinearLayout(getContext());
		// The row becomes the inherited centre view before super.init(false) is called at the end
		// of this method.
		mCenterView = coordsLayout;
		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER;
		coordsLayout.setLayoutParams(lp);
		
		// The X field's editor action is swallowed by returning false, so only the Y field starts
		// a search. Focus moves from X to Y through the ids set at the end.
		mXCoord = new ValorEditText(getContext()) {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { return false; }};
		mXCoord.setBackgroundColor(Color.WHITE);
		mXCoord.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mXCoord.setGravity(Gravity.CENTER);
		mXCoord.setPadding(padding,0,padding,0);
		mXCoord.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		mXCoord.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_COORD_DIGITS), ValorEditText.getNumberFilter()});
		mXCoord.setMaxEms(3);
		mXCoord.setMinEms(3);
		// This one LayoutParams object, with its top, bottom and right margins, is later given to
		// the Y field as well.
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		((LinearLayout.LayoutParams) lp).topMargin = padding;
		((LinearLayout.LayoutParams) lp).bottomMargin = padding;
		((LinearLayout.LayoutParams) lp).rightMargin = padding;
		mXCoord.setLayoutParams(lp);
		mXCoord.setId(XCOORD_ID);
		coordsLayout.addView(mXCoord);
		
		mYCoord = new ValorEditText(getContext()) {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The shared handling runs first and its result is returned. On the search action
				// the keyboard is hidden before the search runs, so it does not stay over the map.
				boolean ret = onEditorActionImpl(getContext(), v, actionId, event);
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mYCoord.getWindowToken(), 0);
					MapCenterBarView.this.performSearch();
				}
				return ret;
			}};
		mYCoord.setBackgroundColor(Color.WHITE);
		mYCoord.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mYCoord.setGravity(Gravity.CENTER);
		mYCoord.setPadding(padding,0,padding,0);
		mYCoord.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		mYCoord.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_COORD_DIGITS), ValorEditText.getNumberFilter()});
		mYCoord.setMaxEms(3);
		mYCoord.setMinEms(3);
		mYCoord.setLayoutParams(lp);
		mYCoord.setId(YCOORD_ID);
		// Makes the keyboard's action key a search key, which the onEditorAction override above
		// reacts to.
		mYCoord.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		coordsLayout.addView(mYCoord);
		
		Button search = new Button(getContext());
		search.setPadding(0,0,0,0);
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_VERTICAL;
		search.setLayoutParams(lp);
		search.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "map_magnifying_btn"));
		// The activity's current screen must be a MapScreen, or this cast throws
		// ClassCastException.
		MapScreen screen = (MapScreen) ((GLGame) getContext()).getScreen();
		search.setOnClickListener(new OnMapSearchClickListener(screen));
		coordsLayout.addView(search);
		
		// Both down and right navigation from the X field lead to the Y field by its fixed id.
		mXCoord.setNextFocusDownId(YCOORD_ID);
		mXCoord.setNextFocusRightId(YCOORD_ID);
			
		super.init(false);
	}
	
	private class OnMapSearchClickListener implements Button.OnClickListener {
		public OnMapSearchClickListener(MapScreen screen) {}

		public void onClick(View v) {
			performSearch();
		}
		
	}
	
	protected void setCenterCoords(int x, int y) {
		mXCoord.setText(Integer.toString(x));
		mYCoord.setText(Integer.toString(y));
	}
	
	protected void performSearch() {
		MapScreen screen = (MapScreen) ((MapGLGame) getContext()).getScreen();
		String x_coord = mXCoord.getText().toString();
		String y_coord = mYCoord.getText().toString();
		// If either field is empty nothing happens. Otherwise both are parsed, e.g. "12" and "340"
		// give updateCenterPoint(12, 340).
		if(x_coord.equals("") || y_coord.equals("")) {
		} else {
			int x = Integer.parseInt(mXCoord.getText().toString());
			int y = Integer.parseInt(mYCoord.getText().toString());
			screen.updateCenterPoint(x, y);
		}
	}
	
}
