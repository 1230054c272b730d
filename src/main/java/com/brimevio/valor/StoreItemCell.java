/*
 * Builds one store row from plain parameters. On the left is the item image, with a glow behind it
 * when the item is owned. On the right is a column with the name and either the price or the owned
 * count, an optional action button row and an optional status line, plus an optional drill-down
 * arrow beside the column. Clicks on the button, and on the whole row when drill-down is on, go to
 * the passed activity. The activity tells them apart by the plain tag and finds the item through
 * the tag keyed by R.id.storeItemID.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class StoreItemCell extends LinearCellView {

	/**
	 * Each optional part has its own switch: isOwned adds the glow, a null action omits the button
	 * row, a null statusText omits the status line, and shouldDrillDown makes the row clickable.
	 * Free cells get their own background, a crossed-out price and a yellow FREE label.
	 */
	public StoreItemCell(PMActivity activity, String itemName, 
			int itemCost, Drawable itemDrawable, boolean isOwned, 
			String itemID, String action, boolean shouldDrillDown, 
			String statusText, int statusTextColor, int itemCount, boolean isFreeCell, 
			boolean fadedArrows) {
		super(activity);
		
		String bgImage = "row_bg"; 
		if(isFreeCell)
		{
			bgImage = "free_trial_bg";
		}
		
		Drawable bgDrawable = ImageManager.getImageDrawable(activity, bgImage);
		this.setBackgroundDrawable(bgDrawable); 
		
		
		
		// frame layout to hold the image
		FrameLayout frameLayout = new FrameLayout(activity);
		// The image column's share of the row width comes from this weight, 25, set against the
		// weight 7 of the main column added later.
		LinearLayout.LayoutParams flLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,25);
		frameLayout.setLayoutParams(flLayoutParams);
		// One centered params object is shared by the glow and the item image, so both sit
		// centered over each other in the frame.
		FrameLayout.LayoutParams flImageLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		flImageLayout.gravity = Gravity.CENTER;
		
		
		
		// The glow is added before the item image because a FrameLayout draws its children in the
		// order added, which puts the glow behind the item.
		if(isOwned)
		{
			ImageView glowingImage = new ImageView(activity);
			Drawable glowingDrawable = ImageManager.getImageDrawable(activity, "glowing_outline");
			glowingImage.setBackgroundDrawable(glowingDrawable); 
			glowingImage.setLayoutParams(flImageLayout);
			frameLayout.addView(glowingImage);
		}
		
		
		ImageView speedUpImage = new ImageView(activity);
		speedUpImage.setBackgroundDrawable(itemDrawable); 
		speedUpImage.setLayoutParams(flImageLayout);
		frameLayout.addView(speedUpImage);
		this.addView(frameLayout);
		
		LinearLayout mainLayoutView = new LinearLayout(activity);
		LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,7);
		mainLayoutView.setLayoutParams(mainLayoutParams);
		
		// vertical layout to display item name & description
		LinearLayout verticalLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams vlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1);
		verticalLayout.setLayoutParams(vlLayoutParams);	
		verticalLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Spacing in pixels is scaled by the device ratio and truncated by the cast, so a ratio of
		// 1.5 gives 6 and a ratio of 1.2 gives 4.
		int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		// horizontal layout to hold the name
		LinearLayout horizontalLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams hlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		hlLayoutParams.setMargins(padding, padding, padding, 0);
		horizontalLayout.setLayoutParams(hlLayoutParams);
		
		// Item name / Cost
		TextView itemNameView = new TextView(activity);
		// Weight 1 lets the name take the space left after the price views, which pushes them to
		// the right edge.
		LinearLayout.LayoutParams tvItemNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		tvItemNameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		itemNameView.setLayoutParams(tvItemNameLayoutParams);
		itemNameView.setText(itemName);
		itemNameView.setTextColor(0xFFFFFFFF);
		itemNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		itemNameView.setTypeface(ValorTypeface.getTrebuchet());
		itemNameView.setPadding(0, padding, 0, padding);
		horizontalLayout.addView(itemNameView);
		
		
		CrossoutTextView cost_textView = new CrossoutTextView(activity);
		cost_textView.strikeout = isFreeCell;
		LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		cost_textView.setLayoutParams(tvLayoutParams);
		cost_textView.setTextColor(0xFFFFFFFF);
		cost_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		cost_textView.setTypeface(ValorTypeface.getTrebuchet());
		// An owned item shows its count instead of a price: 3 gives "3 Owned" with no coin. A
		// count of 0 or less shows the cost, such as 25, next to the coin icon.
		if(itemCount > 0)
			cost_textView.setText(Integer.toString(itemCount) + " Owned");
		else
		{
			cost_textView.setText(Integer.toString(itemCost));
			cost_textView.setPadding(padding, 0, padding, 0);
			// Hard Currency
			ImageView goldCoinImage = new ImageView(activity);
			Drawable goldCoinDrawable = ImageManager.getImageDrawable(activity, "gold_coins");
			
			LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ivLayout.gravity = Gravity.CENTER_VERTICAL;
			goldCoinImage.setLayoutParams(ivLayout);
			goldCoinImage.setBackgroundDrawable(goldCoinDrawable);
			
			
			// The coin is added here and the price text only after the if, so the coin sits to the
			// left of the number.
			horizontalLayout.addView(goldCoinImage);

		}
		horizontalLayout.addView(cost_textView);
		
		if(isFreeCell)
		{
			TextView freeTextView = new TextView(activity);
			freeTextView.setText(Translator.translate(" FREE"));
			freeTextView.setTextColor(Color.YELLOW);
			freeTextView.setTypeface(ValorTypeface.getTrebuchet());
			freeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,12*CompatibilityTester.compatibilityRatio);
			freeTextView.setLayoutParams(tvLayoutParams);
			horizontalLayout.addView(freeTextView);
		}
		verticalLayout.addView(horizontalLayout);
		
		
		if(action != null) 
		{
			// horizontal layout to hold the apply/buy button 
			LinearLayout horizontalLayout2 = new LinearLayout(activity);
			LinearLayout.LayoutParams hlLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			hlLayoutParams2.setMargins(0, 0, padding, padding);
			horizontalLayout2.setLayoutParams(hlLayoutParams2);
			TextView textView = new TextView(activity);
			// This empty weighted text view fills the left of the button row, which pushes the
			// faded arrow and the button to the right.
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			horizontalLayout2.addView(textView);
		
			// The faded arrow appears only when fadedArrows is set and the item is already owned,
			// and it sits just before the button.
			if (fadedArrows && itemCount > 0) {
				TutorialArrow fadedArrow = new TutorialArrow(activity);
				LinearLayout.LayoutParams fadedArrowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				fadedArrowParams.gravity = Gravity.BOTTOM;
				fadedArrow.setLayoutParams(fadedArrowParams);
				fadedArrow.rotateAndScaleArrow(90.f, .825f);
				horizontalLayout2.addView(fadedArrow);
				fadedArrow.prepAnimation();
			}
			
			
			// The label and enabled state come from action: "cancel" shows Cancel, "cannot_apply"
			// shows a disabled Cannot Apply, and any other value shows Apply for an owned item or
			// Buy & Apply otherwise.
			boolean enableButton = true;
			
			// Apply item button
			Button applyButton = new Button(activity);
			if("cancel".equals(action)) 
				applyButton.setText(Translator.translate("Cancel"));
			else if ("cannot_apply".equals(action)) { 
				applyButton.setText(Translator.translate("Cannot Apply"));
				enableButton = false;
			}
			else
				applyButton.setText(Translator.translate((itemCount > 0) ?"Apply" :"Buy & Apply"));
			applyButton.setTextColor(Color.WHITE);
			applyButton.setShadowLayer(0.1f, 0, -1, Color.argb(77, 0, 0, 0));
			applyButton.setTypeface(ValorTypeface.getTrebuchet());
			applyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*CompatibilityTester.compatibilityRatio);
			// The plain tag carries the action string and the keyed tag carries the item ID, so
			// the shared click handler can tell what to do and to which item.
			applyButton.setTag(action);
			applyButton.setTag(R.id.storeItemID, itemID);
			
			// The lookup key is "StoreItemCell.applyButton." followed by the item ID. If
			// SpotlightConstants maps that key, the button takes the mapped view ID; otherwise it
			// keeps its default ID.
			Integer mappedId = SpotlightConstants.mMap.get("StoreItemCell.applyButton."+itemID);
			if (mappedId != null)
				applyButton.setId(mappedId);
			
			// An enabled button sends clicks to the activity and uses the normal background. A
			// disabled one has its listener cleared and uses the cannot-apply background.
			if (enableButton) {
				applyButton.setOnClickListener(activity);
				applyButton.setBackgroundDrawable(ImageManager.getImageDrawable(activity, "apply_button"));
			}
			else {
				applyButton.setOnClickListener(null);
				applyButton.setBackgroundDrawable(ImageManager.getImageDrawable(activity, "cannot_apply_button"));
			}
			
			LinearLayout.LayoutParams buttonLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonLayout2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			applyButton.setLayoutParams(buttonLayout2);
			horizontalLayout2.addView(applyButton);
			verticalLayout.addView(horizontalLayout2);
			
		}
		// The status line goes below the button row, in the caller's color and the small text
		// size.
		if(statusText != null)
		{
			TextView description = new TextView(activity);
			description.setText(statusText);
			description.setTextColor(statusTextColor);
			description.setPadding(padding, padding, 0, padding);
			description.setTypeface(ValorTypeface.getTrebuchet());
			description.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			verticalLayout.addView(description);
		}
		
		
		mainLayoutView.addView(verticalLayout);
		
		// Drill-down makes the whole row clickable with the tag "store_item" plus the item ID, and
		// adds the arrow to the right of the column.
		if(shouldDrillDown)
		{
			ImageView arrowView = new ImageView(activity);
			Drawable arrowDrawable = ImageManager.getImageDrawable(activity, "accessory_img");
			arrowView.setBackgroundDrawable(arrowDrawable); 
			LinearLayout.LayoutParams accessoryLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			accessoryLayout.gravity = Gravity.CENTER;
			accessoryLayout.setMargins(0, padding, padding,padding);
			arrowView.setLayoutParams(accessoryLayout);
			
			this.setOnClickListener(activity);
			this.setTag("store_item");
			this.setTag(R.id.storeItemID, itemID);
			
			mainLayoutView.addView(arrowView);
		}
		this.addView(mainLayoutView);
	}
}
