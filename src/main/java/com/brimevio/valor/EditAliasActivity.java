/*
 * onCreate makes the Adapter only when PMActivity is not sending the player to the intro, and
 * onResume rebuilds the whole page each time through doLayout. The submit button of the input row
 * reaches onClick, which sends the typed name to api/update_login through that Adapter at
 * immediate priority.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

/**
 * Screen where the player sets his alias (login). A successful change closes it with RESULT_OK
 * (close_on_success), which the quest popup waits for.
 */
public class EditAliasActivity extends PMActivity {

	/**
	 * Also stored in pmAdapter; the login request returns its answer to this same adapter.
	 */
	Adapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the intro is starting instead, no adapter is made and onResume builds no page.
		if (!mStartingIntro) {
			mAdapter = new Adapter(this);
			pmAdapter = mAdapter;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mStartingIntro) {
			doLayout();
		}
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		// 4 px scaled by the device ratio, used as the margin on all sides of the message.
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);

		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

		mTitleBar = new TitleBar(this, Translator.translate("user_alias_title"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		ImageView imageDiv = new ImageView(this);
		imageDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(imageDiv);

		TextView message = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(padding, padding, padding, padding);
		message.setLayoutParams(params);
		message.setText(Translator.translate("user_alias_message"));
		message.setTextColor(Color.BLACK);
		message.setGravity(Gravity.CENTER);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		message.setTypeface(ValorTypeface.getTrebuchet());
		mCellLayout.addView(message);

		// Its button comes back to onClick tagged "change_name", with the text under R.id.editText.
		InputSubmitView aliasInput = new InputSubmitView(this);
		// The current login is shown only as a hint, so the field starts empty; without a login
		// there is no hint.
		String login = delegate.getUser_2().getLogin();
		if (login != null) {
			aliasInput.setHint(login);
		}
		mCellLayout.addView(aliasInput.getView());

		setLayout();
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own taps first; only the change_name tag is acted on here.
		super.onClick(v);
		if (v != null && "change_name".equals(v.getTag())) {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			// The text was put on the tag by InputSubmitView just before onClick was called; an
			// empty field sends an empty string.
			hash.put("new_login", v.getTag(R.id.editText).toString());
			hash.put("close_on_success", 1);
			Connection conn = new Connection(mAdapter, "base_server", "api/update_login", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
	}
}
