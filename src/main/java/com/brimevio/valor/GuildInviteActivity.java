/*
 * Builds the guild invite screen: a name field with a send button, then one row per outgoing
 * invite, each with a withdraw action and a tap to view the player. A GuildInviteAdapter is filled
 * from the delegate's datalist in onCreate. It supplies the sent-invites list and receives the
 * g/invite and g/uninvite replies. Withdrawing takes two steps: a row's listener stashes the
 * player id in mPlayerIdUnderConsideration and shows a confirm dialog, then dialogReceiver sends
 * the request for that stashed id.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildInviteActivity extends PMActivity {

	/**
	 * Supplies the sent-invites list and handles invite and uninvite replies; it stays null when
	 * onCreate skips setup because mStartingIntro is true.
	 */
	private GuildInviteAdapter mAdapter;
	/**
	 * Holds the id of the row whose withdraw dialog was opened; only one id is kept, so opening a
	 * second dialog replaces the first.
	 */
	private String mPlayerIdUnderConsideration;
	/**
	 * Last name captured by Enter or by a send; it is written back into the field whenever the
	 * layout is rebuilt.
	 */
	private String mPlayerName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The false passed to updateData is its connection flag.
		if (!mStartingIntro) {			
			mAdapter = new GuildInviteAdapter(this);
			mAdapter.updateData(super.delegate.getDatalist(), false);
		}
	}
	
	@Override
	protected void doLayout(){
		super.doLayout();
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		mTitleBar = new TitleBar(this, Translator.translate("Send Invite"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		// The invite form and sent list become mCellLayout, which setLayout then places, so
		// setLayout must come after this assignment.
		mCellLayout = getInviteLayout();
		setLayout();
	}
	
	private LinearLayout getInviteLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		LinearLayout.LayoutParams inviteParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mainLayout.setLayoutParams(inviteParams);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearCellView inviteByPlayerNameBox = new LinearCellView(this);
		LinearLayout.LayoutParams inviteByPlayerNameBoxParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		inviteByPlayerNameBox.setLayoutParams(inviteByPlayerNameBoxParams);
		inviteByPlayerNameBox.setPadding(0, pad, 0, pad);
		
		TextView inviteByPlayerNameTV = new TextView(this);
		inviteByPlayerNameTV.setText("Invite by player name:");
		inviteByPlayerNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		inviteByPlayerNameTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		inviteByPlayerNameTV.setTypeface(ValorTypeface.getTrebuchetBold());
		inviteByPlayerNameBox.addView(inviteByPlayerNameTV);
		inviteByPlayerNameTV.setPadding(pad, pad, pad, pad);
		
		mainLayout.addView(inviteByPlayerNameBox);
		
		
		LinearCellView inputBox = new LinearCellView(this);
		LinearLayout.LayoutParams inputBoxParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		inputBox.setLayoutParams(inputBoxParams);
		inputBox.setPadding(0, pad, 0, pad);
		
		// The parent's result is ignored; only an Enter key-down counts as handled, and it stores
		// the text without sending it, while every other key returns false.
		final ValorEditText input = new ValorEditText(this){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				super.onKey(v, keyCode, event);
				boolean handled = false;
				
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						mPlayerName = this.getText().toString();
						handled = true;
					}
				}
				
				return handled;
			};	
		};
		// Restores earlier text so rebuilding the layout keeps what was typed.
		if(mPlayerName != null) {
			input.setText(mPlayerName);
		}
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(pad, pad, pad, pad);
		input.setLayoutParams(inputParams);
		inputBox.addView(input);
		
		mainLayout.addView(inputBox);
		
		LinearCellView sendInviteBox = new LinearCellView(this);
		sendInviteBox.setBottomDivider(false);
		LinearLayout.LayoutParams sendInviteBoxParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		sendInviteBox.setLayoutParams(sendInviteBoxParams);
		sendInviteBox.setPadding(0, pad, 0, pad);
		
		final Button sendInvite = new Button(this);
		sendInvite.setText(Translator.translate("Send Invite"));
		sendInvite.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		sendInvite.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
		sendInvite.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		sendInvite.setTypeface(ValorTypeface.getTrajan());
		LinearLayout.LayoutParams sendInviteParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sendInviteParams.setMargins(0, pad, 0, pad);
		sendInvite.setLayoutParams(sendInviteParams);
		// The field is read at click time, so its current text is sent rather than the value
		// stored by Enter.
		sendInvite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				invitePlayer(input.getText().toString());
			}
		});
		
		sendInviteBox.setBottomDivider(false);
		sendInviteBox.addView(sendInvite);
		mainLayout.addView(sendInviteBox);
		
		LinearLayout invitesSent = getInvitesSentLayout();
		mainLayout.addView(invitesSent);
		
		return mainLayout;
	}
	
	/**
	 * onClick(null) runs first, then the name is stored and, if non-null, sent to g/invite
	 * together with the guild id from the user's guild model.
	 */
	private void invitePlayer(String name) {
		onClick(null);
		mPlayerName = name;
		// Text read from the field is never null, so an empty field still produces a request; only
		// a direct null argument skips it.
		if (mPlayerName != null) {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put("login", mPlayerName);
			hash.put("id", super.delegate.getUser_2().getGuildModel().getGuildId());
			
			Connection connection = new Connection(mAdapter, "base_server", "g/invite", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		}
	}
	
	private LinearLayout getInvitesSentLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// When the adapter has no invite data this returns an empty layout, so only the form
		// shows.
		if (mAdapter.getInvites() != null) {
			for (final GuildInvite invite : mAdapter.getInvites()) {
				// Each row gets its own withdraw listener built around that invite's player id,
				// while a tap on the row body opens the player's details.
				ForumCellView cell = new ForumCellView(this, invite.getPlayerName(), -1, true, "Withdraw", false, false, getWithdrawInviteListener(invite.getPlayerId()));
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlayerDetails(invite.getPlayerId());
					}
				});
				mainLayout.addView(cell);
			}
		}
		
		return mainLayout;
	}
	
	private OnClickListener getWithdrawInviteListener(String playerId){
		return new WithdrawInviteClickListener(playerId);
	}

	
	/**
	 * Each instance carries one player id, so every row's withdraw button targets its own invite.
	 */
	private class WithdrawInviteClickListener implements OnClickListener{
		private String mPlayerId;
		
		public WithdrawInviteClickListener(String playerId){
			mPlayerId = playerId;
		}
		
		@Override
		public void onClick(View v) {
			doDialogWithdrawInviteSure(mPlayerId);
		}
	}
	
	/**
	 * Requests maps/user for the player, with the PlayerDetailsActivity class passed under
	 * new_intent; this activity, not the adapter, receives the reply.
	 */
	private void openPlayerDetails(String playerId) {
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("new_intent", PlayerDetailsActivity.class);
		body.put("target_uid", playerId);
		
		Connection connection = new Connection(this, "base_server", "maps/user", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * dialogReceiver matches on this title, so "Withdraw Invite" must stay the same in both
	 * places.
	 */
	private void doDialogWithdrawInviteSure(String playerId){
		mPlayerIdUnderConsideration = playerId;
		Bundle bundle = new Bundle();
		bundle.putString("title", "Withdraw Invite");
		bundle.putString("image", "sad");
		bundle.putString("body", "Are you sure?");
		bundle.putString("button", "Yes");
		showDialog(ValorDialog.CUSTOM, bundle);
	}
	
	@Override 
	public void dialogReceiver(Bundle bundle){
		super.dialogReceiver(bundle);
		// Sends g/uninvite for the stashed id only when the withdraw dialog was confirmed (not
		// after an error dialog). The reply goes to mAdapter so the invite list refreshes.
		if(!(mDialogCancelled) && "Withdraw Invite".equals(bundle.getString("title"))){
			HashMap<String,Object> body = new HashMap<String,Object>();
			body.put("user_id", mPlayerIdUnderConsideration);
			skipNextMusicResume = true;
			Connection connection = new Connection(mAdapter, "base_server", "g/uninvite",body);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		}
	}

}
