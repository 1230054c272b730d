/*
 * Lists a fixed set of building keys as tappable rows, showing each one translated. A tap returns
 * the chosen key, not its translated label, to the caller as the "ballista_target" result extra
 * with RESULT_OK, then closes the activity.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

public class BallistaTargetActivity extends PMActivity {
	
	/**
	 * Each key is used both as the translation key for its label and as the value returned to the
	 * caller. Array order is display order.
	 */
	private static String buildings[] = { "b_r", "b_hq", "b_m", "b_c", "b_f", "b_a", "b_s", "b_i",
		"b_wa", "b_b", "b_st", "b_wh", "b_wo", "b_w" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!mStartingIntro) {
			pmAdapter = new Adapter(this);
			doLayout();
		}
	}

	protected void doLayout() {
		super.doLayout();
		
		mTitleBar = new TitleBar(this, Translator.translate("Select Target"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(titleDiv);
		
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this,"inside_bg"));
		
		for (String s : buildings) {
			TextCell tc = new TextCell(this);
			tc.setLeftText(Translator.translate(s));
			tc.setOnClickListener(this);
			// The plain tag marks the row type for onClick. The key is stored separately under
			// R.id.assignmentID, and that keyed tag leaves the plain tag intact.
			tc.setTag("ballista_target");
			tc.setTextColor(Color.WHITE);
			tc.setTag(R.id.assignmentID, s);
			tc.setLeftTextPadding(5, 10, 5, 10);
			mCellLayout.addView(tc);
		}
		
		setLayout();
	}
	
	public void onClick(View v) {
		super.onClick(v);
		
		if (v != null) {
			Object tag = v.getTag();

			if ("ballista_target".equals(tag)) {
				Intent intent = new Intent();
				// The returned value is the raw building key read from the keyed tag.
				intent.putExtra("ballista_target", v.getTag(R.id.assignmentID).toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
