/*
 * The constructor builds a horizontal row with an edit field and a submit button. The button's
 * click listener copies the current text into the button's own tag and then passes the button to
 * the activity's onClick. Callers add getView() to their layout and may set a hint first.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

/**
 * An edit field with a submit button. The button, tagged "change_name", carries the entered text
 * under R.id.editText and is handed to the activity's onClick.
 */
public class InputSubmitView {
	/**
	 * The activity whose onClick receives the submit button.
	 */
	private PMActivity mActivity;
	private LinearLayout mLayout;
	private ValorEditText mEditText;

	public InputSubmitView(PMActivity activity) {
		mActivity = activity;
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);

		mLayout = new LinearLayout(activity);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setGravity(Gravity.CENTER_VERTICAL);
		mLayout.setPadding(padding, padding, padding, padding);
		mLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		mEditText = new ValorEditText(activity);
		mEditText.setSingleLine();
		// Width 0 with weight 1 lets the field take whatever width the button leaves.
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		editParams.setMargins(0, 0, padding, 0);
		mEditText.setLayoutParams(editParams);
		mLayout.addView(mEditText);

		Button submit = new Button(activity);
		submit.setBackgroundDrawable(ImageManager.getButtonDrawable(activity, "medium_brown_btn"));
		submit.setText(Translator.translate("Submit"));
		submit.setTextColor(Color.BLACK);
		submit.setTypeface(ValorTypeface.getTrajan());
		submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		submit.setTag("change_name");
		submit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read at tap time, not when the view is built, so the tag holds what
				// is typed at the moment of the click.
				v.setTag(R.id.editText, mEditText.getText().toString());
				mActivity.onClick(v);
			}
		});
		mLayout.addView(submit);
	}

	public void setHint(String hint) {
		// A hint shows only while the field is empty and is not entered text, so submitting
		// without typing sends an empty string.
		mEditText.setHint(hint);
	}

	public LinearLayout getView() {
		return mLayout;
	}
}
