/*
 * Builds the game's modal prompt in code: a background image holding a title, an optional sad or
 * happy picture, body text and one button, with a close icon overlaid at the top-left. getDialog
 * takes missing text from the per-type presets in getBundle, or from getDefaultBundle when no
 * bundle is given. It then lays out the views with spacing scaled by
 * CompatibilityTester.compatibilityRatio and returns the dialog without showing it.
 */
package com.brimevio.valor;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ValorDialog {
	
	/**
	 * These type ids are passed to getDialog; getBundle maps each one to preset texts, and any
	 * other number gets a placeholder set.
	 */
	final public static int CANCEL_QUEUE_ENTRY = 0;
	
	final public static int ERROR = 1;
	final public static int CUSTOM = 2;
	final public static int QUEUE = 3;
	final public static int QUEUE_NO_EXTENDER = 4;
	final public static int MASS_SCHOLARSHIPS = 5;
	
	/**
	 * ERROR and CUSTOM get identical presets with no body key, so their body comes only from the
	 * caller's bundle; every other branch supplies all four keys.
	 */
	private Bundle getBundle(int _type) {
		
		Bundle b = new Bundle();
		
		if (_type == CANCEL_QUEUE_ENTRY) {
			b.putString("title", "CANCEL");
			b.putString("body", "Are you sure?");
			b.putString("image", "happy");
			b.putString("button", "Yes");
		} else if (_type == ERROR) {
			b.putString("title", "ERROR");
			b.putString("image", "sad");
			b.putString("button", "OK");
			
		} else if (_type == CUSTOM) {
			b.putString("title", "ERROR");
			b.putString("image", "sad");
			b.putString("button", "OK");
			
		} else if (_type == QUEUE) {
			b.putString("title", "Extend?");
			b.putString("image", "happy");
			b.putString("body", "You reached the max queue capacity.");
			b.putString("button", "Increase Queue");
			
		} else if (_type == QUEUE_NO_EXTENDER) {
			b.putString("title", "Queue Full");
			b.putString("image", "happy");
			b.putString("body", "You reached the max queue capacity.");
			b.putString("button", "OK");
			
		} else if (_type == MASS_SCHOLARSHIPS) {
			b.putString("title", "Activate Premium?");
			b.putString("image", "happy");
			b.putString("body", "This action requires activation of the Mass Scholarship premium.");
			b.putString("button", "Activate");
			
		} else {
			b.putString("title", "I am your title");
			b.putString("body", "This is a very long body that will flow over the window space allowed.");
			b.putString("image", "happy");
			b.putString("button", "button");
		}
		
		
		return b;
	}
	
	/**
	 * Used only when no bundle is passed; it ignores the dialog type.
	 */
	private Bundle getDefaultBundle() {

		Bundle b = new Bundle();
		b.putString("title", "Hello");
		b.putString("body", " ");
		b.putString("image", "happy");
		b.putString("button", "button");
		
		return b;
	}
	
	private PMActivity mCtx;
	
	public ValorDialog(PMActivity _ctx) {
		mCtx = _ctx;
	}
	

	// The dialog type is stored in the bundle as "which_dialog".
	public Dialog getDialog(int whichDialog, Bundle b) {
		
		if (b == null) {
			b = getDefaultBundle();
		} else {
			// fill in the preset texts for this dialog type
			if (b.getString("title") == null) {
				// The merge happens only when the caller gave no title, and putAll replaces any
				// body, image or button the caller had set with the preset values. A bundle that
				// already has a title is used as is, and its missing keys are not filled.
				b.putAll(getBundle(whichDialog));
			}
		}

		// When a bundle was passed in, this writes into the caller's object.
		b.putInt("which_dialog", whichDialog);
		
		float mDensity = CompatibilityTester.compatibilityRatio;
		// Base spacing unit: 4 px scaled by the device ratio. A ratio of 1.5 gives a padding of 6,
		// so the window is 24 px wider and 12 px taller than the background's intrinsic size.
		int padding = (int) (4 * mDensity);
		
		Drawable mDrawable = ImageManager.getImageDrawable(mCtx, "prompt_bg");
		
		final Dialog dialog = new Dialog(mCtx, R.style.ValorDialog);
		dialog.getWindow().setLayout( mDrawable.getIntrinsicWidth() + padding * 4 , mDrawable.getIntrinsicHeight() + padding * 2);
		
		FrameLayout fl = new FrameLayout(mCtx);
		fl.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout container = new LinearLayout(mCtx);

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER;
		container.setLayoutParams(flp);
		
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundDrawable(mDrawable);
		
		// set title
		TextView tv = new TextView(mCtx);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.setMargins(0, padding * 5, 0, padding);
		tv.setLayoutParams(lp);
		
		tv.setText((String) b.get("title"));
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		tv.setTypeface(ValorTypeface.getTrajan());
		
		container.addView(tv);
		
		
		
		//---- IMAGE
		Drawable auroraDrawable = null;
		// Only "sad" and "happy" add a picture; any other string leaves it out of the layout.
		if (((String)b.get("image")).equals("sad")) {
			auroraDrawable = ImageManager.getImageDrawable(mCtx, "sad_prompt_img");
		} else if (((String)b.get("image")).equals("happy")) {
			auroraDrawable = ImageManager.getImageDrawable(mCtx, "happy_prompt_img");
		}
		if (auroraDrawable != null) {
			
			ImageView v = new ImageView(mCtx);
			v.setBackgroundDrawable(auroraDrawable);
			
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			lp.setMargins(0, 0, 0, padding);
			v.setLayoutParams(lp);
			
			container.addView(v);
		}
		
		//--- Content
		TextView txt = new TextView(mCtx);
		txt.setHorizontallyScrolling(false);
		
		txt.setText((String) b.get("body"));
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		txt.setTextColor(Color.BLACK);
		txt.setTypeface(ValorTypeface.getTrebuchet());
		
		txt.setGravity(Gravity.CENTER);
		// Weight 1 with fill-parent size lets the body take the space left between the picture and
		// the button, and turning off horizontal scrolling lets long text wrap.
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		lp.setMargins((int) (4.5 * padding), padding, (int) (4.5 * padding), padding);
		txt.setLayoutParams(lp);
		
		container.addView(txt);
		
		
		
		//---- BUTTON
		Button b2 = new Button(mCtx);
		b2.setTag("dialog");
		// This button only dismisses; unlike the close icon, it neither calls the activity's
		// onClick nor sets mDialogCancelled.
		b2.setOnClickListener(new OnClickListener () {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		b2.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "error_btn"));
		b2.setGravity(Gravity.CENTER);
		b2.setText((String) b.get("button"));
		b2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		b2.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
		b2.setTypeface(ValorTypeface.getTrajan());
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.bottomMargin = padding * 5;
		b2.setLayoutParams(lp);
		
		container.addView(b2);

		fl.addView(container);
		
		ImageView xButton = new ImageView(mCtx);
		xButton.setImageDrawable(ImageManager.getButtonDrawable(mCtx, "prompt_x_btn"));
		FrameLayout.LayoutParams flpx = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flpx.gravity = Gravity.TOP | Gravity.LEFT;
		xButton.setLayoutParams(flpx);
		// Before dismissing, the close icon calls the activity's onClick with a null view and
		// marks the dialog as cancelled on the activity.
		xButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCtx.onClick(null);
				mCtx.mDialogCancelled = true;
				dialog.dismiss();
			}
		});
		
		fl.addView(xButton);
		
		dialog.setContentView(fl);
		
		return dialog;
		
	}
	
}
