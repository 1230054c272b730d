/*
 * Builds one row of the gold store: a grey frame on the left holding a coins or chest image with
 * the gold quantity drawn over its bottom edge, a centred column with the product name and an
 * optional subtitle, and a buy button on the right. Paddings, margins and the quantity text size
 * are scaled by CompatibilityTester.compatibilityRatio. setOnClickListener is overridden so that a
 * listener set on the cell is attached to the buy button rather than to the row.
 */
package com.brimevio.dungeons;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor.CompatibilityTester;
import com.brimevio.valor.ImageManager;
import com.brimevio.valor.LinearCellView;
import com.brimevio.valor.ValorFontSize;
import com.brimevio.valor.ValorTypeface;
import com.brimevio.valor_utils.Translator;

public class GoldCellView extends LinearCellView {
    
	
    public GoldCellView(Context context, String product, String subtitle, String price, int qty, boolean coinsImage) {
        super(context);
        
        this.setOrientation(LinearLayout.HORIZONTAL);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        params.gravity = Gravity.CENTER_VERTICAL;
        this.setLayoutParams(params);
        
        // Both paddings start from 4 scaled units, and the vertical one is doubled. At a ratio of
        // 1.5 this gives 6 px left and right and 12 px top and bottom. The int cast truncates, so
        // a ratio of 1.2 gives 4 rather than 4.8.
        int paddingVertical = (int) (4.0f * CompatibilityTester.compatibilityRatio);
        int paddingHorizontal = (int) (4.0f * CompatibilityTester.compatibilityRatio);
        this.setPadding(paddingHorizontal, paddingVertical * 2, paddingHorizontal, paddingVertical * 2);
        
        // ON THE LEFT <icon>
        FrameLayout iconTextLayout = new FrameLayout(context);
        iconTextLayout.setBackgroundColor(Color.GRAY);
        FrameLayout.LayoutParams iconTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconTextLayout.setLayoutParams(iconTextParams);
        
        // Add the icon
        {
        	
            ImageView icon = new ImageView(context);
            // coinsImage selects the gold_iap_coins drawable; otherwise gold_iap_chest is used.
            icon.setImageDrawable(ImageManager.getImageDrawable(context, coinsImage ? "gold_iap_coins" : "gold_iap_chest"));

			icon.setLayoutParams(params);
            iconTextLayout.addView(icon);
        }
        
        // Add the quantity text on top of the icon
        {
	        TextView gold = new TextView(context);
	        FrameLayout.LayoutParams goldParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        
	        // Unit 0 sets the size in raw pixels: 12 times the ratio, so 18 px at a ratio of 1.5.
	        gold.setTextSize(0, 12.0f * CompatibilityTester.compatibilityRatio);
	        	        
	        // For qty 500 this reads "500 " followed by the translated word for Gold.
	        gold.setText(Integer.toString(qty) + " " + Translator.translate("Gold"));
	        gold.setTextColor(Color.YELLOW);
	        // Bottom-centre gravity inside the FrameLayout places the label over the lower edge of
	        // the icon, raised by a 2-unit scaled bottom margin.
	        goldParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	        goldParams.setMargins(0, 0, 0, (int)(2.0f * CompatibilityTester.compatibilityRatio));
	        gold.setLayoutParams(goldParams);
	        iconTextLayout.addView(gold);
        }
        
        this.addView(iconTextLayout);
        
        // CENTER <product desc>
        LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        productParams.gravity = Gravity.CENTER;
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setLayoutParams(productParams);

        {
	        // Add the product name at the top.
	        TextView productTextView = new TextView(context);
	
	        productTextView.setText(product);
	        productTextView.setTextColor(Color.BLACK);
	        productTextView.setTypeface(ValorTypeface.getTrajan());
	        productTextView.setTextSize(0, ValorFontSize.kSmallText.size()); 
	        productTextView.setGravity(Gravity.CENTER);
	
	        LinearLayout.LayoutParams productTextParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
	        productTextView.setLayoutParams(productTextParams);
	        
	        textLayout.addView(productTextView);
        }
        
        // Add the subtitle text below the product name (if we have it)
        if (null != subtitle) {
	        TextView subTextView = new TextView(context);
	
	        subTextView.setText(subtitle);
	        subTextView.setTextColor(Color.BLACK);
	        subTextView.setTypeface(ValorTypeface.getTrajan());
	        subTextView.setTextSize(0, ValorFontSize.kSmallText.size()); 
	        subTextView.setGravity(Gravity.CENTER);
	
	        LinearLayout.LayoutParams subTextParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
	        subTextView.setLayoutParams(params);
	        
	        textLayout.addView(subTextView);
        }
        
        this.addView(textLayout);
        
        // ON THE RIGHT <buy button>
        {
        	mBuyButton = new Button(context);

            mBuyButton.setBackgroundDrawable(ImageManager.getButtonDrawable(context, "buy_gold_button"));
            
	        LinearLayout.LayoutParams buyButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
	        buyButtonParams.gravity = Gravity.CENTER_VERTICAL;
	        mBuyButton.setLayoutParams(buyButtonParams);
	
	        this.addView(mBuyButton);
        }
    }
    
    @Override
    public void setOnClickListener(OnClickListener l) {
    	// mBuyButton is assigned only in the constructor, so the listener lands on the button
    	// alone and the row itself gets no click listener through this method.
    	mBuyButton.setOnClickListener(l);
    }
    
    private Button mBuyButton;
    
}
