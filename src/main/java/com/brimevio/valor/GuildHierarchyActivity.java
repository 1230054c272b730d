/*
 * Shows an edit screen for one guild member's rank. It has four rank rows, Warlord, General,
 * Captain and Warrior, and each row ends in an image button. The four buttons act as one radio
 * group whose choice is kept in mSelected as 0 to 3, or -1 when none is checked. The member id and
 * starting rank come from the launching intent, and they must be read, along with the checkbox
 * images, before the layout is built. Kick and Save each open a confirmation dialog. Closing that
 * dialog without cancelling sends a server request, chosen by the dialog's title, that either
 * kicks the member or sets their level to mSelected.
 */
package com.brimevio.valor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildHierarchyActivity extends PMActivity {
	/**
	 * The rank button that is checked now, or null. Each rank listener clicks it to uncheck the
	 * previous choice before taking its place.
	 */
	private ImageButton mRadio;
	/**
	 * mUserId is sent as "user_id" with both requests. mSelected is the rank index (0 Warlord, 1
	 * General, 2 Captain, 3 Warrior, -1 none) and is sent as "level" on Save.
	 */
	private int mUserId,mSelected;
	/**
	 * The checked and unchecked images shared by all four rank buttons.
	 */
	private Drawable mCheckboxOn, mCheckboxOff;

	/**
	 * When mStartingIntro is set, no extras are read and no layout is built here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(!mStartingIntro){
            Bundle extras = getIntent().getExtras();
            mUserId = extras.getInt("id");
            // Bundle.getInt returns 0 for a missing key, so an intent without "level" starts with
            // Warlord checked, and one without "id" targets user 0.
            mSelected = extras.getInt("level");
            
            // These must be loaded before doLayout, because each rank button's first image and the
            // initial simulated click read these fields.
            mCheckboxOn = ImageManager.getImageDrawable(this, "checkbox_on_btn");
            mCheckboxOff = ImageManager.getImageDrawable(this, "checkbox_off_btn");
            
            doLayout();
        }
	}
	
	/**
	 * Builds the screen from top to bottom. The background, title bar and divider go on
	 * mContentView; the rank rows, privilege lines and button row go on mCellLayout; setLayout()
	 * runs last. Only the title passes through Translator, and every other label is a fixed
	 * English string.
	 */
	@Override protected void doLayout()
	{
		super.doLayout();
	
        mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
        
        mTitleBar = new TitleBar(this,Translator.translate("Edit Member"),PMTime.timeDelta);
        mContentView.addView(mTitleBar);
        
        ImageView titleDiv=new ImageView(this);
        titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(titleDiv);
        
        TextView rank;
        ImageView rankIcon;
        ImageButton citySelector1;
        // Full width with weight 1.0. Rows two to four reuse this same LayoutParams instance, so
        // changing it changes all four rows.
        LinearLayout row=new LinearLayout(this);
        {
	        row.setOrientation(LinearLayout.HORIZONTAL);
	        row.setPadding(0,pad,0,pad);
	        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1.0f);
	        row.setLayoutParams(lp);
	        
	        rank=new TextView(this);
	        {
		        rank.setText("Warlord");
		        rank.setTextColor(Color.BLACK);
		        rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		        rank.setPadding(pad, pad, pad, pad);
		        rank.setTypeface(ValorTypeface.getTrebuchet());
		        LinearLayout.LayoutParams textlp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		        textlp.gravity=Gravity.CENTER;
		        rank.setLayoutParams(textlp);
	        }
	        row.addView(rank);
	        
	        rankIcon=new ImageView(this);
	        {
	        	rankIcon.setImageDrawable(ImageManager.getImageDrawable(this, "guild_warlord_img"));
	        	rankIcon.setPadding(pad, 0, pad, 0);
	        	LinearLayout.LayoutParams iconlp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
	        	iconlp.gravity=Gravity.CENTER;
		        rankIcon.setLayoutParams(iconlp);
	        }
	        row.addView(rankIcon);	        

	        // A zero-width spacer with weight 1 takes the leftover width and pushes the checkbox
	        // to the right edge of the row.
	        row.addView(new View(this), new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));

	        ImageButton citySelector = new ImageButton(this);
	        {
	        	// The null background leaves only the checkbox image visible on the button.
	        	citySelector.setBackgroundDrawable(null);
	        	citySelector.setImageDrawable(mCheckboxOff);
	        	citySelector.setScaleType(ScaleType.CENTER);
	        	// Each button keeps its own clicked flag. When turned on, it shows the checked
	        	// image and then clicks the previously checked button, whose listener unchecks it
	        	// and sets mSelected to -1 and mRadio to null. Only after that does this button
	        	// claim mRadio and its index, so that order must stay. For example, with General
	        	// checked (mSelected 1), tapping Warlord makes General's listener set -1 and null,
	        	// and then Warlord sets mSelected to 0. Tapping a checked button again unchecks it
	        	// and leaves mSelected at -1.
	        	citySelector.setOnClickListener( new OnClickListener() {
	        		private boolean clicked=false;
	        		public void onClick(View v) {
	        			if(!clicked) {
	        				((ImageButton)v).setImageDrawable(mCheckboxOn);
	        				if(mRadio!=null)
	        					mRadio.performClick();
	        				mRadio=(ImageButton)v;
	        				clicked=true;
	        				mSelected=0;
	        			} else {
	        				((ImageButton)v).setImageDrawable(mCheckboxOff);
	        				mSelected=-1;
	        				mRadio=null;
	        				clicked=false;
	        			}
	        		}
	        	});
	        	// Restores the starting rank by simulating a tap. On the first layout mRadio is
	        	// still null, so nothing else gets unchecked. If mSelected is outside 0 to 3, no
	        	// box starts checked.
	        	if(mSelected==0)
	        		citySelector.performClick();
	        	LinearLayout.LayoutParams citySelectorlp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.0f);
	        	citySelectorlp.gravity=Gravity.CENTER;
	        	citySelector.setLayoutParams(citySelectorlp);
	        }
	        row.addView(citySelector);
        }
        // The privilege lines that follow are plain labels with no click handling.
        mCellLayout.addView(row);
        
        TextView dash=new TextView(this);
        {	
	        dash.setText("- Promote / Demote Members");
	        dash.setTextColor(Color.BLACK);
	        dash.setPadding(pad, pad, pad, pad);
	        dash.setTypeface(ValorTypeface.getTrebuchet());
	        dash.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        }
        mCellLayout.addView(dash);
        
        TextView dash1=new TextView(this);
        {
	        dash1.setText("- Disband Guild");
	        dash1.setTextColor(Color.BLACK);
	        dash1.setPadding(pad, pad, pad, pad);
	        dash1.setTypeface(ValorTypeface.getTrebuchet());
	        dash1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        }
        mCellLayout.addView(dash1);
        
        TextView dash2=new TextView(this);
        {
	        dash2.setText("- General and Captain Privileges");
	        dash2.setTextColor(Color.BLACK);
	        dash2.setPadding(pad, pad, pad, pad);
	        dash2.setTypeface(ValorTypeface.getTrebuchet());
	        dash2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        }
        mCellLayout.addView(dash2);
        
        LinearLayout row1=new LinearLayout(this);
        {
	        row1.setOrientation(LinearLayout.HORIZONTAL);
	        row1.setGravity(Gravity.CENTER);
	        // Shares the first row's LayoutParams instance: full width, weight 1.0.
	        row1.setLayoutParams(row.getLayoutParams());
	        
	        TextView rank1=new TextView(this);
	        {
		        rank1.setText("General");
		        rank1.setPadding(pad, pad, pad, pad);
		        rank1.setTextColor(Color.BLACK);
		        rank1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		        rank1.setTypeface(ValorTypeface.getTrebuchet());
		        // Reuses the Warlord label's params, which are centred with no weight.
		        rank1.setLayoutParams(rank.getLayoutParams());
	        }
	        row1.addView(rank1);
	        
	        ImageView rankIcon1=new ImageView(this);
	        {
	        	rankIcon1.setPadding(pad, pad/2, pad, pad/2);
	        	rankIcon1.setBackgroundDrawable(ImageManager.getImageDrawable(this, "guild_general_img"));
	        	// Reuses the Warlord icon's centred params. Unlike Warlord, this icon is set as a
	        	// background, which is drawn to fill the view's bounds.
	        	rankIcon1.setLayoutParams(rankIcon.getLayoutParams());
            }
	        row1.addView(rankIcon1);	
	        
	        row1.addView(new View(this), new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));

	        citySelector1 = new ImageButton(this);
	        {
	        	citySelector1.setBackgroundDrawable(null);
	        	citySelector1.setImageDrawable(mCheckboxOff);
	        	citySelector1.setScaleType(ScaleType.CENTER);
	        	// The same toggle as Warlord's listener, but it records index 1.
	        	citySelector1.setOnClickListener( new OnClickListener() {
	        		private boolean clicked=false;
	        		public void onClick(View v) {
	        			if(!clicked) {
	        				((ImageButton)v).setImageDrawable(mCheckboxOn);
	        				if(mRadio!=null)
	        					mRadio.performClick();
	        				mRadio=(ImageButton)v;
	        				clicked=true;
	        				mSelected=1;
	        			} else {
	        				((ImageButton)v).setImageDrawable(mCheckboxOff);
	        				mSelected=-1;
	        				mRadio=null;
	        				clicked=false;
	        			}
	        		}
	        	});
	        	if(mSelected==1)
	        		citySelector1.performClick();
	        	LinearLayout.LayoutParams citySelectorlp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.0f);
	        	citySelectorlp.gravity=Gravity.CENTER;
	        	citySelector1.setLayoutParams(citySelectorlp);
	        }
	        row1.addView(citySelector1);
        }
        mCellLayout.addView(row1);
        
        TextView dash3=new TextView(this);
        {
	        dash3.setText("- Invite / Uninvite Members");
	        dash3.setTextColor(Color.BLACK);
	        dash3.setPadding(pad, pad, pad, pad);
	        dash3.setTypeface(ValorTypeface.getTrebuchet());
	        dash3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        }
        mCellLayout.addView(dash3);
        
        TextView dash4=new TextView(this);
        {
	        dash4.setText("- Diplomacy Privileges");
	        dash4.setTextColor(Color.BLACK);
	        dash4.setPadding(pad, pad, pad, pad);
	        dash4.setTypeface(ValorTypeface.getTrebuchet());
	        dash4.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        }
        mCellLayout.addView(dash4);
        
        TextView dash5=new TextView(this);
        {
	        dash5.setText("- Captain Privileges");
	        dash5.setTextColor(Color.BLACK);
	        dash5.setPadding(pad, pad, pad, pad);
	        dash5.setTypeface(ValorTypeface.getTrebuchet());
	        dash5.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        }
        mCellLayout.addView(dash5);
        
        LinearLayout row2=new LinearLayout(this);
        {
	        row2.setOrientation(LinearLayout.HORIZONTAL);
	        row2.setGravity(Gravity.CENTER);
	        row2.setLayoutParams(row1.getLayoutParams());
	        
	        TextView rank2=new TextView(this);
	        {
	        	rank2.setText("Captain");
	        	rank2.setTextColor(Color.BLACK);
	        	rank2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
	        	rank2.setPadding(pad, pad, pad, pad);
	        	rank2.setTypeface(ValorTypeface.getTrebuchet());
	        	rank2.setLayoutParams(rank.getLayoutParams());
	        }
	        row2.addView(rank2);
	        
	        ImageView rankIcon2=new ImageView(this);
	        {
	        	rankIcon2.setPadding(pad, 0, pad, 0);
	        	rankIcon2.setBackgroundDrawable(ImageManager.getImageDrawable(this, "guild_captain_img"));
		        rankIcon2.setLayoutParams(rankIcon.getLayoutParams());
            }
	        row2.addView(rankIcon2);	 
	        
	        row2.addView(new View(this), new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));

	        ImageButton citySelector2 = new ImageButton(this);
	        {
	        	citySelector2.setBackgroundDrawable(null);
	        	citySelector2.setImageDrawable(mCheckboxOff);
	        	citySelector2.setScaleType(ScaleType.CENTER);
	        	// The same toggle, with index 2. Here mSelected is set before the flag; what
	        	// matters is that both come after the performClick that clears the previous
	        	// choice.
	        	citySelector2.setOnClickListener( new OnClickListener() {
	        		private boolean clicked=false;
	        		public void onClick(View v) {
	        			if(!clicked) {
	        				((ImageButton)v).setImageDrawable(mCheckboxOn);
	        				if(mRadio!=null)
	        					mRadio.performClick();
	        				mRadio=(ImageButton)v;
	        				mSelected=2;
	        				clicked=true;
	        			} else {
	        				((ImageButton)v).setImageDrawable(mCheckboxOff);
	        				mSelected=-1;
	        				mRadio=null;
	        				clicked=false;
	        			}
	        		}
	        	});
	        	if(mSelected==2)
	        		citySelector2.performClick();
	        	// Shares citySelector1's params instance, which is centred with no weight.
	        	citySelector2.setLayoutParams(citySelector1.getLayoutParams());
	        }
	        row2.addView(citySelector2);
        }
        mCellLayout.addView(row2);
        
        TextView dash6=new TextView(this);
        {
	        dash6.setText("- Forum Admin Privileges");
	        dash6.setTextColor(Color.BLACK);
	        dash6.setPadding(pad, pad, pad, pad);
	        dash6.setTypeface(ValorTypeface.getTrebuchet());
	        dash6.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        }
        mCellLayout.addView(dash6);
        
        LinearLayout row3=new LinearLayout(this);
        {
        	row3.setOrientation(LinearLayout.HORIZONTAL);
        	row3.setGravity(Gravity.CENTER);
        	row3.setLayoutParams(row2.getLayoutParams());
	        
	        TextView rank3=new TextView(this);
	        {
		        rank3.setText("Warrior");
		        rank3.setTextColor(Color.BLACK);
		        rank3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		        rank3.setTypeface(ValorTypeface.getTrebuchet());
		        rank3.setPadding(pad, pad, pad, pad);
		        // Unlike the other rank labels, these params set no gravity.
		        LinearLayout.LayoutParams textlp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		        rank3.setLayoutParams(textlp);
	        }
	        row3.addView(rank3);
	        
	        ImageView rankIcon3=new ImageView(this);
	        {
	        	// No drawable is set on this icon; it only gets the shared icon params.
	        	rankIcon3.setLayoutParams(rankIcon.getLayoutParams());
            }
	        row3.addView(rankIcon3);	        
	        
	        row3.addView(new View(this), new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));
	        
	        ImageButton citySelector3 = new ImageButton(this);
	        {
	        	citySelector3.setBackgroundDrawable(null);
	        	citySelector3.setImageDrawable(mCheckboxOff);
	        	citySelector3.setScaleType(ScaleType.CENTER);
	        	// The same toggle, with index 3.
	        	citySelector3.setOnClickListener( new OnClickListener() {
	        		private boolean clicked=false;
	        		public void onClick(View v) {
	        			if(!clicked) {
	        				((ImageButton)v).setImageDrawable(mCheckboxOn);
	        				if(mRadio!=null)
	        					mRadio.performClick();
	        				mRadio=(ImageButton)v;
	        				clicked=true;
	        				mSelected=3;	        				
	        			} else {
	        				((ImageButton)v).setImageDrawable(mCheckboxOff);
	        				mSelected=-1;
	        				mRadio=null;
	        				clicked=false;
	        			}
	        		}
	        	});
	        	// Checks Warrior at start when the intent's level was 3.
	        	if(mSelected==3)
	        		citySelector3.performClick();
	        	LinearLayout.LayoutParams citySelectorlp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.0f);
	        	citySelectorlp.gravity=Gravity.CENTER;
	        	citySelector3.setLayoutParams(citySelectorlp);
	        }
	        row3.addView(citySelector3);
        }
        mCellLayout.addView(row3);
        
        TextView dash7=new TextView(this);
        {
	        dash7.setText("- Regular Guild Member");
	        dash7.setTextColor(Color.BLACK);
	        dash7.setPadding(pad, pad, pad, pad);
	        dash7.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
	        dash7.setTypeface(ValorTypeface.getTrebuchet());
        }
        mCellLayout.addView(dash7);
         
        LinearLayout buttonRow=new LinearLayout(this);
        {
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setPadding(0,pad,0,pad);
            // TableLayout.LayoutParams spanning the full width.
            TableLayout.LayoutParams buttonRowParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            buttonRow.setLayoutParams(buttonRowParams);

            Button kick=new Button(this);
            {
            	kick.setText("Kick From Guild");
            	kick.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
            	kick.setTypeface(ValorTypeface.getTrajan());
            	kick.setBackgroundDrawable(ImageManager.getImageDrawable(this, "medium_brown_btn"));
            	// A shadow 1 px below the text with radius 0.1, white at alpha 77 of 255 (about
            	// 30%).
            	kick.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
            	// Width wrap with weight 1.0, so Kick and Save split any extra width equally. Save
            	// reuses this same instance.
            	LinearLayout.LayoutParams buttonlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f);
                buttonlp.setMargins(pad, pad, pad, pad);
                buttonlp.gravity=Gravity.CENTER;
            	kick.setLayoutParams(buttonlp);
            	kick.setOnClickListener(new OnClickListener(){
            		public void onClick(View v) {
            			// This only asks for confirmation. The request is sent later from
            			// dialogReceiver once the dialog is dismissed.
            			doDialogKick();
            		}
            	});
            }
            buttonRow.addView(kick);
            
            Button save=new Button(this);
            {
            	save.setText("Save");
            	save.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
            	save.setTypeface(ValorTypeface.getTrajan());
            	save.setBackgroundDrawable(ImageManager.getImageDrawable(this, "medium_brown_btn"));
            	save.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
            	save.setLayoutParams(kick.getLayoutParams());
            	save.setOnClickListener(new OnClickListener(){
	           		public void onClick(View v) {
            			doDialogSave();
            		}
            	});
            }
            buttonRow.addView(save);
        }
        mCellLayout.addView(buttonRow);
        
        setLayout();
	}

	/**
	 * The "Save User" title is the key that dialogReceiver matches to send the level change, so
	 * both strings must change together.
	 */
	private void doDialogSave() {
		Bundle titleEtc = new Bundle();
		titleEtc.putString("title", "Save User");
		titleEtc.putString("image", "happy");
		titleEtc.putString("body", "Are you sure?");
		titleEtc.putString("button", "Yes");
		// Both confirmations use the same dialog id, ValorDialog.CUSTOM, and their bundle reaches
		// onCreateDialog.
		showDialog(ValorDialog.CUSTOM, titleEtc);
	}
	
	/**
	 * The "Kick User" title is the key that dialogReceiver matches to send the kick request.
	 */
	private void doDialogKick() {
		Bundle titleEtc = new Bundle();
		titleEtc.putString("title", "Kick User");
		titleEtc.putString("image", "sad");
		titleEtc.putString("body", "Are you sure?");
		titleEtc.putString("button", "Yes");
		showDialog(ValorDialog.CUSTOM, titleEtc);
	}

	/**
	 * Builds the dialog through ValorDialog and attaches listeners that capture this call's
	 * titleEtc. Android runs the cancel listener before the dismiss listener when a dialog is
	 * cancelled, so mDialogCancelled is already true when onDismiss checks it. A plain dismiss
	 * leaves it false and forwards the bundle.
	 */
	public Dialog onCreateDialog(final int whichDialog, final Bundle titleEtc)
	{
		final ValorDialog valorDialog=new ValorDialog(this);
		Dialog dialog=valorDialog.getDialog(whichDialog,titleEtc);		
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
		public void onDismiss(DialogInterface dialog)
			{
				if(!mDialogCancelled) {
					dialogReceiver(titleEtc);
				}
				// Removed after a cancel too: Android would otherwise reuse the dialog for id 2,
				// with its captured titleEtc, for the other confirmation.
				removeDialog(whichDialog);
				// Cleared so that the next dialog does not start out marked as cancelled.
				mDialogCancelled=false;
			}
		});
		dialog.setOnCancelListener(new Dialog.OnCancelListener() {
		public void onCancel(DialogInterface dialog)
			{
				mDialogCancelled=true;
			}
		});

		return dialog;
	}
	
	/**
	 * The superclass handler runs first. Then, unless the dialog was cancelled, this builds the
	 * request parameters: the member id from the intent and close_on_success set to "true".
	 */
	public void dialogReceiver(final Bundle titleEtc) {
		super.dialogReceiver(titleEtc);
		if(!mDialogCancelled) {
			HashMap<String, Object> hash=new HashMap<String, Object>();
			hash.put("user_id", mUserId);
			hash.put("close_on_success", "true");
			// An error dialog's bundle has no title: it sends nothing.
			if("Kick User".equals(titleEtc.getString("title"))) {
				skipNextMusicResume=true;
				Connection connection=new Connection(this, "base_server", "g/kick", hash);
				// Queued at IMMEDIATE_PRIORITY and launched at once against "base_server" with
				// path g/kick.
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			} else if("Save User".equals(titleEtc.getString("title"))) {
				// The level is mSelected at the moment of confirming. For example, Captain checked
				// gives 2, and no box checked gives -1.
				hash.put("level", mSelected);
				skipNextMusicResume=true;
				Connection connection=new Connection(this, "base_server", "g/set_access_level", hash);
				// Sent on the same server with path g/set_access_level.
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
		}
	}
}
