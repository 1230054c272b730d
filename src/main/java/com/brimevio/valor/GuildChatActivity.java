/*
 * Runs the guild chat screen: it builds its view tree in code, shows incoming chat events and the
 * members present, and sends typed messages to the server. onCreate opens a short window in which
 * doLayout may build the layout, and doLayout replays the stored event history once the views
 * exist. Events come in through dispatchEvent or the observer callbacks, and each one moves to the
 * UI thread before it adds a message, join or leave line and a divider to the scrolling list.
 * Outgoing text is checked against the chat's profanity list with whitespace removed, then posted
 * as a "chat/message" connection, and the input is cleared.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements GuildChatMessageObserver through the four OnGuild... methods, each of which wraps its
 * work in runOnUiThread.
 */
public class GuildChatActivity extends PMActivity implements GuildChatMessageObserver {	
	/**
	 * The view fields below are created in doLayout and stay null until it has run; the event
	 * handlers add views to mMessageEvents and mPresenceBox, so those must exist first.
	 */
	ValorEditText mMessageEdit;
	ScrollView mMessageBox;
	Button mSend;
	LinearLayout mMessageEvents;
	LinearLayout mPresenceBox;
	LinearLayout mSendBox;

	TitleBar mTitleBar;
	
	/**
	 * Tag set on the send button; onClick compares a view's tag with equals, so only a view tagged
	 * with this string triggers a send.
	 */
	static final String GUILD_CHAT_SEND = "GUILD_CHAT_SEND";
	
	/**
	 * Drops null or empty text, blocks profane text with an error dialog, and otherwise queues a
	 * request to the chat server and clears the input box.
	 */
	public void sendMessage(String message) {
		GuildChat chat = delegate.getGuildChat();
	    if ((message == null) || (message.length() < 1)) return;
	    
	    boolean doSend = true;
	    // Removing every whitespace character makes "b a d" match a listed "bad", so spacing out
	    // letters does not get past the check; the text actually sent is still the original
	    // message with its spacing.
	    String tempMessage = message.replaceAll("\\s","");
	    
	    // Having doSend in the loop condition stops the scan at the first listed word that
	    // matches.
	    for (int ii=0; doSend && ii < chat.mProfanities.length; ii++) {
	    	if (tempMessage.contains(chat.mProfanities[ii])) {
	    		doSend = false;
	    	}
	    }
	    // On a match nothing is sent and the input is not cleared, so the user can edit the text
	    // and try again.
	    if (doSend == false) {
	    	String tooProfane = Translator.translate("general_potty_mouth");
	    	Bundle args = new Bundle();
			args.putString("body", tooProfane);
			showDialog(ValorDialog.ERROR, args);
	    	return;
	    }
	    
		// Request fields: the event name "new-message", the chat's channel, the raw text, the
		// sender's user id and their guild's level.
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("chat_event","new-message");
		args.put("channel_name", chat.mGuildChatChannel);
		args.put("chat_message", message);
		args.put("user_id", delegate.getUser_2().getUID());
		args.put("guild_level", delegate.getUser_2().getGuildModel().getLevel());
		
		Connection connection = new Connection(mAdapter, "base_server", "chat/message", args);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);

		// The box is cleared as soon as the request is queued, before any reply arrives.
		mMessageEdit.setText("");

	}
	
	/**
	 * Passes straight to the base class; this screen adds no handling of its own for connection
	 * replies.
	 */
	@Override
	public void connectionAction(HashMap<String, Object> callbackData,
			boolean success) {
		super.connectionAction(callbackData, success);
	}
	
	
	/**
	 * Adds nothing to the base adapter beyond its constructor; it gives this screen an adapter
	 * type of its own, which onCreate installs as pmAdapter.
	 */
	static class Adapter extends com.brimevio.valor.Adapter {
		Adapter(PMActivity activity) {
			super(activity);
		}
	}

    GuildChatActivity.Adapter mAdapter;
    /**
     * doLayout does any work only while this is true; onCreate sets it around a single updateData
     * call, so the view tree is built only within that window.
     */
    boolean mShouldLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// While the intro is starting, nothing else is set up and mAdapter stays null; onDestroy
    	// checks the same flag and skips its cleanup.
    	if (mStartingIntro == true) {
    		return;
    	}    	
    	mAdapter = new GuildChatActivity.Adapter(this);
		pmAdapter = mAdapter;
		super.addChatBar = false;
		
		mShouldLayout = true;
		mAdapter.updateData(delegate.getDatalist(), false);
        mShouldLayout = false;
        
        // finish() only schedules the close; the method keeps going and still calls the base
        // resume below.
        if (GuildChat.isChatEnabled() == false) {
        	finish();
        }

        // Calls the base version directly, because this class overrides onResumeGuildChat with an
        // empty body.
        super.onResumeGuildChat();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mStartingIntro) {
    		return;
    	}
    	
    	// Clears the delegate's background-hibernate flag before the base pause runs; this happens
    	// only when the screen is destroyed.
    	delegate.shouldHibernateBackgroundGuildChat = false;    	
        super.onPauseGuildChat();
    }
    
    /**
     * These empty overrides stop any call made through the base class from acting here; this class
     * runs the base versions only by direct super calls, once in onCreate and once in onDestroy.
     */
    @Override
    protected void onPauseGuildChat() {}
    @Override
    protected void onResumeGuildChat() {}

	
    /**
     * Routes an event by its name string to one of four handlers; an event with any other name is
     * ignored.
     */
    public void dispatchEvent(GuildChat.Event e) {    	
    	if ("new-message".equals(e.mEvent)) {
    		OnGuildMessageReceived(e);
    	}
    	else if ("pusher_internal:member_added".equals(e.mEvent)) {
    		OnGuildMemberAdded(e);
    	}
    	else if ("pusher_internal:member_removed".equals(e.mEvent)) {
    		OnGuildMemberRemoved(e);
    	}
    	else if ("pusher_internal:subscription_succeeded".equals(e.mEvent)) {
    		OnGuildJoined(e);
    	}
    }

    /**
     * Replays every stored event through dispatchEvent. The handlers go through runOnUiThread, so
     * views are still added on the UI thread whatever thread calls this.
     */
    public void refreshEventList() {
    	GuildChat chat = delegate.getGuildChat();
    	if (chat == null) return;
    	// Holding the list's monitor keeps other code that locks the same list from changing it
    	// during the loop.
    	synchronized(chat.mEvents) {
	    	for (GuildChat.Event e : chat.mEvents) {
	    		dispatchEvent(e);
	    	}
    	}
    }
    
    /**
     * Rebuilds the present-members column from scratch: a placeholder line when nobody is listed,
     * otherwise one single-line entry per login.
     */
    public void refreshPresentList() {
    	GuildChat chat = delegate.getGuildChat();
    	if (chat == null) return;
    	
    	// Padding scales with the device ratio and is cut to an int; for example, a ratio of 1.5
    	// gives 6 px, and 1.1 gives 4.4, which becomes 4.
    	int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
    	// Removing the old entries first means repeated calls never show a member twice.
    	mPresenceBox.removeAllViews();

    	synchronized(chat.mPresent) {
    		if(chat.mPresent.size() < 1) {
    			TextView message = new TextView(this);
    			message.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    			message.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
    			message.setText(Translator.translate("guild_chat_no_members"));
    			message.setTextColor(getResources().getColor(R.color.newScrollColor));
    			message.setLines(5);
    			message.setEllipsize(TruncateAt.END);
    			mPresenceBox.addView(message);
    		}
    		else {
		    	// Each entry gets half the padding on its left and right sides; long names are cut
		    	// to one line ending in an ellipsis.
		    	for (String login : chat.mPresent) {
		    		TextView root = new TextView(this);
		    		root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					root.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
					root.setText(login);
					root.setTypeface(ValorTypeface.getTrebuchet());
					root.setTextColor(getResources().getColor(R.color.newScrollColor));
					root.setPadding(padding / 2, padding, padding / 2, padding);
					root.setLines(1);
					root.setEllipsize(TruncateAt.END);
		    		mPresenceBox.addView(root);
		    	}
    		}
    	}
    }
    
    /**
     * Builds the whole screen: an outer frame, then a table with a title row, a content row
     * (scrolling messages beside the members column), and a send row.
     */
    @Override
    protected void doLayout() {
    	int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
    	
    	// The padding above is computed even when this call returns early; the base layout also
    	// runs only inside the onCreate window.
    	if (mShouldLayout == false) {
    		return;
    	}
    	
    	super.doLayout();

    	// root chat view

    	FrameLayout chatView = new FrameLayout(this);

    	// main background
    	Drawable imageBackground = ImageManager.getImageDrawable(GuildChatActivity.this, "chat_bg");
    	chatView.setBackgroundDrawable(imageBackground);
    	chatView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	// A 7-unit border scaled by the device ratio, so 7 px at a ratio of 1.0 and 14 px at 2.0.
    	chatView.setPadding((int) (7 * CompatibilityTester.compatibilityRatio),
    						(int) (7 * CompatibilityTester.compatibilityRatio),
    						(int) (7 * CompatibilityTester.compatibilityRatio),
    						(int) (7 * CompatibilityTester.compatibilityRatio));

    	TableLayout root = new TableLayout(this);    	

    	BitmapDrawable tileable = (BitmapDrawable)ImageManager.getImageDrawable(this, "chat_bg_tile");
    	// The tile image repeats in both directions to fill the table; if it cannot be loaded, the
    	// table falls back to an opaque black background.
    	if (tileable != null) {
    		tileable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    		root.setBackgroundDrawable(tileable);
    	}
    	else {
    		root.setBackgroundColor( 0xFF000000 );
    	}

    	// Column 0 holds the message list, so it takes the spare width and is also the one that
    	// shrinks when space is short, leaving the members column at its natural width.
    	root.setColumnStretchable(0,  true);
    	root.setColumnShrinkable(0,  true);
    	
    	LinearLayout.LayoutParams rootLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
    																	     LayoutParams.MATCH_PARENT);
    	root.setLayoutParams(rootLayout);

    	TableRow titleRow = new TableRow(this);
    	titleRow.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_title_bg") );
    	titleRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
    														  LayoutParams.WRAP_CONTENT,
    														  0.0f));
    	mTitleBar = new TitleBar(this, "Guild Chat", PMTime.timeDelta, true, false);
    	mTitleBar.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	
    	TableRow.LayoutParams paramsTitleBar = (TableRow.LayoutParams) mTitleBar.getLayoutParams();
    	// Spanning two columns lets the title bar run across both the message column and the
    	// members column.
    	paramsTitleBar.span = 2;
    	
    	titleRow.addView(mTitleBar);
    	root.addView(titleRow);
    	
    	TableRow rootContentRow = new TableRow(this);    	
    	// The title row and send row have weight 0 and this row has weight 1, so this row takes
    	// all the remaining height.
    	rootContentRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

    	mMessageBox = new ScrollView(this);
    	mMessageBox.setVerticalScrollBarEnabled(true);    	
    	
    	mMessageBox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
    															LayoutParams.MATCH_PARENT,
    															1.0f));
    	
    	// Every chat entry and divider is appended here; it is the only child of the scroll view.
    	mMessageEvents = new LinearLayout(this);
    	mMessageEvents.setOrientation(LinearLayout.VERTICAL);
    	mMessageEvents.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    	mMessageBox.addView(mMessageEvents);
    	
    	rootContentRow.addView(mMessageBox);
    	
    	LinearLayout presentWrapper = new LinearLayout(this);
    	presentWrapper.setOrientation(LinearLayout.VERTICAL);
    	TableRow.LayoutParams presentWrapperParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    		    	
    	presentWrapper.setLayoutParams(presentWrapperParams);
    	    	
    	TextView presentHdr = new TextView(this);
    	presentHdr.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_presence_bg"));
    	// The header is a fixed 30 units tall, scaled by the device ratio, and its weight of 0
    	// lets mPresenceBox below take the rest of the column.
    	presentHdr.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
    															(int) (30 * CompatibilityTester.compatibilityRatio),
    															0));
    	presentHdr.setText(Translator.translate("guild_chat_present"));
    	presentHdr.setGravity(Gravity.CENTER);
    	presentHdr.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(12 * CompatibilityTester.compatibilityRatio));
    	presentHdr.setTypeface(ValorTypeface.getTrajan());
    	presentHdr.setTextColor(getResources().getColor(R.color.newScrollColor));
    	presentHdr.setShadowLayer(0.1f, 0, -1.0f * CompatibilityTester.compatibilityRatio, Color.argb(77, 0, 0, 0));
    	presentHdr.setLines(1);	
    	presentWrapper.addView(presentHdr);
    	
    	mPresenceBox = new LinearLayout(this);
    	mPresenceBox.setPadding(padding, padding, padding, padding);
    	mPresenceBox.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_members_bg"));
    	mPresenceBox.setOrientation(LinearLayout.VERTICAL);
    	mPresenceBox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
    															LayoutParams.MATCH_PARENT,
    															1.0f));
    	presentWrapper.addView(mPresenceBox);
    	rootContentRow.addView(presentWrapper);
    	
    	root.addView(rootContentRow);

    	mSendBox = new TableRow(this);
    	mSendBox.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
    														LayoutParams.WRAP_CONTENT,
    														0.0f));
    	mSendBox.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg_input") );
    	mSendBox.setPadding(0, (int)(3.0f * CompatibilityTester.compatibilityRatio),0,0);
    	
    	FrameLayout editPos = new FrameLayout(this);
    	editPos.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
    	
    	// Subclassed inline so that the keyboard's Send action and key presses can send the text
    	// directly; the base handling runs first, and its return value is ignored.
    	mMessageEdit = new ValorEditText(this) {
    		@Override
    		public boolean onEditorAction(TextView textView, int imeAction, KeyEvent keyEvent) {
    			super.onEditorAction(textView, imeAction, keyEvent);
    			boolean consumed = false;
    			// Only a KeyEvent with ACTION_DOWN sends, so one key press sends once. A call with
    			// a null KeyEvent sends only for the keyboard Send action.
    			if ((keyEvent == null && imeAction == EditorInfo.IME_ACTION_SEND)
    					|| (keyEvent != null && keyEvent.getAction() == android.view.KeyEvent.ACTION_DOWN)) {
    				sendMessage(textView.getText().toString());
    				consumed = true;
    			}
    			return consumed;
    		}
    	};
    	FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
    	layout.leftMargin = padding;
    	layout.rightMargin = padding;
    	layout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    	mMessageEdit.setLayoutParams(layout);
    	// Single-line input together with IME_ACTION_SEND makes the keyboard offer a Send action
    	// in place of a newline.
    	mMessageEdit.setSingleLine();
    	mMessageEdit.setBackgroundResource(R.drawable.chat_bg_textbox);
    	mMessageEdit.setPadding(padding, padding, padding, padding);
    	mMessageEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
    	mMessageEdit.setHorizontallyScrolling(true);
    	mMessageEdit.setHint("Enter Message Here");
    	mMessageEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    	
    	editPos.addView(mMessageEdit);
    	mSendBox.addView(editPos);
    	    	
    	mSend = new Button(this);
    	mSend.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    	mSend.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_button_send"));

		StateListDrawable sendStates = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches, and the empty set matches
		// every state, so the disabled image has to be added first or it would never show.
		sendStates.addState(new int[] { - android.R.attr.state_enabled },
							ImageManager.getImageDrawable(this, "chat_button_send_d"));
		sendStates.addState(new int[] {},
							ImageManager.getImageDrawable(this, "chat_button_send"));
		
		mSend.setBackgroundDrawable(sendStates);    	
		// The activity is the click listener; onClick tells this button apart by the tag set a few
		// lines below.
		mSend.setOnClickListener(this);			
    	mSend.setText(Translator.translate("guild_chat_send"));
    	mSend.setTypeface(ValorTypeface.getTrajan());
    	mSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    	mSend.setTag(GUILD_CHAT_SEND);
    	mSend.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 255, 255, 255));
    	mSend.setGravity(Gravity.CENTER);
    	mSend.setPadding(0, padding / 2, 0, 0);
    	mSendBox.addView(mSend);
    	root.addView(mSendBox);
    	
    	chatView.addView(root);
    	mContentView.addView(chatView);
    	
    	// These refreshes run only after mPresenceBox and mMessageEvents have been created, which
    	// lets history replay add its views into them.
    	refreshPresentList();
    	refreshEventList();
    	applyOpToViewHierarchy(new CustomizeText());
    	setLayout();
    }

	/**
	 * A send-button click sends the current text; super.onClick runs for every click, the send
	 * button included.
	 */
	@Override
	public void onClick(View v) {
		if (v != null && GUILD_CHAT_SEND.equals(v.getTag())) {
			final String message = mMessageEdit.getText().toString();
			sendMessage(message);
		}
		super.onClick(v);
	}

	/**
	 * Tags used to label the parts of a message entry, so handleOnGuildMessageReceived can find
	 * each part again with findViewWithTag.
	 */
	final static String GUILD_CHAT_MESSAGE = "guild_chat_message";
	final static String GUILD_CHAT_NAME = "guild_chat_name";
	final static String GUILD_CHAT_RANK = "guild_chat_rank";
	final static String GUILD_CHAT_TIMESTAMP = "guild_chat_timestamp";	
	
	/**
	 * Builds one empty message entry: a top row with the name, a hidden rank icon and the
	 * timestamp, and a bottom row with the message text. The caller fills each part by its tag.
	 */
	View createMessageView() {
		int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		LinearLayout ret = new LinearLayout(this);
		ret.setPadding(padding, padding, padding, padding);
		ret.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_hilite"));
		ret.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ret.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout topRow = new LinearLayout(this);
		topRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView contribName = new TextView(this);
		contribName.setTag(GUILD_CHAT_NAME);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		params.topMargin = padding;
		params.bottomMargin = padding;
		contribName.setLayoutParams(params);
		contribName.setTypeface(ValorTypeface.getTrebuchet());
		contribName.setTextColor(Color.WHITE);
		contribName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		contribName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		contribName.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 0, 0, 0));
		topRow.addView(contribName);

		ImageView contribRank = new ImageView(this);
		contribRank.setTag(GUILD_CHAT_RANK);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
											   LayoutParams.WRAP_CONTENT,
											   0);
		params.gravity = Gravity.CENTER;
		contribRank.setLayoutParams(params);
		contribRank.setScaleType(ScaleType.CENTER);
		// Stays invisible unless the sender's rank maps to an icon image.
		contribRank.setVisibility(View.INVISIBLE);
		topRow.addView(contribRank);
				
		TextView timestamp = new TextView(this);
		timestamp.setTag(GUILD_CHAT_TIMESTAMP);
		// Weight 1 lets the timestamp take the row's leftover width, and right gravity pushes its
		// text to the far edge.
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
											   LayoutParams.WRAP_CONTENT,
											   1);
		params.topMargin = padding;
		params.bottomMargin = padding;
		timestamp.setLayoutParams(params);
		timestamp.setTypeface(ValorTypeface.getTrebuchet());
		timestamp.setTextColor(getResources().getColor(R.color.newScrollColor));
		timestamp.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		timestamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		timestamp.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 0, 0, 0));
		topRow.addView(timestamp);
		
		ret.addView(topRow);
		
		FrameLayout bottomRow = new FrameLayout(this);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
											   LayoutParams.WRAP_CONTENT,
											   1);
		bottomRow.setPadding(0, padding, 0, padding);
		bottomRow.setLayoutParams(params);
		
		TextView message = new TextView(this);
		message.setTag(GUILD_CHAT_MESSAGE);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
																  LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		p.topMargin = padding;
		p.bottomMargin = padding;
		message.setLayoutParams(p);
		message.setTypeface(ValorTypeface.getTrebuchet());
		message.setTextColor(getResources().getColor(R.color.newScrollColor));
		message.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		bottomRow.addView(message);
		
		ret.addView(bottomRow);
		
		return ret;
	}
	
	/**
	 * Full-width separator image, stretched to fit with FIT_XY; a new one is appended after every
	 * chat entry.
	 */
	View createDivider() {
		ImageView divider = new ImageView(this);
		divider.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
										  					   LayoutParams.WRAP_CONTENT ) );

		Drawable dividerImage = ImageManager.getImageDrawable(this, "chat_divider");
		divider.setImageDrawable(dividerImage);
		divider.setScaleType(ScaleType.FIT_XY);	
		return divider;
	}
	
	/**
	 * Adds a join line and a divider, then rebuilds the members column; unlike the own-join and
	 * message handlers, it does not scroll to the bottom.
	 */
	private void handleOnGuildMemberAdded(final GuildChat.Event event) {
		int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		TextView message = new TextView(this);
		message.setPadding(padding, padding, padding, padding);
		message.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg_enter"));	
		// The translated pattern supplies the wording, and String.format puts the user's name into
		// it.
		message.setText(String.format(Translator.translate("guild_chat_member_joined"), event.getUserName()));
		message.setTextColor(getResources().getColor(R.color.newScrollColor));
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		message.setTypeface(ValorTypeface.getTrebuchet());
		message.setShadowLayer(0.1f, 0, 1.0f * CompatibilityTester.compatibilityRatio, Color.argb(77, 0, 0, 0));

		mMessageEvents.addView(message);
		mMessageEvents.addView(createDivider());
		refreshPresentList();
	}
	
	/**
	 * Observer callback; all four callbacks post their handler with runOnUiThread, which runs it
	 * at once when already on the UI thread and queues it otherwise.
	 */
	@Override
	public void OnGuildMemberAdded(final GuildChat.Event event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleOnGuildMemberAdded(event);
			}
		});
	}
	
	/**
	 * Same as the join handler, but with the leave background and wording and a fixed 12-unit text
	 * size in place of the small font.
	 */
	private void handleOnGuildMemberRemoved(final GuildChat.Event event) {
		int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		TextView message = new TextView(this);
		message.setPadding(padding, padding, padding, padding);
		message.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg_leave"));
		message.setText(String.format(Translator.translate("guild_chat_member_left"), event.getUserName()));
		message.setTextColor(getResources().getColor(R.color.newScrollColor));
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(12 * CompatibilityTester.compatibilityRatio));
    	message.setTypeface(ValorTypeface.getTrebuchet());
		mMessageEvents.addView(message);
		mMessageEvents.addView(createDivider());
		refreshPresentList();
	}
	
	@Override
	public void OnGuildMemberRemoved(final GuildChat.Event event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleOnGuildMemberRemoved(event);
			}
		});
	}
	
	/**
	 * Shows the local user's own join message, rebuilds the members column, and scrolls to the
	 * newest entry.
	 */
	private void handleOnGuildJoined(final GuildChat.Event event) {
		int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		TextView message = new TextView(this);
		message.setPadding(padding, padding, padding, padding);
		message.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		message.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg_enter"));	    	
    	message.setText(Translator.translate("guild_chat_you_joined"));
    	message.setTextColor(getResources().getColor(R.color.newScrollColor));
    	message.setTypeface(ValorTypeface.getTrebuchet());
    	message.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(12 * CompatibilityTester.compatibilityRatio));

		mMessageEvents.addView(message);
		mMessageEvents.addView(createDivider());
		refreshPresentList();
		jumpToLastEvent(mMessageEvents);
	}
	
	@Override
	public void OnGuildJoined(final GuildChat.Event event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				handleOnGuildJoined(event);
			}
		});
	}
	
	/**
	 * Fills a fresh message entry with the sender, time, linked text and rank icon, then appends
	 * it with a divider and scrolls down.
	 */
	private void handleOnGuildMessageReceived(final GuildChat.Event event) {

		View ret = createMessageView();
		
		final GuildChat.Event e = event;
		
		final TextView contribName = (TextView)ret.findViewWithTag(GUILD_CHAT_NAME);
		contribName.setText(e.getUserName());
		
		final TextView timestamp = (TextView)ret.findViewWithTag(GUILD_CHAT_TIMESTAMP);
		// Shown as 24-hour time with seconds, for example 14:05:09.
		String timeDisplay = PMTime.getTimeFromDate(e.getTimestamp(), "HH:mm:ss");
		timestamp.setText(timeDisplay);
		
		final TextView message = (TextView)ret.findViewWithTag(GUILD_CHAT_MESSAGE);
		// The message text is run through Linkifier, and the result is shown in the view before
		// the view itself is handed to linkify.
		Linkifier linkify = new Linkifier(e.getMessage());
		String regexdLinkStr = linkify.getRegexedText();
		CharSequence seq = regexdLinkStr;
		message.setText(seq);
		linkify.linkify(message);
		
		final ImageView icon = (ImageView)ret.findViewWithTag(GUILD_CHAT_RANK);
		// Integer.parseInt throws on a user id that is not a decimal integer, so the id must be
		// numeric.
		int userId = Integer.parseInt(e.getUserId());
		int msgRank = -1;
		ArrayList<GuildMemberModel> guildModel = delegate.getUser_2().getGuildModel().getGuildMembers();
		if ( guildModel != null ) {
			// There is no break, so if several members share the id, the last match's level wins;
			// with no match or a null member list, msgRank stays -1.
			for(GuildMemberModel m : guildModel) {
				if (userId == m.getUserID()) {
					msgRank = m.getLevel();
				}
			}
		}

		String imageName = null;
		// Levels 0, 1 and 2 each map to a rank image; for example, level 1 shows
		// guild_general_img, while -1 or 3 leaves the icon hidden.
		switch(msgRank) {
			case 0:
				imageName = "guild_warlord_img";
				break;
			case 1:
				imageName = "guild_general_img";
				break;
			case 2:
				imageName = "guild_captain_img";
				break;
			default: /* do nothing */ break;
		}

		if (imageName != null) {			
			icon.setImageDrawable(ImageManager.getImageDrawable(this, imageName));
			icon.setVisibility(View.VISIBLE);
		}
		
		mMessageEvents.addView(ret);
		mMessageEvents.addView(createDivider());
		jumpToLastEvent(mMessageEvents);
	}
	
	@Override
	public void OnGuildMessageReceived(final GuildChat.Event event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleOnGuildMessageReceived(event);
			}
		});
	}
	
	/**
	 * Posting defers the scroll to a later pass of the UI loop, after the views just added have
	 * had a chance to be laid out, so getBottom includes them. ScrollView clamps scrollTo to its
	 * maximum, so this lands at the very end.
	 */
	public void jumpToLastEvent(final LinearLayout messagesLayout) {
		mMessageBox.post(new Runnable() {
			public void run() {
				mMessageBox.scrollTo(0, messagesLayout.getBottom());
			}
		});
	}
}
