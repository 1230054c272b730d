/*
 * Confirmation screen for leaving or deleting the current guild, chosen by the adapter's delete
 * flag from the launching intent. The button sends g/destroy or g/leave through GuildLeaveAdapter,
 * which clears local guild data on success. After launching a request the activity sets result
 * LEFT and marks itself finished, and the next onResume closes it with a slide transition.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildLeaveOrDeleteActivity extends PMActivity {

	private GuildLeaveAdapter mAdapter;
	/**
	 * Result code set once a leave or delete request has been launched.
	 */
	protected static final int LEFT = 1;
	/**
	 * Set after a request is launched; onResume checks it to close the screen.
	 */
	private boolean mFinished = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!mStartingIntro) {
			mAdapter = new GuildLeaveAdapter(this, getIntent().getExtras());	
			// The adapter is also stored as pmAdapter, and doLayout runs only after it exists
			// because the layout reads its name and delete flag.
			pmAdapter = mAdapter;
			doLayout();
		}
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		
		if(!mStartingIntro && mFinished ) {
			// Cleared before finish so a later resume does not finish again.
			mFinished = false;
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void doLayout(){
		super.doLayout();
		
		// The title, prompt and button text all switch on the same isDelete flag.
		mTitleBar = new TitleBar(this, Translator.translate(mAdapter.isDelete() ? "Delete Guild" : "Leave Guild"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(titleDiv);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		LinearLayout mainLayout = new LinearLayout(this);
		LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mainLayoutParams.setMargins(pad, pad, pad, pad);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(mainLayoutParams);
		
		
		TextView leave = new TextView(this);
		leave.setTextColor(getResources().getColor(R.color.newScrollColor));
		leave.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		leave.setGravity(Gravity.CENTER);
		leave.setTypeface(ValorTypeface.getTrebuchet());
		
		if (mAdapter.isDelete()) {	
			// The translated template inserts the guild name at %s.
			leave.setText(String.format(Translator.translate("Are you sure you want to delete %s?"), mAdapter.getName()));
		} else {
			leave.setText(String.format(Translator.translate("Are you sure you want to leave %s?"), mAdapter.getName()));
		}
		
		LinearLayout.LayoutParams leaveParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leaveParams.gravity = Gravity.CENTER;
		leaveParams.topMargin = pad*2;
		leaveParams.bottomMargin = pad;
		leave.setLayoutParams(leaveParams);
		mainLayout.addView(leave);
		
		Button leaveGuild = new Button(this);
		leaveGuild.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
		
		if (mAdapter.isDelete()) {
			leaveGuild.setText(Translator.translate("Delete Guild"));
		} else {
			leaveGuild.setText(Translator.translate("Leave Guild"));
		}
		
		leaveGuild.setTypeface(ValorTypeface.getTrajan());
		leaveGuild.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
		leaveGuild.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = pad;
		buttonParams.bottomMargin = pad;
		buttonParams.gravity = Gravity.CENTER;
		leaveGuild.setLayoutParams(buttonParams);
		
		leaveGuild.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				leaveGuild(mAdapter.getId(), mAdapter.isAdmin());
				
			}
		});
		
		mainLayout.addView(leaveGuild);
		
		TextView note = new TextView(this);
		note.setText(Translator.translate("(Note: This action is not reversible)"));
		note.setTextColor(Color.RED);
		note.setTypeface(ValorTypeface.getTrebuchet());
		note.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		note.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		noteParams.gravity = Gravity.CENTER;
		noteParams.topMargin = pad;
		note.setLayoutParams(noteParams);
		mainLayout.addView(note);
		
		mCellLayout = mainLayout;
		setLayout();
	}
	
	private void leaveGuild(String guildId, boolean isAdmin){
		onClick(null);
		Connection connection;
		HashMap<String,Object> hash =  new HashMap<String,Object>();
		hash.put("id", guildId);
		
		// Deleting skips the last-admin check and always sends the request.
		if (mAdapter.isDelete()) {
			connection = new Connection(mAdapter, "base_server","g/destroy", hash);
		}
		else {
			//Ensure that if you are the last admin you can't leave!
			if((delegate.getUser_2().getGuildModel().getNumberOfAdmins() <= 1) && delegate.getUser_2().getGuildModel().isAdmin()){
				Bundle bundle = new Bundle();
				bundle.putString("body", "Last admin can't leave guild");
				showDialog(ValorDialog.ERROR,bundle);
				return;
			}
			connection = new Connection(mAdapter,"base_server","g/leave",hash);
		}
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);

		// These run right after the request is launched, not after the reply, so the caller gets
		// LEFT whatever the server answers.
		setResult(LEFT);
		mFinished = true;
	}
}
