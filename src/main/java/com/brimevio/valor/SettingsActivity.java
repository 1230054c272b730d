/*
 * Builds the settings screen on top of PMActivity: an email cell, Account Transfer and Legal
 * links, and checkbox rows for music, sound effects, notifications, an optional graphical city and
 * crash reports. Each toggle reads its current boolean from the "Settings" preferences, flips it,
 * sets the checkbox and writes the value back, so the preferences hold the state. Email validation
 * takes two steps. Tapping "validate" sets mClickedValidate and sends a request through a
 * Connection that is handed mAdapter. SettingsAdapter records whether the returned user is
 * validated, and onResume shows a success dialog once both flags are set.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class SettingsActivity extends PMActivity {

	/**
	 * Tags that onClick matches to route taps on the two link cells.
	 */
	private static final String LEGAL = "LEGAL";
	private static final String TRANSFER = "TRANSFER";
	private SettingsAdapter mAdapter;
	private SharedPreferences mSettings;
	/**
	 * Set when the user asks to check validation. The success dialog in onResume then appears only
	 * after a check started on this screen, not merely because the adapter saw a validated user.
	 */
	private boolean mClickedValidate = false;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Skipped when mStartingIntro is set. onResume checks the same flag, so mAdapter and
		// mSettings are only used after they were created here.
		if (!mStartingIntro) {
			mSettings = this.getSharedPreferences("Settings", 0);
			// Each creation of this screen stores "sound_fx" as true; the Sound Effects checkbox
			// below uses the separate "sound" key.
			mSettings.edit().putBoolean("sound_fx", true).commit();

			mAdapter = new SettingsAdapter(this);
			super.pmAdapter = mAdapter;

			mAdapter.updateData(delegate.getDatalist(),false);	// copy datalist from master and populate the cells from that
		}
	}
	
	@Override
	protected void doLayout () {
		super.doLayout();

		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

		mTitleBar = new TitleBar(this, Translator.translate("Settings"), PMTime.timeDelta, false);
		mContentView.addView(mTitleBar);
		mTitleBar.setFocusableInTouchMode(true);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		setSettingsLayout();
		
		setLayout();
	}
	
	@Override
	public void onResume() {
		super.onResume();
 
		if (!mStartingIntro) {
			// Both flags must be true. Clearing both afterwards means the dialog appears once per
			// validation check, and later resumes show nothing until the user checks again.
			if (mAdapter.mValidated && mClickedValidate) {
				Bundle bundle = new Bundle();
				
				bundle.putString("title","Success");
				bundle.putString("image","happy");
				bundle.putString("body",Translator.translate("email_validated"));
				bundle.putString("button","OK");
				showDialog(ValorDialog.CUSTOM,bundle);
				
				mAdapter.mValidated = false;
				mClickedValidate = false;
			}
		}
	}
	
	private void setSettingsLayout () {

		LinearCellView emailCell = new LinearCellView (this);
		emailCell.setOrientation(LinearLayout.VERTICAL);
		emailCell.setTopDivider(false);
		emailCell.setPadding(0, pad, 0, pad);
		
		InputSubmitView emailValidation = new InputSubmitView(this);
		// A known email becomes the input's hint. With none, the hint asks for one, and the
		// explanation texts and the Check Validation button below are added.
		String email = delegate.getUser_2().getEmail();
		emailValidation.setHint(email!=null?email:Translator.translate("Enter email"));
		emailCell.addView(emailValidation.getView());
		
		if (email == null) {
			TextView tv = new TextView(this);
			tv.setTextColor(Color.BLACK);
			LayoutParams paramerters = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tv.setTypeface(ValorTypeface.getTrebuchet());
			paramerters.setMargins(pad, 0, pad, pad);
			tv.setLayoutParams(paramerters);
			tv.setText(Translator.translate("email_explain"));
			// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is given in raw pixels.
			tv.setTextSize(0, ValorFontSize.kBodyText.size());
			emailCell.addView(tv);
			
			TextView validateText = new TextView(this);
			validateText.setTextColor(Color.BLACK);
			LayoutParams validateTextLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			validateText.setTypeface(ValorTypeface.getTrebuchet());
			validateTextLp.setMargins(pad, 0, pad, pad);
			validateText.setLayoutParams(validateTextLp);
			validateText.setText(Translator.translate("validation"));
			validateText.setTextSize(0, ValorFontSize.kBodyText.size());
			emailCell.addView(validateText);
			
			Button validate = new Button(this);
			validate.setTextColor(Color.BLACK);
			validate.setText("Check Validation");
			validate.setTextSize(0, ValorFontSize.kBodyText.size());
			validate.setTypeface(ValorTypeface.getTrebuchet());
			validate.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "guild_kick_btn"));
			validate.setOnClickListener(this);
			validate.setTag("validate");
			validate.setPadding(0, pad/3, 0, 0);
			LinearLayout.LayoutParams validateLp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			validateLp.gravity = Gravity.CENTER_HORIZONTAL;
			validateLp.setMargins(pad, pad, pad, pad);
			validate.setLayoutParams(validateLp);
			emailCell.addView(validate);
		}
		
		mCellLayout.addView(emailCell);

		
		// Each row reads its initial state with the same default its listener uses, so the
		// checkbox and the stored value agree even before the key has been written.
		boolean musicOn = getSharedPreferences("Settings", 0).getBoolean("music", true);
		SettingsRowLayout music = new SettingsRowLayout(this, musicOn);
		
		int cellHeight;
		// Example: with pad 10 and a checkbox background 32 pixels high, cellHeight is 32 + 20 =
		// 52; with no background it falls back to 10 * 6 = 60.
		if (music.getCheckbox().getBackground() == null)
			cellHeight = pad *6;
		else
			cellHeight = music.getCheckbox().getBackground().getIntrinsicHeight()+pad*2;
		

		TextCell transfer = new TextCell(this,false, null, true, 0);
		transfer.setLeftText(Translator.translate("Account Transfer"));
		transfer.setTag(TRANSFER);
		transfer.setOnClickListener(this);
		transfer.setTextColor(Color.BLACK);
        // Gives the link cells the same height as the checkbox rows.
        transfer.getArrowParams().height = cellHeight; 
		mCellLayout.addView(transfer);
		
		music.setText("Music");
		music.setOnClickListener(new MusicCheckBoxListener());
		
		mCellLayout.addView(music);

		
		boolean soundOn = getSharedPreferences("Settings", 0).getBoolean("sound", true);
		
		SettingsRowLayout soundEffects = new SettingsRowLayout(this, soundOn);
		soundEffects.setText("Sound Effects");
		soundEffects.setOnClickListener(new SoundCheckBoxListener());
		mCellLayout.addView(soundEffects);
		
		
		boolean notifications = getSharedPreferences("Settings", 0).getBoolean("notifications", true);
		SettingsRowLayout notificationSetting = new SettingsRowLayout(this, notifications);
		notificationSetting.setText("Notifications");
		notificationSetting.setOnClickListener(new NotificationCheckBoxListener());
		mCellLayout.addView(notificationSetting);
		
		// The Graphical City row is only added when CompatibilityTester.showGCO is set; otherwise
		// its preference keeps whatever value it already has.
		if ( CompatibilityTester.showGCO )
		{
			boolean gcoOn = getSharedPreferences("Settings", 0).getBoolean("gco_on", true);
			SettingsRowLayout gco = new SettingsRowLayout(this, gcoOn);
			gco.setText("Graphical City");
			gco.setOnClickListener(new GCOCheckBoxListener());
			mCellLayout.addView(gco);
		}

		// Crash reporting is the only toggle that defaults to off.
		boolean sendStackTraces = getSharedPreferences("Settings", 0).getBoolean("acra.enable", false);
		SettingsRowLayout stackTraces = new SettingsRowLayout(this, sendStackTraces);
		stackTraces.setText("Send Crash Reports");
		stackTraces.setOnClickListener(new CrashReportsCheckBoxListener());
		mCellLayout.addView(stackTraces);		
		
		TextCell linkToLegal = new TextCell(this,false, null, true, 0);
		linkToLegal.setLeftText("Legal");
		linkToLegal.setTag(LEGAL);
		linkToLegal.setOnClickListener(this);
		linkToLegal.setTextColor(Color.BLACK);
        linkToLegal.getArrowParams().height = cellHeight; 
		mCellLayout.addView(linkToLegal);
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		// Four of the checkbox listeners call this method with null. super.onClick still runs for
		// those calls, and this guard skips the tag dispatch.
		if (v != null) {

			Object tag = v.getTag();

			if ("change_name".equals(tag)) {
				HashMap<String,Object> body = new HashMap<String,Object>();
				// The email text is read from a tag stored on the tapped view under R.id.editText,
				// then posted to "app_center/profile_edit" on "pm_server".
				body.put("email", v.getTag(R.id.editText).toString());
				Connection connection = new Connection(mAdapter,"pm_server","app_center/profile_edit",body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,connection);
				
			} else if ("validate".equals(tag)) {
				HashMap<String,Object> body = new HashMap<String,Object>();
				mClickedValidate = true;
				// The body is empty. mAdapter is handed to the connection, and
				// SettingsAdapter.updateData sets mValidated from any "user" map that carries
				// "email_validated".
				Connection connection = new Connection(mAdapter,"base_server","api/get_email_validation_data",body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,connection);
			} else if (LEGAL.equals(tag)) {
				Intent intent = new Intent(this,LegalActivity.class);
				
				// The flags are inverted, so any bar this screen does not add is also hidden on
				// the Legal screen.
				intent.putExtra("hide_top_bar", ! addTopBar);
				intent.putExtra("hide_bottom_bar", ! addBottomBar);
				intent.putExtra("hide_chat_bar", ! addChatBar);
				intent.putExtra("hide_system_menu", ! addSystemMenu);
				
				startActivity(intent);
			} else if (TRANSFER.equals(tag)) {
				Intent intent = new Intent(this,AccountTransferActivity.class);
				
				intent.putExtra("hide_top_bar", ! addTopBar);
				intent.putExtra("hide_bottom_bar", ! addBottomBar);
				intent.putExtra("hide_chat_bar", ! addChatBar);
				intent.putExtra("hide_system_menu", ! addSystemMenu);
				
				startActivity(intent);
			}

		}
	}
	
	/**
	 * mMusicOn is overwritten from the preferences on every click, so the field itself holds no
	 * state between taps.
	 */
	private class MusicCheckBoxListener implements View.OnClickListener
	{
		private boolean mMusicOn = false;

		@Override
		public void onClick(View v)
		{
			SettingsActivity.this.onClick(null);
			mMusicOn = SettingsActivity.this.getSharedPreferences("Settings", 0).getBoolean("music", true);

			// Example: if "music" is stored true or missing, the music stops and false is saved.
			// If it is false, R.raw.brave starts looping and true is saved.
			if (mMusicOn )
			{
				mMusicOn = false;
				MusicManager.stop();
			}
			else
			{
				mMusicOn = true;
				MusicManager.init(SettingsActivity.this.getApplicationContext(),R.raw.brave);
				MusicManager.setLooping(true);
				MusicManager.play();
			}
			
			// The cast holds because SettingsRowLayout attaches this listener to its CheckBox, not
			// to the row.
			CheckBox cb = (CheckBox) v;
			// The box is set to the flipped stored value rather than relying on its own toggle, so
			// the box and the preference always end up equal.
			cb.setChecked(mMusicOn);

			SharedPreferences.Editor mEditor = SettingsActivity.this.getSharedPreferences("Settings", 0).edit();
			mEditor.putBoolean("music", mMusicOn);
			mEditor.commit();
		}
	}
	
	private class SoundCheckBoxListener implements View.OnClickListener
	{
		private boolean mSoundOn = false;

		@Override
		public void onClick(View v)
		{
			SettingsActivity.this.onClick(null);
			// The same read, flip and write cycle as music, with no other side effect; the default
			// is true.
			mSoundOn = SettingsActivity.this.getSharedPreferences("Settings", 0).getBoolean("sound", true);
			
			if( mSoundOn )
			{
				mSoundOn = false;
			}
			else
			{
				mSoundOn = true;
			}
			
			CheckBox cb = (CheckBox) v;
			cb.setChecked(mSoundOn);

			SharedPreferences.Editor mEditor = SettingsActivity.this.getSharedPreferences("Settings", 0).edit();
			mEditor.putBoolean("sound", mSoundOn);
			mEditor.commit();
		}
	}
	private class NotificationCheckBoxListener implements View.OnClickListener
	{
		private boolean mNotifications = false;

		@Override
		public void onClick(View v)
		{
			SettingsActivity.this.onClick(null);
			// The same cycle on the "notifications" key, which defaults to true.
			mNotifications = SettingsActivity.this.getSharedPreferences("Settings", 0).getBoolean("notifications", true);
			
			if( mNotifications )
			{
				mNotifications = false;
			}
			else
			{
				mNotifications = true;
			}
			
			CheckBox cb = (CheckBox) v;
			cb.setChecked(mNotifications);

			SharedPreferences.Editor mEditor = SettingsActivity.this.getSharedPreferences("Settings", 0).edit();
			mEditor.putBoolean("notifications", mNotifications);
			mEditor.commit();
		}
	}
	private class GCOCheckBoxListener implements View.OnClickListener
	{
		private boolean mGCOOn = false;

		@Override
		public void onClick(View v)
		{
			SettingsActivity.this.onClick(null);
			// The same cycle on "gco_on", which defaults to true; it is only reachable when the
			// row was added.
			mGCOOn = SettingsActivity.this.getSharedPreferences("Settings", 0).getBoolean("gco_on", true);
			
			if( mGCOOn )
			{
				mGCOOn = false;
			}
			else
			{
				mGCOOn = true;
			}
			
			CheckBox cb = (CheckBox) v;
			cb.setChecked(mGCOOn);

			SharedPreferences.Editor mEditor = SettingsActivity.this.getSharedPreferences("Settings", 0).edit();
			mEditor.putBoolean("gco_on", mGCOOn);
			mEditor.commit();
		}
	}
	
	private class CrashReportsCheckBoxListener implements View.OnClickListener
	{
		private boolean mCrashReportsOn = false;

		@Override
		public void onClick(View v)
		{
			// Unlike the other toggles, this one does not call onClick(null) first; its default of
			// false matches the row's initial state.
			mCrashReportsOn = SettingsActivity.this.getSharedPreferences("Settings", 0).getBoolean("acra.enable", false);
			
			if( mCrashReportsOn )
			{
				mCrashReportsOn = false;
			}
			else
			{
				mCrashReportsOn = true;
			}
			
			CheckBox cb = (CheckBox) v;
			cb.setChecked(mCrashReportsOn);

			SharedPreferences.Editor mEditor = SettingsActivity.this.getSharedPreferences("Settings", 0).edit();
			mEditor.putBoolean("acra.enable", mCrashReportsOn);
			mEditor.commit();
		}
	}
}
