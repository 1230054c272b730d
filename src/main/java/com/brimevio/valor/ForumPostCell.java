/*
 * Builds one forum post as a vertical card: a header with the author and post age, a linkified
 * body, a bottom row with a Reply button, and a reply panel that starts hidden. replying swaps the
 * bottom row and the reply panel, and the Send button's listener comes from the hosting
 * GuildForumActivity with this cell passed in. getReply reads the typed reply, caching it in
 * mReply, and getCellId identifies the post the reply belongs to.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class ForumPostCell extends LinearLayout {

	private String mReply = "";
	private ValorEditText mMessage;
	private LinearLayout normalBottom;
	private TextView mReplyButton;
	private LinearLayout replyBottom;
	private GuildForumActivity mCtx;
	private String mCellId;
	private String mUserId;
	/**
	 * Opaque tan background shared by the body row and the rows of the reply panel.
	 */
	private static final int kLightBackground = Color.argb(255, 220, 205, 170);

	public ForumPostCell(Context context, String fromWhom, 
			String postBody, String postedAgoDays,
			String cellId, String userId) {
		super(context);

		// The context must be a GuildForumActivity, otherwise this cast throws ClassCastException;
		// the activity is used for the author link, the Send listener and Cancel.
		mCtx = (GuildForumActivity)context;
		mCellId = cellId;
		mUserId = userId;
		// Padding scales with the device ratio, e.g. a ratio of 1.5 gives (int)(4 * 1.5) = 6
		// pixels.
		int padding = (int)(4f * CompatibilityTester.compatibilityRatio);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(padding, padding, padding, 0);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(params);

		GradientDrawable gdPostLabel = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] { Color.argb(0xff, 0x95, 0x88, 0x6e), Color.argb(0xff, 0xb0, 0xa1, 0x82), });
		gdPostLabel.setShape(GradientDrawable.RECTANGLE);
		// Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the header's top corners are rounded and its bottom edge meets the body squarely.
		gdPostLabel.setCornerRadii(new float[] { padding, padding, padding, padding, 0, 0, 0, 0 });
		gdPostLabel.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		LinearLayout postTextLayout = new LinearLayout(context);
		postTextLayout.setBackgroundDrawable(gdPostLabel);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		postTextLayout.setLayoutParams(params);
		postTextLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView postByText = new TextView(context);
		postByText.setText(Translator.translate("From: ") + fromWhom);
		postByText.setTextColor(Color.BLACK);
		postByText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the author line opens that user through the activity, using the user id
				// given to the constructor.
				mCtx.drillToUser(mUserId);
				
			}
    	});
		postByText.setTypeface(ValorTypeface.getTrebuchet());
		postByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		// Weight 1 lets the author text take all leftover width, pushing the age text and arrow to
		// the right edge.
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1);
		params.setMargins(padding, padding, padding, padding);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		postByText.setLayoutParams(params);
		postTextLayout.addView(postByText);

		TextView postedAgo = new TextView(context);
		postedAgo.setText(postedAgoDays);
		postedAgo.setTextColor(Color.BLACK);
		postedAgo.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		postedAgo.setTypeface(ValorTypeface.getTrebuchet());
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				0);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		params.rightMargin = padding;
		postedAgo.setLayoutParams(params);
		postTextLayout.addView(postedAgo);

		ImageView arrow = new ImageView(context);
		arrow.setImageDrawable(ImageManager.getImageDrawable(context, "black_arrow_img"));
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		params.rightMargin = padding;
		arrow.setLayoutParams(params);

		postTextLayout.addView(arrow);

		this.addView(postTextLayout);

		LinearCellView postBodyLayout = new LinearCellView(context);
		postBodyLayout.setBackgroundColor(kLightBackground);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		postBodyLayout.setLayoutParams(params);
		postBodyLayout.setOrientation(LinearLayout.HORIZONTAL);
		Linkifier linker;
		TextView postBodyText = new TextView(context);
		linker = new Linkifier(postBody);
		String string2 = linker.getRegexedText();
		// The body shows the text returned by the Linkifier, and linkify is applied to the same
		// view afterwards, once the text is already set.
		postBodyText.setText(string2);
		postBodyText.setTextColor(Color.BLACK);
		postBodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1);
		params.setMargins(padding, padding, padding, padding);
		postBodyText.setLayoutParams(params);
		postBodyLayout.addView(postBodyText);
		linker.linkify(postBodyText);
		this.addView(postBodyLayout);
		
		// Order matters: doLastRow adds the Reply row before expandBottomCell adds the reply
		// panel, so both sit below the body, and both fields must exist before replying is called.
		doLastRow();
		expandBottomCell();
		// The panel starts hidden, so a new cell shows only the Reply row.
		replyBottom.setVisibility(View.GONE);		

	}

	public void replying(boolean inflate) {
		// true shows the reply panel and hides the Reply row; false does the reverse, so just one
		// of the two is visible after each call.
		if (inflate) {
			replyBottom.setVisibility(View.VISIBLE);
			normalBottom.setVisibility(View.GONE);
		} else {
			replyBottom.setVisibility(View.GONE);
			normalBottom.setVisibility(View.VISIBLE);
			
		}
		
	}

	private void doLastRow() {
		LinearLayout buttons = new LinearLayout(mCtx);
		int padding = (int)(4f * CompatibilityTester.compatibilityRatio);
		GradientDrawable gdButtonBg = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] { Color.argb(0xff, 0x95, 0x88, 0x6e), 
						Color.argb(0xff, 0xb0, 0xa1, 0x82), 
				});
		gdButtonBg.setShape(GradientDrawable.RECTANGLE);
		// Mirrors the header gradient with only the bottom corners rounded, closing the card below
		// the body.
		gdButtonBg.setCornerRadii(new float[] { 0, 0, 0, 0, padding, padding, padding, padding });
		gdButtonBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		buttons.setBackgroundDrawable(gdButtonBg);
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		buttons.setLayoutParams(params);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		mReplyButton = new TextView(mCtx);
		mReplyButton.setId(666);
		mReplyButton.setText(Translator.translate("Reply"));
		mReplyButton.setTextColor(Color.BLACK);
		mReplyButton.setGravity(Gravity.CENTER);
		mReplyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mReplyButton.setTypeface(ValorTypeface.getTrebuchet());
		mReplyButton.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "green_btn"));
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				0);
		params.setMargins(padding, padding, padding, padding);
		mReplyButton.setLayoutParams(params);
		buttons.addView(mReplyButton);
		
		this.addView(buttons);
		// Kept so replying can hide or show this row.
		normalBottom = buttons;
	}


	protected LinearLayout getLastRow() {
		return null;
	}
	
	/**
	 * Routes Reply clicks to the given activity as listener and tags the button with "reply"; the
	 * button has no click listener until this is called.
	 */
	protected void setUpReplyButtonListener(PMActivity context) {
		mReplyButton.setOnClickListener(context);
		mReplyButton.setTag("reply");
		
	}

	/**
	 * Reads the edit field only while mReply is empty and keeps the first non-empty value, e.g.
	 * Enter on "hi" stores "hi", and a later edit to "hello" still returns "hi".
	 */
	protected String getReply() {
		if (mReply == null || mReply.length() == 0) {
			mReply = mMessage.getText().toString();
		}
		return mReply;
	}

	protected String getCellId() {
		return mCellId;
	}

	private void expandBottomCell() {
		int padding = (int)(4f * CompatibilityTester.compatibilityRatio);
		LinearCellView bottom = new LinearCellView(mCtx);
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1);
		bottom.setLayoutParams(params);
		bottom.setOrientation(LinearLayout.VERTICAL);

		LinearCellView replyTextRow = new LinearCellView(mCtx);
		replyTextRow.setBackgroundColor(kLightBackground);
		params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1);
		TextView reply = new TextView(mCtx);
		reply.setText("Reply");
		reply.setTextColor(Color.BLACK);
		reply.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		reply.setTypeface(ValorTypeface.getTrebuchetBold());
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 
				0);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		params.setMargins(padding, 2*padding, padding, 2*padding);
		reply.setLayoutParams(params);
		replyTextRow.addView(reply);
		
		bottom.addView(replyTextRow);

		
		LinearCellView editTextRow = new LinearCellView(mCtx);
		editTextRow.setBackgroundColor(kLightBackground);
		params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1);
		editTextRow.setPadding(padding, padding, padding, padding);
		editTextRow.setLayoutParams(params);
		editTextRow.setOrientation(LinearLayout.HORIZONTAL);
		// Calls super first, then on an Enter key-down copies the text into mReply only if it is
		// still empty and consumes the key; every other key returns false whatever super returned.
		mMessage = new ValorEditText(mCtx) {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				super.onKey(v, keyCode, event);
				boolean consumed = false;

				if (event.getAction() == KeyEvent.ACTION_DOWN &&
						keyCode == KeyEvent.KEYCODE_ENTER) {
					String text = ((ValorEditText)v).getText().toString();
					if (mReply.length() == 0) {
						mReply += text;
					}
					consumed = true;
				}
				return consumed;
			}
		};

		params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				0);
		mMessage.setLayoutParams(params);
		editTextRow.addView(mMessage);

		bottom.addView(editTextRow);
		
		LinearCellView buttonRow = new LinearCellView(mCtx);
		params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1);
		buttonRow.setLayoutParams(params);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		
		//Send button
		Button send = new Button(mCtx);
		send.setText(Translator.translate("Send"));
		send.setTypeface(ValorTypeface.getTrebuchet());
		// The activity builds the Send listener around this cell, so what Send does is decided
		// there.
		send.setOnClickListener(mCtx.getSendClickListener(this));
		send.setPadding(0,padding/2,0,0);
		send.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "inbox_green_btn"));
		send.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(padding, padding, 0, padding);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		send.setLayoutParams(params);
		buttonRow.addView(send);
		
		// padder1 and padder2 both have weight 1 and split the free width equally, which centers
		// the BBButtons between Send and Cancel.
		LinearLayout padder1 = new LinearLayout(mCtx);
		padder1.setGravity(Gravity.LEFT);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1);
		padder1.setLayoutParams(params);
		buttonRow.addView(padder1);
		
		// The BBButtons get the same edit field, so they act on the reply text being typed.
		buttonRow.addView(new BBButtons(mCtx, mMessage));
		
		LinearLayout padder2 = new LinearLayout(mCtx);
		padder2.setGravity(Gravity.RIGHT);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1);
		padder2.setLayoutParams(params);
		buttonRow.addView(padder2);
		
		//Cancel button
		Button cancel = new Button(mCtx);
		cancel.setText(Translator.translate("Cancel"));
		cancel.setTypeface(ValorTypeface.getTrebuchet());
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		cancel.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "inbox_brown_btn"));
		cancel.setPadding(0,padding/2,0,0);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel first calls the activity's click handler with a null view, then collapses
				// the panel back to the Reply row.
				mCtx.onClick(null);
				replying(false);
				
			}
		});;
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		params.setMargins(0, padding, padding, padding);
		cancel.setLayoutParams(params);
		buttonRow.addView(cancel);
		
		bottom.addView(buttonRow);
		

		GradientDrawable gdActionButton = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] { Color.argb(0xff, 0x95, 0x88, 0x6e), 
						Color.argb(0xff, 0xb0, 0xa1, 0x82), 
				});
		gdActionButton.setShape(GradientDrawable.RECTANGLE);
		gdActionButton.setCornerRadii(new float[] { 0, 0, 0, 0, padding, padding, padding, padding });
		gdActionButton.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		// Uses the same gradient with rounded bottom corners, so the panel closes the card just as
		// the Reply row does.
		bottom.setBackgroundDrawable(gdActionButton);
		this.addView(bottom);
		// Kept so replying can show or hide the panel.
		replyBottom = bottom;
	}

}
