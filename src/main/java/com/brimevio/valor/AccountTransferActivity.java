/*
 * Shows a screen where a player enters the email of a previous account and asks the server to
 * transfer that account. onCreate creates the base Adapter, onResume rebuilds the layout, and
 * onClick sends the typed email to app_center/transfer through ConnectionManager. The reply comes
 * back through that Adapter's updateData. onCreate and onResume skip their work while
 * mStartingIntro is set, so in that case no button or edit text exists to click.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class AccountTransferActivity extends PMActivity {

	/**
	 * Member Variables
	 */
	Adapter mAdapter;

	ValorEditText valorEditText;

	/**
	 * public override, do activity initialization OTHER than what is done
	 * inside super.onCreate
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same instance is also stored in pmAdapter, the field inherited from PMActivity.
		if (!mStartingIntro) {
			mAdapter = new Adapter(this);
			pmAdapter = mAdapter;
		}
	}

	/**
	 * public override, do activity resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mStartingIntro) {
			// Layout runs on every resume and creates a new edit text each time. valorEditText
			// then points to the newest one, which starts empty.
			doLayout();
		}
	}

	@Override
	public void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// Each flag is negated: a screen that shows its bottom bar passes hide_bottom_bar as
		// false, so the settings screen mirrors this screen's bars.
		intent.putExtra("hide_bottom_bar", !addBottomBar);
		intent.putExtra("hide_top_bar", !addTopBar);
		intent.putExtra("hide_chat_bar", !addChatBar);
		intent.putExtra("hide_system_menu", !addSystemMenu);
		this.startActivity(intent);
	}
	
	/**
	 * do the UI layout for this AccountTransferActivity
	 */
	@Override
	protected void doLayout() {
		super.doLayout();
		// Padding is scaled and then truncated: a ratio of 2 gives 8 pixels.
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);

		// add background
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this,
				"full_paper_bg"));

		// add title
		mTitleBar = new TitleBar(this, Translator.translate("Account Transfer"),
				PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		// add divider
		ImageView imageDiv = new ImageView(this);
		imageDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this,
				"base_div"));
		mContentView.addView(imageDiv);

		// add content
		LinearLayout pageContent = new LinearLayout(this);

		LinearLayout.LayoutParams paramsWW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		paramsWW.gravity = Gravity.CENTER_HORIZONTAL;
		paramsWW.setMargins(0, padding, 0, 0);

		pageContent.setOrientation(LinearLayout.VERTICAL);
		pageContent.setLayoutParams(paramsWW);

		LinearLayout.LayoutParams paramsFW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsFW.setMargins(0, padding, 0, padding);
		paramsFW.gravity = Gravity.CENTER;

		TextView curProfile = new TextView(this);
		curProfile.setLayoutParams(paramsFW);
		curProfile.setText(Translator
				.translate("Email of Previous Account:"));
		curProfile.setTextColor(0xff000000);
		curProfile.setGravity(Gravity.CENTER);
		curProfile.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kSubHeader.size());
		curProfile.setTypeface(ValorTypeface.getTrebuchetBold());
		pageContent.addView(curProfile);

		// ****************************
		// Setup email entry section
		// ****************************
		LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		entryParams.setMargins(padding, padding, padding, padding);
		entryParams.gravity = Gravity.CENTER;

		valorEditText = new ValorEditText(this);
		// Single-line mode keeps Enter from inserting a newline into the email.
		valorEditText.setSingleLine();
		valorEditText.setLayoutParams(entryParams);
		pageContent.addView(valorEditText);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER;
		buttonParams.setMargins(0, padding, 0, padding);

		Button changeName = new Button(this);
		changeName.setBackgroundDrawable(ImageManager.getImageDrawable(this,
				"medium_brown_btn"));
		// This activity is the listener, so clicks reach its onClick override.
		changeName.setOnClickListener(this);
		// onClick matches the tag, not the view reference, so the tag must stay equal to the
		// string checked there.
		changeName.setTag("account_transfer");
		changeName.setText(Translator.translate("Transfer"));
		changeName.setTypeface(ValorTypeface.getTrajan());
		changeName.setShadowLayer(.1f, 0, 1.0f, Color.argb(77, 255, 255,
				255));
		changeName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kSubHeader.size());
		changeName.setLayoutParams(buttonParams);

		pageContent.addView(changeName);
		// *******************************

		// ***************************************
		// Setup the transfer description
		// (E.G. - what to do, where to go, contact)
		// ***************************************
		LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		moreParams.setMargins(0, padding, 0, padding);
		moreParams.gravity = Gravity.CENTER;

		TextView moreInfo = new TextView(this);
		moreInfo.setLayoutParams(moreParams);

		// Html.fromHtml turns the anchors into link spans, and the LinkMovementMethod on the next
		// line is what makes them respond to taps.
		moreInfo.setText(Html
				.fromHtml("How to Account Transfer: <a href=\"http://game.example/android-account-transfer\">http://game.example/android-account-transfer</a>"
						+ "<br><br>Have questions? Contact the support team at "
						+ "<a href=\"mailto:support@studio.example?subject=Android Account Transfer\">support@studio.example</a>.<br>"));
		moreInfo.setMovementMethod(LinkMovementMethod.getInstance());
		moreInfo.setTextColor(0xff000000);

		moreInfo.setGravity(Gravity.CENTER);
		moreInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kBodyText.size());
		moreInfo.setTypeface(ValorTypeface.getTrebuchet());

		pageContent.addView(moreInfo);
		// **********************

		// add content to cell layout
		mCellLayout.addView(pageContent);

		// call set layout to finalize layout of the view
		setLayout();
	}

	/**
	 * public override, handle click event.
	 * 
	 * @param v
	 *            , the view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		// super.onClick runs first for every click, so shared controls keep working; this override
		// only adds the transfer action.
		super.onClick(v);
		if (v != null) {
			Object tagObj = v.getTag();
			// Calling equals on the string literal handles a null tag without throwing.
			if ("account_transfer".equals(tagObj)) {

				HashMap<String, Object> hash = new HashMap<String, Object>();
				// The email is sent exactly as typed, with nothing trimmed, so an empty field
				// sends an empty string.
				hash.put("email", valorEditText.getText().toString());

				hash.put("close_on_success", 1);
				// mAdapter receives the response. Per Adapter.updateData, a reply from the
				// connection thread goes to the application and, if this activity is still the
				// current one, to its connectionAction.
				Connection conn = new Connection(mAdapter, "pm_server",
						"app_center/transfer", hash);
				ConnectionManager.getConnectionManager()
						.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
								conn);
			}
		}
	}
}
