/*
 * Lets a guild admin choose one relation type for the tag passed in the "tag" extra and send it to
 * the server. Three checkbox rows act as a radio group through the shared mRadio and mSelected
 * fields. The Create button maps mSelected to a type letter and launches "g/add_diplomacy" at
 * immediate priority, and GuildDiplomacyAdapter handles the reply. A dialog that is dismissed
 * without being cancelled passes its bundle to dialogReceiver.
 */
package com.brimevio.valor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildDiplomacySettingsActivity extends PMActivity {
	/**
	 * mRadio is the checked checkbox or null; mSelected is the key of the checked row, or -1 when
	 * none is checked.
	 */
	private ImageView mRadio;
	private Drawable checkboxOnDrawable, checkboxOffDrawable;
	private String mGuildTag;
	private int mSelected = -1;
	
	private GuildDiplomacyAdapter mAdapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!mStartingIntro) {
			// The starting intent must carry extras; GuildDiplomacyActivity always puts the "tag"
			// string.
			mGuildTag = getIntent().getExtras().getString("tag");
			
			mAdapter = new GuildDiplomacyAdapter(this);
			// Both drawables must be loaded before doLayout, because each row sets them on its
			// checkbox.
			checkboxOnDrawable = ImageManager.getImageDrawable(this, "checkbox_on_btn");
			checkboxOffDrawable = ImageManager.getImageDrawable(this, "checkbox_off_btn");
			doLayout();
		}
	}
	
	/**
	 * key is one of GuildDiplomacyActivity.ALLY, NAP or ENEMY, and it becomes mSelected when this
	 * row is checked.
	 */
	protected ViewGroup doBooleanOptionRow(String text, final int key) {
		LinearCellView allyRow = new LinearCellView(this);
		allyRow.setOrientation(LinearLayout.HORIZONTAL);
		allyRow.setPadding(0, pad, 0, pad);
		LinearLayout.LayoutParams allyRowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		allyRow.setGravity(Gravity.CENTER);
		allyRow.setLayoutParams(allyRowParams);
		TextView allyTV = new TextView(this);
		allyTV.setText(text);
		allyTV.setTextColor(Color.BLACK);
		allyTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		allyTV.setTypeface(ValorTypeface.getTrebuchet());
		allyTV.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams allyTVParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		allyTV.setLayoutParams(allyTVParams);
		allyRow.addView(allyTV);
		
		final ImageView allyRadio = new ImageView(this);
		allyRadio.setImageDrawable(checkboxOffDrawable);
		allyRadio.setPadding(pad, pad, pad, pad);
		allyRadio.setScaleType(ScaleType.CENTER);
		LinearLayout.LayoutParams allyRadioParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F);
		allyRadio.setLayoutParams(allyRadioParams);
		// Checkboxes behave like radio buttons: checking one unchecks the previously checked one.
		allyRadio.setOnClickListener(new OnClickListener() {
			// Each row keeps its own checked flag; the shared fields only track which row is
			// checked.
			private boolean clicked = false;
			
			@Override
			public void onClick(View view) {
				// Example: checking NAP while Ally is checked turns NAP on, then clicks Ally,
				// whose listener turns it off and sets mSelected to -1 and mRadio to null. Only
				// after that does NAP set mRadio and mSelected, so the order of these steps keeps
				// the new choice.
				if (!clicked) {
					((ImageView) view).setImageDrawable(checkboxOnDrawable);
					if (mRadio != null)
						mRadio.performClick();
					
					mRadio = (ImageView) view;
					clicked = true;
					mSelected = key;
				} else {
					((ImageView) view).setImageDrawable(checkboxOffDrawable);
					mSelected = -1;
					mRadio = null;
					clicked = false;
				}
			}
			
		});
		// When the rows are rebuilt while mSelected already holds this key, the selection is
		// checked again on the new checkbox.
		if (mSelected == key)
			allyRadio.performClick();
		allyRow.addView(allyRadio);
		
		return allyRow;
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
		mTitleBar = new TitleBar(this, Translator.translate("Diplomacy"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView top = new ImageView(this);
		top.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(top);
		
		LinearLayout allyRow = (LinearLayout) doBooleanOptionRow(Translator.translate("Ally"), GuildDiplomacyActivity.ALLY);
		mCellLayout.addView(allyRow);
		
		LinearLayout napRow = (LinearLayout) doBooleanOptionRow(Translator.translate("NAP"), GuildDiplomacyActivity.NAP);
		mCellLayout.addView(napRow);
		
		LinearLayout enemyRow = (LinearLayout) doBooleanOptionRow(Translator.translate("Enemy"), GuildDiplomacyActivity.ENEMY);
		mCellLayout.addView(enemyRow);
		
		Button button = new Button(this);
		button.setText("Create");
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		button.setTypeface(ValorTypeface.getTrajan());
		button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		button.setShadowLayer(0.1F, 0, 1.0F, Color.argb(77, 255, 255, 255));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
		layoutParams.setMargins(0, pad, 0, pad);
		button.setLayoutParams(layoutParams);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createDiplomacy();
				
			}
			
		});
		mCellLayout.addView(button);
		
		setLayout();
	}
	
	private void createDiplomacy() {
		HashMap<String, Object> args = new HashMap<String, Object>();
		
		// The -1 "nothing checked" value falls to the default branch, which shows an error and
		// sends no request.
		switch (mSelected) {
			case GuildDiplomacyActivity.ALLY:
				args.put("type", "a");
				break;
				
			case GuildDiplomacyActivity.ENEMY:
				args.put("type", "e");
				break;
				
			case GuildDiplomacyActivity.NAP:
				args.put("type", "n");
				break;
	
			default:
				Bundle bundle = new Bundle();
				bundle.putString("body", Translator.translate("guild_diplomacy_no_type"));
				showDialog(ValorDialog.ERROR, bundle);
				return;
		}
		
		args.put("tag", mGuildTag);
		args.put("close_on_success", "true");
		skipNextMusicResume = true;
		Connection conn = new Connection(mAdapter, "base_server", "g/add_diplomacy", args);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}
	
	
	@Override
	public Dialog onCreateDialog(final int whichDialog, final Bundle bundle) {
		ValorDialog valorDialog = new ValorDialog(this);
		Dialog dialog = valorDialog.getDialog(whichDialog, bundle);
		
		dialog.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A cancelled dialog sets the flag first, so it skips dialogReceiver and
				// removeDialog; the flag is then reset for the next dialog.
				if (!mDialogCancelled) {
					dialogReceiver(bundle);
					removeDialog(whichDialog);
				}
				mDialogCancelled = false;
			}
		});
		
		dialog.setOnCancelListener(new OnCancelListener() {
		 	@Override
			public void onCancel(DialogInterface dialog) {
		 		mDialogCancelled = true;
			}
		});
		return dialog;
	}
}
