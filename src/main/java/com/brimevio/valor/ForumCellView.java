package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

/**
 * A cell view for use in forum, clans list (where you see a list of guilds),
 * and possible other areas.  It includes an edit button on the top-left, the
 * title on the left, a locked sign if appropriate, a sticky sign if appropriate,
 * the thread count, and an arrow pointing to the right. 
 */
public class ForumCellView extends LinearCellView {

	/**
	 * Assigned in init as the last child of the row.
	 */
	public ImageView arrow;

	/**
	 * Constructs a forump cell view.  This is a cell view for use in forum, clans
	 * list (where you see a list of guilds), and possible other areas.  It includes
	 * an edit button on the top-left, the title on the left, a locked sign if
	 * appropriate, a sticky sign if appropriate, the thread count, and an arrow
	 * pointing to the right.
	 */ 
	public ForumCellView(Context context, String info1, int i, boolean showEdit, String textForEditButton,
			boolean showLocked, boolean isSticky, OnClickListener threadDetailsClickListener) {
		super(context);
		// This constructor treats the row as isLookedAtYet false.
		init(context, info1, i, showEdit, textForEditButton, showLocked, isSticky, threadDetailsClickListener, false);
	}

	public ForumCellView(Context context, String info1, int i, boolean showEdit, String textForEditButton,
			boolean showLocked, boolean isSticky, OnClickListener threadDetailsClickListener, boolean isLookedAtYet) {
		super(context);
		init(context, info1, i, showEdit, textForEditButton, showLocked, isSticky, threadDetailsClickListener, isLookedAtYet);
	}

	/**
	 * Constructs a forump cell view.  This is a cell view for use in forum, clans
	 * list (where you see a list of guilds), and possible other areas.  It includes
	 * an edit button on the top-left, the title on the left, a locked sign if
	 * appropriate, a sticky sign if appropriate, the thread count, and an arrow
	 * pointing to the right.
	 */
	private void init(Context context, String info1, int i, boolean showEdit, String textForEditButton,
			boolean showLocked, boolean isSticky, OnClickListener threadDetailsClickListener, boolean isLookedAtYet) {
		// Base spacing scales with the screen ratio and is truncated to an int. For example, a
		// ratio of 1.5 gives 6, and padding/2 gives 3.
		int padding = (int)(4f * CompatibilityTester.compatibilityRatio);
		LinearLayout.LayoutParams forumCellParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(forumCellParams);
		this.setPadding(0, padding, 0, padding);
		Button edit = new Button(context);
		edit.setText(textForEditButton);
		edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		edit.setTypeface(ValorTypeface.getTrajan());
		edit.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "mini_brown_75_btn"));
		edit.setShadowLayer(0.1f, 0, 1, Color.argb(0x4d, 0xff, 0xff, 0xff));
		// The edit button shares the listener given for thread details.
		edit.setOnClickListener(threadDetailsClickListener);
		LinearLayout.LayoutParams editButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				0);
		editButtonParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		editButtonParams.setMargins(padding, padding, padding/2, padding);
		edit.setLayoutParams(editButtonParams);
		this.addView(edit);
		
		// GONE rather than INVISIBLE, so the hidden button takes no space and the title starts at
		// the left edge.
		if (showEdit == false) {
			edit.setVisibility(View.GONE);
		}

		TextView infoText1 = new TextView(context);
		infoText1.setText(Translator.translate(info1));
		// Single line with an end ellipsis, so a long title never wraps or pushes the icons off
		// the row.
		infoText1.setEllipsize(TruncateAt.END);
		infoText1.setSingleLine();
		// An already-viewed row uses newScrollColor, and any other row uses the fixed blue. The
		// count below follows the same rule.
		if (isLookedAtYet) {
			infoText1.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		} else {
			infoText1.setTextColor(Color.argb(0xff, 0x66, 0xb3, 0xff));
		}
		infoText1.setTypeface(ValorTypeface.getTrebuchet());
		infoText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		// Weight 1 makes the title take all spare width. The weight-0 lock, sticky, count and
		// arrow views keep their natural width and are pushed to the right edge.
		LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1);
		titleTextParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		infoText1.setPadding(padding, padding, padding/2, padding);
		infoText1.setLayoutParams(titleTextParams);
		this.addView(infoText1);
		
		//check to see if the thread is locked
		if (showLocked) {
			ImageView lock = new ImageView(context);
			lock.setPadding(padding/2, padding, padding/2, padding);
			lock.setImageDrawable(ImageManager.getImageDrawable(getContext(), "guild_locked_img"));
			LinearLayout.LayoutParams lockImageParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0);
			lockImageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			lock.setLayoutParams(lockImageParams);
			
			this.addView(lock);
		}
		
		//check to see if the thread is sticky
		if (isSticky) {
			// The sticky icon is added after the lock, so when both are shown the lock sits to its
			// left.
			ImageView lock = new ImageView(context);
			lock.setPadding(padding/2, padding, padding/2, padding);
			lock.setImageDrawable(ImageManager.getImageDrawable(getContext(), "guild_sticky_img"));
			LinearLayout.LayoutParams lockImageParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0);
			lockImageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			lock.setLayoutParams(lockImageParams);
			
			this.addView(lock);
		}
		
		
		// The count is shown only for i >= 0, so callers pass -1 to hide it.
		if (i>(-1)) {
			TextView infoText2 = new TextView(context);
			if (isLookedAtYet) {
				infoText2.setTextColor(this.getResources().getColor(R.color.newScrollColor));
			} else {
				infoText2.setTextColor(Color.argb(0xff, 0x66, 0xb3, 0xff));
			}
			infoText2.setText("(" + Integer.toString(i) + ")");
			infoText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());	
			infoText2.setTypeface(ValorTypeface.getTrebuchet());
			infoText2.setPadding(padding/2, padding, padding/2, padding); //DO NOT CHANGE Specially to 0
			LinearLayout.LayoutParams info2Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0);
			info2Params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			infoText2.setLayoutParams(info2Params);

			this.addView(infoText2);
		}		


		arrow = new ImageView(context);
		arrow.setImageDrawable(ImageManager.getImageDrawable(getContext(), "tan_arrow_img"));
		arrow.setPadding(padding/2, padding, padding, padding);
		arrow.setScaleType(ScaleType.CENTER);
		// FILL_PARENT height with ScaleType.CENTER keeps the arrow image unscaled and centred
		// within the full row height.
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT,
				0);
		arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		arrow.setLayoutParams(arrowParams);

		this.addView(arrow);
	}

}
