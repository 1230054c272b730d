/*
 * Runs the guild screen. When the user belongs to a guild (id above zero, no pending invites), it
 * shows a hub of cells that open the profile, members, invites, forum, chat, diplomacy, leave and
 * delete flows. Otherwise it shows a two-button menu that switches between pending invitations and
 * a form for establishing a guild. Server requests go through ConnectionManager with mAdapter as
 * the handler. refreshAction re-fetches g/show_logic, and requestAction calls it again when a
 * response reports an error or a different guild id. It also observes guild chat events: it
 * registers in onCreate only while chat has no presence, and unregisters on stop or once a guild
 * is joined.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every GuildChatMessageObserver callback here hands the event to the superclass. OnGuildJoined
 * also refreshes and unregisters, and onConnect and onDisconnect add their own UI work.
 */
public class GuildActivity extends PMActivity implements GuildChatMessageObserver {
	/**
	 * Receives the responses of the guild requests made here. It also caches the name, tag and
	 * description typed into the establish form, so a rebuilt form shows them again. redraw
	 * replaces it, which drops those cached values.
	 */
	private GuildAdapter 	mAdapter;
	/**
	 * Request code used by both the leave and the delete flows. onActivityResult acts only when
	 * this code comes back with result 1.
	 */
	private static final int LEAVE_GUILD = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the intro is starting, no adapter is made and no observer is added. onResume
		// checks the same flag, because mAdapter is still unassigned then.
		if (mStartingIntro == false) {
			mAdapter = new GuildAdapter(this);
			// The inherited pmAdapter points at the same instance, so the superclass and this
			// class work through one adapter.
			pmAdapter = mAdapter;
			// Listen for guild chat events while there is no chat presence yet.
			if (delegate.getGuildChat() != null && delegate.getGuildChat().mPresence == null) {
				delegate.getGuildChat().addGuildChatMessageObserver(this);
			}
		}
	}
	
	@Override
	public void requestAction(HashMap<String,Object> data) {
        super.requestAction(data);
		HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
		if (body != null)
		{
			boolean error = false;
			if (data.get("error") != null || data.get("Error") != null) {
				error = true;
			}
			boolean guildIDDifferent = false;
			
			// Without "char_gid" the id check never runs and guildIDDifferent stays false. The
			// comparison uses toString, so a numeric 12 matches the stored string "12", while 15
			// against "12" counts as different and triggers a refresh.
			if (data.containsKey("char_gid")) {
				Object char_gid = data.get("char_gid");
				String delegateGuildID = delegate.getUser_2().getGuildModel().getGuildId();
				if ( char_gid.toString().equals(delegateGuildID) ) {
					guildIDDifferent = false;
				} else{
					guildIDDifferent = true;
				}
			}
			
			if( error !=  false|| guildIDDifferent != false)
			{
				HashMap<String, Object> obj = new HashMap<String, Object>();
				// The empty map gets "spin" and, when known, "id" added inside refreshAction
				// before it is sent.
				refreshAction(obj);
				return;
			}
		}
    }
	
	@Override
	protected void onStop() {
		// Removal happens even if onCreate never registered this observer, because registration
		// there depends on whether chat had a presence.
		if (delegate.getGuildChat() != null) {
			delegate.getGuildChat().removeGuildChatMessageObserver(this);
		}
		super.onStop();
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> body) {
        // The caller's map is changed in place. A null body is replaced with a new map, so the
        // callbacks below can pass null.
        if (body == null) {
            body = new HashMap<String, Object>();
		}
		// "spin" is added before the superclass call, so the superclass sees it. "id" is added
		// only afterwards.
		body.put("spin", "1");
        super.refreshAction(body);
        String id = delegate.getUser_2().getGuildModel().getGuildId();
        // With no guild id the request goes out without an "id" key. It runs at background
        // priority and is handled by mAdapter.
        if(id !=  null) {
            body.put("id", id);
        }
		Connection connection = new Connection(mAdapter, "base_server", "g/show_logic", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}
	
	@Override
	protected void doLayout() {
        super.doLayout();
		// Falls back to the translated "Guild" when the name is null or empty.
		String title = delegate.getUser_2().getGuildModel().getGuildName();
		if (title == null || title.length() == 0) {
			title = Translator.translate("Guild");
		}
		mTitleBar = new TitleBar(this, title, PMTime.timeDelta, canGoBack, true);
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
	
		GuildModel guild = delegate.getUser_2().getGuildModel();
		// The guild id is parsed as an int. For example, id "7" with no invites shows the hub,
		// while id "0" or any pending invite shows the two-button menu instead.
		if( guild != null && Integer.parseInt(guild.getGuildId()) > 0 &&  guild.hasInvites() == false)
		{ 
			ImageView titleDiv = new ImageView(this);
			titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			mContentView.addView(titleDiv);
			
			// The divider goes between the title bar and the hub. mCellLayout holds whatever
			// setLayout installs at the end of this method.
			mCellLayout = getGuildLayout();// Initially get guild information view.
		}
		else// No guild or pending invites, so allow toggling between invites and establishing a guild.
		{
			// mMenuSelection picks the content: 0 shows invitations and 1 shows the establish
			// form. Any other value leaves mCellLayout as it was before this call.
			MenuButtons buttons = new MenuButtons(this, 2, mMenuSelection);
			buttons.setTextSize(ValorFontSize.kBodyText.mSize);
			
			String[] strings = new String[] { "Guild Invitations", "Establish New Guild" };
			buttons.setTexts(strings);		
			mContentView.addView(buttons);  // Add it to the screen
			
			switch (mMenuSelection) {
			case 0:
				mCellLayout = getGuildInviteLayout();
				break;
			case 1:
				mCellLayout = getEstablishGuildLayout();
				break;
			default:
				break;
			}
		}
		// Installs mCellLayout, whichever branch assigned it.
		setLayout();
	}
	
	/**
	 * Used after a leave or delete returns success. The new adapter discards the cached form text,
	 * and the selection is reset to the invitations button before the layout is rebuilt.
	 */
	private void redraw() {
		mAdapter = new GuildAdapter(this);
		mMenuSelection = 0;
		doLayout();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mStartingIntro == false) { // Skip while the intro is starting
			HashMap<String, Object> dataList = delegate.getDatalist();
			// Pushes the delegate's current datalist into the adapter, then updates the menus from
			// the same data.
			mAdapter.updateData(dataList, false);
			updateMenus(delegate.getDatalist());
		}
	}
	
	/**
	 * Builds one cell per pending invite, each with an Accept button and the guild name. With no
	 * invites, it builds two text cells instead: a centred notice and a longer left-aligned
	 * message.
	 */
	private LinearLayout getGuildInviteLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mainLayout.setLayoutParams(lp);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// List the invites if there are any, otherwise add a no invite message.
		if (delegate.getUser_2().getGuildModel().hasInvites()) { // If there are invites...
			// The loop variable is final, so each Accept listener captures its own invite rather
			// than the last one.
			for ( final GuildInvite invite : delegate.getUser_2().getGuildModel().getInvites()) { // For each invite...
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 3);
				LinearCellView cell = new LinearCellView(GuildActivity.this);
				cell.setLayoutParams(cellParams);
				cell.setPadding(0, pad, 0, pad);

				Button accept = new Button(this);	// Add a button to accept invite.
				accept.setText("Accept");
				accept.setTypeface(ValorTypeface.getTrajan());
				accept.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				accept.setTextColor(Color.BLACK);
				accept.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255,255,255));
				accept.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mini_brown_btn"));
				// The button and the name share the cell's width by weights 3 and 1.
				LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 3);
				acceptParams.setMargins(pad, pad, pad, pad);
				accept.setLayoutParams(acceptParams);
				accept.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						acceptInvite(invite);
					}
				});
				cell.addView(accept);
				
				TextView guildName = new TextView(this);	// Add the guild's name.
				guildName.setText(invite.getGuildName());
				guildName.setTextColor(getResources().getColor(R.color.newScrollColor));
				guildName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				guildName.setTypeface(ValorTypeface.getTrebuchet());
				LinearLayout.LayoutParams guildNameParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1);
				guildNameParams.setMargins(pad, pad, pad, pad);
				guildNameParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
				guildName.setLayoutParams(guildNameParams);
				cell.addView(guildName);
				
				mainLayout.addView(cell);
			}
		
			// A spacer closes the list: two pixels high, with no bottom divider.
			// TableLayout.LayoutParams extends LinearLayout.LayoutParams, so it is valid inside
			// this LinearLayout.
			LinearCellView cell = new LinearCellView(GuildActivity.this);
			cell.setBottomDivider(false);
			cell.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 2));
			mainLayout.addView(cell);
		} else { // Otherwise, notify the user that they have not been invited to a guild.
			LinearCellView cell = new LinearCellView(GuildActivity.this);	// Main message
			LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			cell.setLayoutParams(cellParams);
			cell.setPadding(0, pad, 0, pad);
			TextView text = new TextView(this);
			text.setPadding(pad, pad, pad, pad);
			text.setText(Translator.translate("no_guild_invites"));
			text.setTextColor(getResources().getColor(R.color.newScrollColor));
			text.setTypeface(ValorTypeface.getTrebuchet());
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			text.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(textParams);
			cell.addView(text);
			mainLayout.addView(cell);
			
			cell = new LinearCellView(GuildActivity.this); // Longer description
			cell.setBottomDivider(false);
			cellParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			cell.setLayoutParams(cellParams);
			cell.setPadding(0, pad, 0, pad);
			text = new TextView(this);
			text.setText(Translator.translate("join_guild_message"));
			text.setTextColor(getResources().getColor(R.color.newScrollColor));
			text.setTypeface(ValorTypeface.getTrebuchet());
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			text.setGravity(Gravity.LEFT);
			text.setPadding(pad, pad, pad, pad);
			textParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(textParams);
			cell.addView(text);
			mainLayout.addView(cell);
		}
		
		return mainLayout;
	}
	
	/**
	 * Builds three label and input pairs for name, tag and description, followed by the Establish
	 * button. Each input is preloaded from the adapter's cached value, so text survives a rebuild
	 * of this form. All cells share the single lp instance.
	 */
	private LinearLayout getEstablishGuildLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mainLayout.setLayoutParams(lp);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Guild Name
		LinearCellView cell = new LinearCellView(GuildActivity.this);
		cell.setLayoutParams(lp);
		cell.setPadding(0, pad, 0, pad);
		TextView guildName = new TextView(this);
		guildName.setText("Guild Name (1-20 characters long)");
		guildName.setTextColor(getResources().getColor(R.color.newScrollColor));
		guildName.setTypeface(ValorTypeface.getTrebuchet());
		guildName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		guildName.setPadding(pad, pad, pad, pad);
		cell.addView(guildName);						
		mainLayout.addView(cell);
		
		cell = new LinearCellView(GuildActivity.this);
		cell.setLayoutParams(lp);
		cell.setPadding(pad, pad, pad, pad);
		// Overrides ValorEditText's onKey and runs the inherited handling first. On Enter key-down
		// (code 66, KEYCODE_ENTER), it caches the text and reports the key as handled. Unlike the
		// tag and description fields, it leaves the soft keyboard open.
		final ValorEditText inputName = new ValorEditText(this) {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				super.onKey(v, keyCode, event);
				boolean enterHandled = false;
				
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == 66)) {
					mAdapter.setRequestedName(getText().toString());
					enterHandled = true;
				}
				
				return enterHandled;
			}
		};
		
		inputName.setLines(1);
		// Input beyond 20 characters is rejected, matching the label's upper bound. The lower
		// bound of 1 is not checked here.
		inputName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
		inputName.setText(mAdapter.getRequestedName());
		// The cast selects the copy constructor that keeps margins as well as size. Each input
		// gets its own params object, so setMargins here does not change the shared lp.
		LinearLayout.LayoutParams inputNameParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
		inputNameParams.setMargins(pad, pad, pad, pad);
		inputName.setLayoutParams(inputNameParams);
		cell.addView(inputName);
		mainLayout.addView(cell);
		
		// Guild Tag
		LinearCellView tagLabelCell = new LinearCellView(GuildActivity.this);
		tagLabelCell.setLayoutParams(lp);
		tagLabelCell.setPadding(0, pad, 0, pad);
		TextView guildTag = new TextView(this);
		guildTag.setText("Guild Tag (1-6 characters long)");
		guildTag.setTextColor(getResources().getColor(R.color.newScrollColor));
		guildTag.setTypeface(ValorTypeface.getTrebuchet());
		guildTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		guildTag.setPadding(pad, pad, pad, pad);
		tagLabelCell.addView(guildTag);		
		mainLayout.addView(tagLabelCell);
		
		LinearCellView tagCell = new LinearCellView(GuildActivity.this);
		tagCell.setLayoutParams(lp);
		tagCell.setPadding(0, pad, 0, pad);
		final ValorEditText inputTag = new ValorEditText(this);
		inputTag.setSingleLine();
		// Caps the tag at 6 characters, matching its label.
		inputTag.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
		inputTag.setText(mAdapter.getRequestedTag());
		// On Enter key-down, caches the tag, hides the soft keyboard and consumes the key. All
		// other keys return false and go on to normal handling.
		inputTag.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean enterHandled = false;
				
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == 66)) {
					mAdapter.setRequestedTag(inputTag.getText().toString());
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(inputTag.getWindowToken(),0);
					enterHandled = true;
				}
				
				return enterHandled;
			}		
		});
		LinearLayout.LayoutParams inputTagParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
		inputTagParams.setMargins(pad, pad, pad, pad);
		inputTag.setLayoutParams(inputTagParams);
		tagCell.addView(inputTag);
		mainLayout.addView(tagCell);
		
		// Guild Description
		LinearCellView descLabelCell = new LinearCellView(GuildActivity.this);
		descLabelCell.setLayoutParams(lp);
		descLabelCell.setPadding(0, pad, 0, pad);
		TextView guildDesc = new TextView(this);
		guildDesc.setText("Guild Description (1-200 characters long)");
		guildDesc.setTypeface(ValorTypeface.getTrebuchet());
		guildDesc.setTextColor(getResources().getColor(R.color.newScrollColor));
		guildDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		guildDesc.setPadding(pad, pad, pad, pad);
		descLabelCell.addView(guildDesc);		
		mainLayout.addView(descLabelCell);
		
		LinearCellView descCell = new LinearCellView(GuildActivity.this);
		descCell.setLayoutParams(lp);
		descCell.setPadding(0, pad, 0, pad);
		final ValorEditText inputDescription = new ValorEditText(this);
		inputDescription.setText(mAdapter.getRequestedDescription());
		// Four lines with top gravity, so text starts in the top-left corner of the box.
		inputDescription.setLines(4);
		inputDescription.setGravity(Gravity.TOP);
		// Same Enter handling as the tag: the key-down is consumed after the description is cached
		// and the keyboard is hidden.
		inputDescription.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean enterHandled = false;
				
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == 66)) {
					mAdapter.setRequestedDescription(inputDescription.getText().toString());
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(inputDescription.getWindowToken(),0);
					enterHandled = true;
				}
				
				return enterHandled;
			}		
		});
		LinearLayout.LayoutParams inputDescriptionParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
		inputDescriptionParams.setMargins(pad, pad, pad, pad);
		inputDescription.setLayoutParams(inputDescriptionParams);
		descCell.addView(inputDescription);
		mainLayout.addView(descCell);
		
		// Establish Guild button
		LinearCellView establishCell = new LinearCellView(GuildActivity.this);
		establishCell.setLayoutParams(lp);
		establishCell.setPadding(0, pad, 0, pad);
		establishCell.setBottomDivider(false);
		
		Button establish = new Button(this);
		establish.setText(Translator.translate("Establish New Guild"));
		establish.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		establish.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		establish.setTypeface(ValorTypeface.getTrajan());
		establish.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255,255,255));
		LinearLayout.LayoutParams establishParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
		establishParams.setMargins(pad, pad, pad, pad);
		establish.setLayoutParams(establishParams);
		
		// Calls the inherited onClick with null first, as the other actions here do. It then reads
		// all three fields and caches them in the adapter, so they reappear if the form is
		// redrawn, and sends them without checking them here.
		establish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GuildActivity.this.onClick(null);
				
				String guildName = inputName.getText().toString();
				mAdapter.setRequestedName(guildName);
				String guildTag = inputTag.getText().toString();
				mAdapter.setRequestedTag(guildTag);
				String guildDescription = inputDescription.getText().toString();
				mAdapter.setRequestedDescription(guildDescription);
				
				establishNewGuild(guildName, guildTag, guildDescription);
			}
		});

		establishCell.addView(establish);
		mainLayout.addView(establishCell);
		
		return mainLayout;
	}
	
	/**
	 * Posts g/create at immediate priority, with the values under "name", "tag" and "description".
	 * mAdapter receives the reply.
	 */
	private void establishNewGuild(String guildName, String guildTag, String guildDescription) {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("name", guildName);
		hash.put("tag", guildTag);
		hash.put("description", guildDescription);
		
		Connection connection = new Connection(mAdapter, "base_server", "g/create", hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Clears the invites locally before the server replies. Both the guild model and the "invites"
	 * key of the cached guild_info map are cleared; getGuildLayout reads that key for its forum
	 * badge. Only the accepted guild's id is sent to g/accept_invite.
	 */
	private void acceptInvite(GuildInvite invite) {
		onClick(null);
		
		// Update the data model.
		delegate.getUser_2().getGuildModel().deleteInvites();
		
		// Remove the 'invites' key from the datalist as well.
		HashMap<String, Object> guildinfo = (HashMap<String, Object>) delegate.getDatalist().get("guild_info");
		if (guildinfo != null) {
			guildinfo.remove("invites");
		}
		
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("id", invite.getGuildId());
		Connection connection = new Connection(mAdapter, "base_server", "g/accept_invite", hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Builds the hub from top to bottom. First comes an announcement box and divider, shown only
	 * when there is announcement text or the user is an admin. Then come fixed cells, some of them
	 * conditional, ending with a last cell that has no bottom divider.
	 */
	private LinearLayout getGuildLayout() {
        int color = getResources().getColor(R.color.newScrollColor);
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout announcementBox = new LinearLayout(this);
		announcementBox.setOrientation(LinearLayout.VERTICAL);
		announcementBox.setPadding(0, pad, 0, pad);
		
		boolean announcementContentExists = false;
		
		String announcementText = delegate.getUser_2().getGuildModel().getAnnouncement();
		if (announcementText != null && announcementText.length() > 0) {	// Has announcement
			// The text is first rewritten by getRegexedText and set on the view. linkify then runs
			// on the view, so it must come after setText.
			Linkifier linkifier = new Linkifier(announcementText);
			String newAnnouncementText = linkifier.getRegexedText();
			
			TextView announcement = new TextView(this);
			announcement.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			announcement.setText(newAnnouncementText);
			announcement.setPadding(pad, pad, pad, pad);
			announcement.setTypeface(ValorTypeface.getTrebuchet());
			announcement.setTextColor(color);
			announcementBox.addView(announcement);
			
			linkifier.linkify(announcement);
			
			announcementContentExists = true;
		}

		if (delegate.getUser_2().getGuildModel().isAdmin()) { // User is an admin of the guild, allow them to edit announcement.
			Button announcementButton = new Button(this);
			// The label reads "add" when there is no announcement text and "edit" otherwise.
			if (announcementText == null || announcementText.length() == 0) {
				announcementButton.setText(Translator.translate("add_announcement"));
			} else {
				announcementButton.setText(Translator.translate("edit_announcement"));
			}
			
			LinearLayout.LayoutParams announcementButtonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// The top margin is one and a half pads with integer division: pad 10 gives 15, and
			// pad 5 gives 7.
			announcementButtonParams.topMargin = pad + pad/2;
			announcementButtonParams.bottomMargin = pad;
			announcementButton.setLayoutParams(announcementButtonParams);
			
			announcementButton.setTypeface(ValorTypeface.getTrajan());
			announcementButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			announcementButton.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255,255,255));
			announcementButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			announcementButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openGuildAnnouncementActivity();
				}
			});
			announcementBox.addView(announcementButton);
	
			announcementContentExists = true;
		}
		
		if (announcementContentExists) {
			ll.addView(announcementBox);
			
			ImageView titleDiv = new ImageView(this);
			titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			ll.addView(titleDiv);
		}
		
		// Guild Profile
		TextImageCell imageCell = new TextImageCell(GuildActivity.this, "guild_profile_img", true, true);
		imageCell.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openProfileView();
			}
		});
		imageCell.setTextColor(color);
		imageCell.setText(Translator.translate("Profile"));
		ll.addView(imageCell);
		
		// Guild Members
		TextImageCell membersCell = new TextImageCell(GuildActivity.this, "guild_members_img", true, true);
		membersCell.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openMembersActivity();
			}
		});
		membersCell.setText(Translator.translate("Members"));
		membersCell.setTextColor(color);
		ll.addView(membersCell);
		
		// Invite to Guild
		if (delegate.getUser_2().getGuildModel().getLevel() <= 1)
		{
			membersCell = new TextImageCell(GuildActivity.this, "guild_invite_img", true, true);
			membersCell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openInviteToGuildActivity();
				}
			});
			membersCell.setText(Translator.translate("Invite"));
			membersCell.setTextColor(color);
			ll.addView(membersCell);
		}
		
		
		// Guild Forum
		boolean showNewForumBadge = false;
		// With a "news" key, the badge shows when the last post time is later than the largest
		// touched value. For example, touched {a:100, b:250} with a post at 300 shows the badge,
		// but a post at 200 does not. An empty touched map leaves lastRead at 0.
		HashMap<String, Object> guildInfo = (HashMap<String, Object>) delegate.getDatalist().get("guild_info");
		if (guildInfo != null && guildInfo.containsKey("news")) {
			// The post time is read from the top level of the datalist, not from guild_info.
			long lastPost = PMTime.dateFromServer(delegate.getDatalist().get("guild_last_post_time").toString()).getTime();

			HashMap<String, Long> forumMap = delegate.getUser_2().getGuildModel().getTouchedMap();
			long lastRead = 0;
			for (String id : forumMap.keySet()) {
				long read = forumMap.get(id);
				
				if (read > lastRead) {
					lastRead = read;
				}
			}
			
			if (lastPost > lastRead) {
				showNewForumBadge = true;
			}
		} 
		else if(guildInfo != null &&guildInfo.containsKey("invites"))
		{
			ArrayList<Object> invites = (ArrayList<Object>) guildInfo.get("invites");
			if( invites != null &&  invites.size() > 0)
			{
				showNewForumBadge = true;
			}
			else
			{
				showNewForumBadge = false;
			}
		}
		
		imageCell = new TextImageCell(GuildActivity.this, "guild_forum_img", true, true, showNewForumBadge, "guild_new_img");
		imageCell.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openGuildForumView();
	    	}
		});
		imageCell.setTextColor(color);
		imageCell.setText(Translator.translate("guild_forum"));
		ll.addView(imageCell);
	
		// Guild Chat
		if (GuildChat.isChatEnabled()) {
			TextImageCell chatCell = new TextImageCell(GuildActivity.this, "guild_falcon_img", true, true);
			chatCell.setTag("Guild_Chat_Box");
			chatCell.setTextColor(color);
			chatCell.setText(Translator.translate("guild_chat"));
			ll.addView(chatCell);
			
			chatCell.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openGuildChatView();
		    	}
			});
			// Without chat or a presence, the cell is greyed out. It becomes unclickable, its
			// image drops to alpha 128 of 255, it shows an "unavailable" label and its arrow is
			// hidden. onConnect reverses each of these.
			if (delegate.getGuildChat() == null || delegate.getGuildChat().mPresence == null) {
				chatCell.setClickable(false);
				chatCell.setImageAlpha(128);
				chatCell.setText(Translator.translate("guild_chat_momentarily_unavailable"));
				chatCell.setArrowVisibility(View.INVISIBLE);
			} 
		}
		
		// Guild Diplomacy
	    imageCell = new TextImageCell(GuildActivity.this, "guild_diplomacy_img", true, true);
	    imageCell.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		openGuildDiplomacyView();
	    	}
	    });
		imageCell.setTextColor(color);
		imageCell.setText(Translator.translate("Diplomacy"));
	    ll.addView(imageCell);

	    //Leave Guild
	    imageCell = new TextImageCell(GuildActivity.this, "guild_leave_img", true, true);
	    imageCell.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		openLeaveGuildActivity();
	    	}
	    });
	    imageCell.setText(Translator.translate("Leave this Guild"));
	    imageCell.setTextColor(color);
	    ll.addView(imageCell);

	    // Delete is offered for level 0 and for negative levels other than -1. For example, -2 and
	    // 0 qualify, while -1 and 1 do not.
	    if( delegate.getUser_2().getGuildModel().getLevel() <= 0 && delegate.getUser_2().getGuildModel().getLevel() != -1 )
	    {
	    	//Delete Guild
		    imageCell = new TextImageCell(GuildActivity.this, "guild_delete_img", true, true);
		    imageCell.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		openDeleteGuildActivity();
		    	}
		    });
		    imageCell.setText(Translator.translate("Delete this Guild"));
		    imageCell.setTextColor(color);
		    ll.addView(imageCell);
	    }
	    
	    // The last cell added, delete when shown and otherwise leave, drops its bottom divider so
	    // the list ends cleanly.
	    if (imageCell != null) {
	    	imageCell.setBottomDivider(false);
	    }
		
		return ll;
	}
	
	/**
	 * This and the profile and diplomacy handlers start their activity directly, with an "animate"
	 * extra.
	 */
	private void openGuildAnnouncementActivity() {
		onClick(null);
		Intent intent = new Intent(this, GuildAnnouncementActivity.class);
		intent.putExtra("animate", true);
		startActivity(intent);
	}
	
	private void openProfileView() {
		onClick(null);
		Intent intent = new Intent(this, GuildProfileActivity.class);
		intent.putExtra("animate", true);
		startActivity(intent);
	}
	
	/**
	 * Sends the g/members request instead of starting the screen directly. The body carries the
	 * members activity class under "new_intent" along with the guild id, and mAdapter handles the
	 * reply.
	 */
	private void openMembersActivity() {
		onClick(null);
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("new_intent", GuildMembersActivity.class);
		body.put("id", delegate.getUser_2().getGuildModel().getGuildId());
		Connection connection = new Connection(this.mAdapter, "base_server", "g/members", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Unlike the other handlers, it skips the inherited onClick call and passes hide_chat_bar as
	 * true.
	 */
	private void openGuildChatView() {
		Intent intent = new Intent(this, GuildChatActivity.class);
		intent.putExtra("hide_chat_bar", true);        
        startActivity(intent);
	}
	
	/**
	 * The activity itself, not mAdapter, handles this reply. The guild id goes under "group_id",
	 * along with a fixed "game_id" and the forum activity class.
	 */
	private void openGuildForumView() {
		onClick(null);
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		hash.put("game_id", 5000);
		hash.put("new_intent", GuildForumActivity.class);
		Connection connection = new Connection(this, "base_server", "forums/sub_forums", hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Passes the guild name, id and admin flag to the shared leave-or-delete screen. The result
	 * comes back under LEAVE_GUILD.
	 */
	private void openLeaveGuildActivity() {
		onClick(null);
		
		Bundle extras = new Bundle();
		extras.putString("guild_name", delegate.getUser_2().getGuildModel().getGuildName());
		extras.putString("guild_id", delegate.getUser_2().getGuildModel().getGuildId());
		extras.putBoolean("guild_is_admin", delegate.getUser_2().getGuildModel().isAdmin());
		
		Intent leaveIntent = new Intent(this, GuildLeaveOrDeleteActivity.class);
		leaveIntent.putExtras(extras);
		startActivityForResult(leaveIntent, LEAVE_GUILD);
	}
	
	/**
	 * Uses the same screen and request code as leaving, with "guild_is_deleting" set and no admin
	 * flag.
	 */
	private void openDeleteGuildActivity() {
		onClick(null);
		
		Bundle extras = new Bundle();
		extras.putString("guild_name", delegate.getUser_2().getGuildModel().getGuildName());
		extras.putString("guild_id", delegate.getUser_2().getGuildModel().getGuildId());
		extras.putBoolean("guild_is_deleting", true);
		
		Intent leaveIntent = new Intent(this, GuildLeaveOrDeleteActivity.class);
		leaveIntent.putExtras(extras);
		startActivityForResult(leaveIntent, LEAVE_GUILD);
	}
	
	private void openGuildDiplomacyView() {
		onClick(null);
		Intent diplomacy = new Intent(this, GuildDiplomacyActivity.class);
        diplomacy.putExtra("animate", true);
        startActivity(diplomacy);
	}
	
	/**
	 * Replies go to a new GuildInviteAdapter rather than mAdapter. The guild id is sent under the
	 * "login" key.
	 */
	private void openInviteToGuildActivity(){
		onClick(null);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("new_intent", GuildInviteActivity.class);
		data.put("login", delegate.getUser_2().getGuildModel().getGuildId());
		Connection connection = new Connection(new GuildInviteAdapter(this), "base_server", "g/show_invite_list", data);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of 1 from either the leave or the delete flow rebuilds the screen through
		// redraw. Any other result is ignored.
		if (requestCode == LEAVE_GUILD && resultCode == 1) {
			redraw();
		}
	}

	@Override
	public void OnGuildMemberAdded(GuildChat.Event e) {
		super.OnGuildMemberAdded(e);
	}
	
	@Override
	public void OnGuildMemberRemoved(GuildChat.Event e) {
		super.OnGuildMemberRemoved(e);
	}
	
	@Override
	public void OnGuildJoined(GuildChat.Event e) {
		// runOnUiThread makes the refresh run on the UI thread, whatever thread delivers the
		// event.
		super.OnGuildJoined(e);
		runOnUiThread(new Runnable() {
			public void run() {
				refreshAction(null);        
			}
		});

		// The observer is one-shot. Once a guild is joined it removes itself, pairing with the
		// conditional registration in onCreate.
		if (delegate.getGuildChat() != null) {
			delegate.getGuildChat().removeGuildChatMessageObserver(this);
		}		
	}
	
	@Override
	public void OnGuildMessageReceived(GuildChat.Event e) {
		super.OnGuildMessageReceived(e);
	}
	
	@Override
	public void onDisconnect() {
		super.onDisconnect();
		// On a chat disconnect, the guild data is re-fetched on the UI thread with an empty
		// request map.
		runOnUiThread(new Runnable() {
			public void run() {
                HashMap<String, Object> data = new HashMap<String, Object>() ;
				refreshAction(data);
			}
		});
	}
	
	@Override
	public void onConnect(String socketId) {
		super.onConnect(socketId);
		// Reenable/change the Guild Chat Text Image Cell from a previously disconnected state.
		if (mFrame != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					TextImageCell chatBox = (TextImageCell) mFrame.findViewWithTag("Guild_Chat_Box");
					if (chatBox != null) {
						// Undoes every change made by the unavailable branch in getGuildLayout,
						// and also forces the cell visible.
						chatBox.setClickable(true);
						chatBox.setVisibility(View.VISIBLE);
						chatBox.setArrowVisibility(View.VISIBLE);
						chatBox.setImageAlpha(255);
						chatBox.setText(Translator.translate("guild_chat"));								
					}
				}
			});
		}
	}
}
