/*
 * Builds a reward strip: a bold "What you'll get:" heading, then one tile per reward key. Each
 * tile shows the reward image with a translucent black band across its bottom holding the
 * formatted amount. Keys and amounts are matched by position, so deltas needs at least as many
 * entries as rewards.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RewardLayout extends LinearLayout {
	public RewardLayout(Context context, String[] rewards, int[] deltas) {
		super(context);
		// The shared padding is 4 scaled by the compatibility ratio and truncated to whole pixels.
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pad, pad, pad, pad);
		this.setLayoutParams(params);
		this.setBackgroundResource(R.drawable.reward_bg);

		TextView text = new TextView(context);
		text.setText("What you'll get:");
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		params.setMargins(pad, pad, pad, pad);
		text.setLayoutParams(params);
		text.setTypeface(ValorTypeface.getTrebuchetBold());
		text.setTextColor(Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		this.addView(text);

		// Three shorthand keys and "amulet" map to wheel image names, and any other key is used as
		// the image name directly. Each key yields exactly one entry, so index i still matches
		// deltas[i].
		ArrayList<String> validRewards = new ArrayList<String>();
		for (String key : rewards) {
			if ("r_w".equals(key))
				validRewards.add("wheel_wood");
			else if ("r_i".equals(key))
				validRewards.add("wheel_iron");
			else if ("r_c".equals(key))
				validRewards.add("wheel_clay");
			else if ("amulet".equals(key))
				validRewards.add("wheel_amulet");
			else
				validRewards.add(key);
		}
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One params object is shared by every tile, and it mixes a raw 4 px with the scaled pad.
		// At ratio 1, pad is 4, so the margins are left 4, top 8, right 0, bottom 8.
		params.setMargins(4, pad + 4, pad - 4, pad + 4);
		for (int i = 0; i < validRewards.size(); i++)
		{
			// The drawable must not be null, because its intrinsic width sets the overlay width
			// below.
			Drawable reward = ImageManager.getImageDrawable(context, validRewards.get(i));
			FrameLayout layout = new FrameLayout(context);
			ImageView image = new ImageView(context);
			image.setBackgroundDrawable(reward);
			layout.setLayoutParams(params);
			layout.addView(image);

			TextView overlay = new TextView(context);
			// The amount for tile i comes from deltas[i], formatted by TextFormatting.
			String str = TextFormatting.addCommaForThousands(Integer.toString(deltas[i]));
			overlay.setText(str);
			overlay.setTextColor(Color.WHITE);
			overlay.setTypeface(ValorTypeface.getTrebuchetBold());
			overlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			overlay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			Rect textBounds = new Rect();
			Paint mTextPaint = overlay.getPaint();
			mTextPaint.getTextBounds(str, 0, str.length(), textBounds);
			// The overlay is exactly as wide as the reward image and sits at its bottom, so the
			// band spans the image's width.
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(reward.getIntrinsicWidth(),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			overlay.setLayoutParams(params2);
			// Alpha 125 of 255 gives a roughly half-transparent black behind the white text.
			overlay.setBackgroundColor(Color.argb(125, 0, 0, 0));
			layout.addView(overlay);

			this.addView(layout);
		}
	}
}
