/*
 * Builds one inbox row as a horizontal LinearCellView: an unread marker, a title with an optional
 * subject under it, a date over a time, and a trailing arrow image. The views are made once in the
 * constructor, and the setters change only text, color, visibility or the right image. Spacing and
 * widths scale by CompatibilityTester.compatibilityRatio.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MailReportCell extends LinearCellView {
	private TextView mTitle;
	private TextView mDate;
	private TextView mTime;
	private TextView mSubject;
	private ImageView mImage;
	private ImageView mReadImage;
	public MailReportCell(Context context) {
		super(context);
		int defaultColor = context.getResources().getColor(R.color.newScrollColor);
		Typeface defaultFont = ValorTypeface.getTrebuchet(); 
		// Base spacing of 4 units scaled to the screen, used for margins and padding in the row;
		// for example, ratio 1.5 gives 6 px.
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);
		mReadImage = new ImageView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.setMargins(pad, pad, pad, pad);
		mReadImage.setLayoutParams(lp);
		// The marker starts visible; setRead hides it for read entries.
		mReadImage.setImageDrawable(ImageManager.getImageDrawable(context, "mail_report_new_img"));
		addView(mReadImage);
		LinearLayout leftSection = new LinearLayout(context);
		leftSection.setOrientation(LinearLayout.VERTICAL);
		// Weight 1.0 gives the left section the width left over by the date column and the images,
		// which keep their wrap-content size.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		llp.gravity = Gravity.CENTER_VERTICAL;
		leftSection.setLayoutParams(llp);
		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER_VERTICAL);
		mTitle.setTextColor(defaultColor);
		mTitle.setTypeface(defaultFont);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTitle.setPadding(0,pad,pad,pad);
		leftSection.addView(mTitle);
		mSubject = new TextView(context);
		mSubject.setTextColor(defaultColor);
		mSubject.setTypeface(defaultFont);
		mSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mSubject.setPadding(0,0,pad,pad);
		// Hidden until setSubject gets a non-empty value, so report rows show only the title.
		mSubject.setVisibility(View.GONE);
		leftSection.addView(mSubject);
		addView(leftSection);
		
		LinearLayout rightSection = new LinearLayout(context);
		rightSection.setOrientation(LinearLayout.VERTICAL);
		mDate = new TextView(context);
		mDate.setTextColor(defaultColor);
		mDate.setTypeface(defaultFont);
		mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		// The date's top padding and the time's bottom padding are doubled, 8 units before
		// scaling.
		mDate.setPadding(pad,pad*2,0,0);
		rightSection.addView(mDate);
		mTime = new TextView(context);
		mTime.setTextColor(defaultColor);
		mTime.setTypeface(defaultFont);
		mTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTime.setGravity(Gravity.RIGHT);
		mTime.setPadding(pad,0,0,pad*2);
		rightSection.addView(mTime);
		addView(rightSection);
		
		mImage = new ImageView(context);
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ilp.gravity = Gravity.CENTER;
		ilp.setMargins(pad, pad, pad, pad);
		mImage.setLayoutParams(ilp);
		mImage.setImageDrawable(ImageManager.getImageDrawable(context, "tan_arrow_img"));
		addView(mImage);
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	public String getTitle() {
		return mTitle.getText().toString();
	}
	
	/**
	 * Fills the lower, right-aligned view; setDate fills the upper one.
	 */
	public void setTime(String date) {
		mTime.setText(date);
	}
	
	public void setDate(String time) {
		mDate.setText(time);
	}
	
	public void setTitleColor(int color) {
		mTitle.setTextColor(color);
	}

	public void setSubject(String subject) {
		// Null or empty hides the line and leaves the old text in the view, so getSubject can
		// still return it.
		if(subject == null || subject.equals("")) {
			mSubject.setVisibility(GONE);
		} else {
			mSubject.setText(subject);
			mSubject.setVisibility(VISIBLE);
		}
	}
	
	public String getSubject() {
		return mSubject.getText().toString();
	}
	
	public void setRead(Boolean read) {
		// INVISIBLE instead of GONE keeps the marker's space, so titles line up across read and
		// unread rows.
		mReadImage.setVisibility(read ? View.INVISIBLE : View.VISIBLE);
	}
	
	public void setRightImage(String imageName) {
		ViewGroup.LayoutParams lp = mImage.getLayoutParams();
		// The width is set to 20 scaled units before any image change; a null name, or an image
		// ImageManager does not return, keeps the current arrow.
		lp.width = (int) (20 * CompatibilityTester.compatibilityRatio);
		if (imageName != null) {
			Drawable d = ImageManager.getImageDrawable(getContext(), imageName);
			if (d != null) {
				mImage.setImageDrawable(d);
			}
		}
	}

}
