/*
 * Builds one notification row in code: a fixed-size image box on the left and, filling the
 * remaining width, a column with the message text above a short row that holds a small category
 * icon and the date. All sizes scale with CompatibilityTester.compatibilityRatio. Callers fill the
 * row through the setters and attach its model with setModel so a click handler can read it back.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.petebevin.markdown.MarkdownProcessor;

public class NotificationCell extends LinearCellView {
	
	/**
	 * The int casts truncate: with a ratio of 1.33 these give an image box of 133 by 119, padding
	 * of 5 and an icon row 37 high.
	 */
	private static final int IMAGE_RATIO_WIDTH = (int)(CompatibilityTester.compatibilityRatio * 100);
	private static final int IMAGE_RATIO_HEIGHT = (int)(CompatibilityTester.compatibilityRatio * 90);
	private static final int LAYOUT_PADDING = (int)(CompatibilityTester.compatibilityRatio * 4);
	private static final int MINICON_RATIO_HEIGHT = (int)(CompatibilityTester.compatibilityRatio * 28);
	
    protected NotificationModel mModel;
    
    private ImageView mImage;
    private TextView mText;
    private TextView mDate;
    private ImageView mMinicon;
    
    public NotificationCell(Context context) {
        super(context);
		
        // NotificationActivity.onClick uses this tag to tell notification rows apart from other
        // clicked views.
        this.setTag("notification_item");
        
        FrameLayout imageView = new FrameLayout(context);
        // The frame keeps a fixed size while the image inside wraps its content, centered, with
        // FIT_XY stretching the drawable to the image's bounds.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(IMAGE_RATIO_WIDTH, IMAGE_RATIO_HEIGHT));
	    FrameLayout.LayoutParams imageViewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
	    		FrameLayout.LayoutParams.WRAP_CONTENT);
	    imageViewLayout.gravity = Gravity.CENTER;
    	mImage = new ImageView(context);
        mImage.setScaleType(ScaleType.FIT_XY);
        mImage.setLayoutParams(imageViewLayout);
	    imageView.addView(mImage);
	    
	    addView(imageView);
	    
	    // right pane
	    LinearLayout rightPane = new LinearLayout(context);
	    final LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    // Weight 1 gives the right pane all the width left after the fixed image box.
	    lp.weight = 1.0f;
	    rightPane.setLayoutParams(lp);
	    
	    LinearLayout infoTextView2 = new LinearLayout(context);
	    final LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    lp1.weight = 1;
	    infoTextView2.setLayoutParams(lp1);
	    infoTextView2.setOrientation(LinearLayout.VERTICAL);
	    
	    final int padding = LAYOUT_PADDING;
	    
	    LinearLayout infoTextView = new LinearLayout(context);
	    LayoutParams infoTextViewLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    infoTextViewLayout.setMargins(padding, padding, padding, 0);
	    // The text area takes the column's leftover height, while the icon and date row below
	    // keeps its fixed MINICON_RATIO_HEIGHT.
	    infoTextViewLayout.weight = 1.0f;
	    infoTextView.setLayoutParams(infoTextViewLayout);
	    
		mText = new TextView(getContext());
	    final LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    lp2.gravity = Gravity.CENTER_VERTICAL;
	    lp2.weight = 1;
	    mText.setLayoutParams(lp2);
	    mText.setTextColor(Color.BLACK);
	    mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	    mText.setTypeface(ValorTypeface.getTrebuchet());
	    mText.setPadding(padding, padding, padding, padding);
	    
	    infoTextView.addView(mText);
	    infoTextView2.addView(infoTextView);
	    
	    LinearLayout infoTextView3 = new LinearLayout(context);
	    final LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MINICON_RATIO_HEIGHT);
	    infoTextView3.setLayoutParams(lp3);
	    infoTextView3.setOrientation(LinearLayout.HORIZONTAL);
	    infoTextView3.setPadding(padding, padding, padding, padding);
	    
	    mMinicon = new ImageView(context);
	    // The minicon reuses the image's centered wrap-content parameters.
	    mMinicon.setLayoutParams(imageViewLayout);
	    
	    mDate = new TextView(context);
	    mDate.setTextColor(Color.GRAY);
	    mDate.setPadding(padding, 0, 0, 0);
	    mDate.setTypeface(ValorTypeface.getTrebuchet());
	    mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
	    
	    infoTextView3.addView(mMinicon);
	    infoTextView3.addView(mDate);
	    
	    infoTextView2.addView(infoTextView3);
	    rightPane.addView(infoTextView2);

	    addView(rightPane);
    }
    
    public void setModel(NotificationModel model) {
    	mModel = model;
    }
    
    public void setText(String text) {
    	 // Text is treated as markdown, turned into HTML and then into styled spans, so markdown
    	 // syntax in a notification shows as formatting.
    	 MarkdownProcessor processor = new MarkdownProcessor();
         String html = processor.markdown(text);
         mText.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
    }
    
    public String getText() {
            return mText.getText().toString();
    }
    
    public void setImage(Drawable image) {
            mImage.setImageDrawable(image);
    }
    
    public void setDate(String date) {
            mDate.setText(date);
    }
    
    public void setMinicon(Drawable image) {
            mMinicon.setImageDrawable(image);
    }
    
    public void setIsRead(Boolean isRead) {
        // Read rows are dimmed to half opacity, alpha 127 of 255, for both text and image; unread
        // rows stay fully opaque.
        mText.setTextColor(isRead==true ? Color.argb(127,0,0,0) : Color.BLACK);
        mImage.setAlpha(isRead==true ? 127 : 255);
    }
}
