/*
 * Builds a horizontal toolbar of three tagged image buttons between two end-cap images, tied to
 * one ValorEditText. Each button appends an opening and closing tag pair with placeholder text,
 * then selects the placeholder so that typing replaces it. Every click ends by asking the soft
 * keyboard to show for the edit text.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BBButtons extends LinearLayout implements View.OnClickListener {
	
	private Context 		mCtx;
	private ValorEditText 	mEditText;
	
	public BBButtons(Context ctx, ValorEditText valorEditText) {
		super(ctx);
		
		mCtx = ctx;
		mEditText = valorEditText;
		
		// The margin scales with compatibilityRatio, and the cast truncates: a ratio of 1.5 gives
		// 6 px.
		int pad = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		LinearLayout.LayoutParams bblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		bblp.setMargins(pad, pad, pad, pad);
		setLayoutParams(bblp);
		
		// The end caps are plain images with no tag or listener.
		ImageView leftbumper = new ImageView(mCtx);
		
		leftbumper.setImageDrawable(ImageManager.getImageDrawable(ctx, "bb_cap_left_img"));
		leftbumper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(leftbumper);
		
		ImageView player = new ImageView(mCtx);
		
		Drawable playerDrawable = ImageManager.getButtonDrawable(ctx, "bb_player_btn");
		
		player.setImageDrawable(playerDrawable);
		player.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// onClick matches on these string tags; only the three tagged buttons register this
		// listener.
		player.setTag("player");
		player.setOnClickListener(this);
		addView(player);
		
		ImageView guild = new ImageView(mCtx);
		
		guild.setImageDrawable(ImageManager.getButtonDrawable(ctx, "bb_guild_btn"));
		guild.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		guild.setTag("guild");
		guild.setOnClickListener(this);
		addView(guild);
		
		ImageView coords = new ImageView(mCtx);
		
		coords.setImageDrawable(ImageManager.getButtonDrawable(ctx, "bb_location_btn"));
		coords.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		coords.setTag("coords");
		coords.setOnClickListener(this);
		addView(coords);
		
		ImageView rightbumper = new ImageView(mCtx);
	
		rightbumper.setImageDrawable(ImageManager.getImageDrawable(ctx, "bb_cap_right_img"));
		rightbumper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(rightbumper);
	}

	@Override
	public void onClick(View v) {
		if (v.getTag().equals("player")) {
			String characterName = "LOGIN";
			String text = mEditText.getText().toString();
			// The offset 8 is the length of "[player]". For text "hi" (length 2), start is 10 and
			// stop is 15, which selects "LOGIN" in "hi[player]LOGIN[/player]".
			int start = text.length() + 8;
			int stop = start + characterName.length();
			
			text += "[player]"+characterName+"[/player]";
			// setText replaces the whole content and resets the cursor, so the selection is
			// applied afterwards.
			mEditText.setText(text);
			mEditText.setSelection(start, stop);
		} else if (v.getTag().equals("guild")) {
			String guildTag = "TAG";
			String text = mEditText.getText().toString();
			// The offset 7 is the length of "[guild]", which places start on the first character
			// of "TAG".
			int start = text.length() + 7;
			int stop = start + guildTag.length();
			
			text += "[guild]"+guildTag+"[/guild]";
			mEditText.setText(text);
			mEditText.setSelection(start, stop);
		} else if (v.getTag().equals("coords")) {
			String coord = "X,Y";
			String text = mEditText.getText().toString();
			// The offset 7 is the length of "[coord]". For empty text, start is 7 and stop is 10,
			// which selects "X,Y".
			int start = text.length() + 7;
			int stop = start + coord.length();
			
			text += "[coord]"+coord+"[/coord]";
			mEditText.setText(text);
			mEditText.setSelection(start, stop);
		}
		// This runs after every click, including a tag that matches no branch.
		InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditText, 0);
	}

}
