/*
 * An activity that shows the guild announcement in an editable text field and sends edits to the
 * server. onCreate builds a GuildAnnouncementAdapter, which starts from the guild model's
 * announcement and is then fed the delegate's data list, so a guild_info news value can replace
 * it. doLayout fills the field from that adapter and adds the formatting buttons and a submit
 * button. Submitting posts the text with the guild id to "g/edit_news", with mAdapter as the
 * connection's adapter.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildAnnouncementActivity extends PMActivity {

	/** Shared Adapter */
	GuildAnnouncementAdapter mAdapter;
	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter is only created here when mStartingIntro is false, and doLayout reads
		// mAdapter.
		if (!mStartingIntro) {
			// Keeps the soft keyboard closed when the screen opens, even though the page holds a
			// text field.
			this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			mAdapter = new GuildAnnouncementAdapter(this);
			
			// The inherited pmAdapter field points to the same object, so superclass code and this
			// class share one adapter.
			pmAdapter = mAdapter;

			final HashMap<String, Object> datalist = delegate.getDatalist();
			
			// Seeds the adapter from the delegate's data list with connection false.
			mAdapter.updateData(datalist, false);

		}

	}

	@Override
	public void doLayout() {
		super.doLayout();
		
		mTitleBar = new TitleBar(this, "Announcement", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		// Divider 
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		//Set the main_bg
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "main_bg"));
		
		/** The padding value */
		int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		//The EditText where the actual message is composed
		final ValorEditText announcementText;
		announcementText = new ValorEditText(this);
		LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Vertical margins are twice the side margins; with a ratio of 1.3, pad is (int)5.2 = 5,
		// giving 5 on the sides and 10 above and below.
		editLp.setMargins(pad, 2 * pad, pad, 2 * pad);
		announcementText.setLayoutParams(editLp);
		
		final String announcement = mAdapter.getAnnouncement();
		// A null announcement leaves the field empty instead of passing null to setText.
		if (announcement != null)
			announcementText.setText(announcement);
		
		//Add the EditText to the view
		mCellLayout.addView(announcementText);

		//Add a LinearCellView to hold the BBButtons and the submit button
		LinearCellView buttonsRow = new LinearCellView(this);
		buttonsRow.setPadding(0, pad, 0, pad);
		buttonsRow.setBottomDivider(false);
		// Both children sit side by side, and the row draws no divider of its own because one is
		// added below it.
		buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
		
	
		//Add the BBButtons to the LinearCellView
		BBButtons bbButtons = new BBButtons(this, announcementText);
		((LinearLayout.LayoutParams)bbButtons.getLayoutParams()).gravity = Gravity.CENTER;
		((LinearLayout.LayoutParams)bbButtons.getLayoutParams()).weight = 1f;
		// The BBButtons and the submit button both have weight 1, so they split the row's spare
		// width equally.
		buttonsRow.addView(bbButtons);
		
		//Create the button
		Button submit = new Button(this);
		submit.setText(Translator.translate("submit"));
		submit.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mid_brown_btn"));
		submit.setTypeface(ValorTypeface.getTrajan());
		submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		// A faint white shadow (alpha 77 of 255) offset one pixel down.
		submit.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		lp.gravity = Gravity.CENTER;
		lp.leftMargin = pad;
		lp.rightMargin = pad;
		submit.setLayoutParams(lp);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// The text is sent exactly as typed, with no trimming or empty check, and the
					// keyboard is closed afterwards.
					submitAnnouncement(announcementText.getText().toString());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(announcementText.getWindowToken(), 0);
				}
			});
		buttonsRow.addView(submit);
		
		//Add buttonsRow to the cell layout
		mCellLayout.addView(buttonsRow);

		//Add a divider below the buttons
		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "q_gray_div"));
		mCellLayout.addView(titleDiv);
		

		
		/** The layout must be set **/
		setLayout();
		
	}
	
	/**
	 * Builds the request body: the text as "news", the current user's guild id as "id", and
	 * "close_on_success" set to "1".
	 */
	private void submitAnnouncement(final String announcement) {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		
		data.put("news", announcement);
		data.put("id", delegate.getUser_2().getGuildModel().getGuildId());
		data.put("close_on_success", "1");

		// The connection's adapter is mAdapter; GuildAnnouncementAdapter.updateData copies any
		// guild_info news it gets into mAnnouncement and the guild model.
		Connection c = new Connection(mAdapter, "base_server", "g/edit_news", data);
						
		// Queued at immediate priority and launched at once, rather than only enqueued.
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(
				ConnectionManager.IMMEDIATE_PRIORITY, c);

	}

}
