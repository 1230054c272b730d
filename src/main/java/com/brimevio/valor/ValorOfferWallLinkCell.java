/*
 * Builds the "Earn Gold" row shown by OfferWallActivity: a padded, background-filled FrameLayout
 * with centred white text. Clicks play a sound and pass the row's tag to the activity's
 * onCellClick. When the current offer-wall provider is kAdColony, the constructor also registers a
 * reward listener that refreshes the user's gold.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;

public class ValorOfferWallLinkCell extends FrameLayout implements View.OnClickListener {
	
	private OfferWallActivity mOfferWallActivity;
	
	public ValorOfferWallLinkCell(OfferWallActivity context) {
		super(context);
		mOfferWallActivity = context;
		
		// Padding scales with the device ratio; a ratio of 1.5 gives 6 px above and below.
		int pad = (int) (4.0f * CompatibilityTester.compatibilityRatio);
		
		this.setPadding(0, pad, 0, pad);
		
		setBackgroundDrawable(ImageManager.getImageDrawable(mOfferWallActivity, "golds_bg"));
		// This tag is the value onClick hands to onCellClick.
		setTag("earn_more_gold");
		setOnClickListener(this);
		this.setPadding(0, pad, 0, pad);
		
		android.widget.LinearLayout.LayoutParams buttonParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		this.setLayoutParams(buttonParams);
		
		TextView buttonText = new TextView(mOfferWallActivity);
		buttonText.setTextColor(0xffffffff);
		buttonText.setText("Earn Gold");
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		Typeface font = ValorTypeface.getTrajan();
		buttonText.setShadowLayer(0.1f, 0, -1, Color.argb(77, 0, 0, 0));
		buttonText.setTypeface(font);
		
		FrameLayout.LayoutParams buttonTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonTextParams.gravity = Gravity.CENTER;
		buttonText.setLayoutParams(buttonTextParams);
		
		this.addView(buttonText);
		
		// listen for any OfferWall events that need to refresh the user's gold
		EOfferWallProvider eProvider = ValorApplication.getApplication().getCurrentProvider(); 
		// Only kAdColony registers a listener; any other provider leaves the row without gold
		// refresh.
		switch(eProvider) {
		case kAdColony:
			AdColony.addV4VCListener(new AdColonyV4VCListener() {
				
				@Override
				public void onV4VCResult(boolean success, String name, int amount) {
					// The refresh is posted through this view so it runs on the UI thread; success
					// and amount are ignored, so every result triggers a refresh.
					ValorOfferWallLinkCell.this.post(new Runnable() {
						
						@Override
						public void run() {
							OfferWallActivity.refreshGold(mOfferWallActivity.pmAdapter);
						}
					});
				}
			});
			break;
		}
	}

	@Override
	public void onClick(View v) {
		SoundManager.playSound(R.raw.button_generic);
		Object tag = v.getTag();
		mOfferWallActivity.onCellClick(tag);	
	}
}
