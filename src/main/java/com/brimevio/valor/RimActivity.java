/*
 * Shows the screen a player sees after losing or leaving a world, titled and worded by a reason
 * id. onCreate reads that id from the intent extras, installs the adapter and calls doLayout.
 * doLayout stacks the title, dividers, avatar and text, then adds up to three buttons. Whether
 * each button appears is decided by canWorldStartOver, areNewWorldsAvailable and
 * isUserInMultipleWorlds, all reading the delegate's "world" data. onClick dispatches on each
 * button's tag, and the back key is swallowed, so the buttons are the exits offered here.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Common;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class RimActivity extends PMActivity {
	
	/**
	 * Order matters: ids at or below RID_ABANDON share the general title and text, and only they
	 * can offer a start over.
	 */
	public static final int RID_CONQUERED = 0;
	public static final int RID_ABANDON = 1;
	public static final int RID_ELIMINATED = 2;
	public static final int RID_ENDED = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only when mStartingIntro is false; otherwise none of this screen is built.
		if(!mStartingIntro){
			addSystemMenu = false;
			delegate.inWorld = false;
			if(getIntent().getExtras()!=null){
				isWorldClosed = getIntent().getExtras().getBoolean("is_world_closed");
				// A closed world forces RID_ENDED whatever rimmed_id says, while missing extras
				// default to a conquered, open world.
				this.rimmedId = (isWorldClosed?RID_ENDED:getIntent().getExtras().getInt("rimmed_id"));
			} else{
				isWorldClosed = false;
				this.rimmedId = RID_CONQUERED;
			}
			mAdapter = new Adapter(this);
			// The same adapter goes to the base class and to the start-over connection created in
			// onClick.
			super.pmAdapter = mAdapter;
			showTutorialOkay = false;
			// These flags are set before doLayout runs, which builds the screen from them.
			super.addTopBar = false;
			super.addBottomBar = false;
			doLayout();
		}
	}
	
	protected void doLayout(){
		// The base layout is built first, and this screen's views are then appended to
		// mContentView in display order.
		super.doLayout();
		mContentView.setBackgroundResource(R.drawable.quest_popup_bg);
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);
		/*Title*/
		mTitleBar = new TitleBar(this, getRimTitle(this.rimmedId), PMTime.timeDelta, false);
		// INVISIBLE keeps the button's space in the title bar while hiding it.
		mTitleBar.leftButton.setVisibility(View.INVISIBLE);
		mContentView.addView(mTitleBar);
		/*Divider*/
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		/*Aurora's Avatar and Text*/
		LinearLayout topPart = new LinearLayout(this);
		ImageView aurora = new ImageView(this);
		aurora.setBackgroundDrawable(ImageManager.getImageDrawable(this, "npc_transparent_img"));
		topPart.addView(aurora);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; with weight 1, the text fills the width
		// left beside the avatar.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2, 1.0f);
		params.gravity = Gravity.CENTER;
		params.setMargins(0, 0, pad*2, 0);
		TextView tv = new TextView(this);
		tv.setLayoutParams(params);
		tv.setText(getRimText(this.rimmedId));
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * CompatibilityTester.compatibilityRatio);
		tv.setTypeface(ValorTypeface.getTrajan());
		topPart.addView(tv);
		mContentView.addView(topPart);
		
		//Divider
		ImageView div1 = new ImageView(this);
		div1.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div1);
		
		//Bottom section of buttons
		FrameLayout underArea = new FrameLayout(this);
		// Weight 1 lets this area take the remaining height, and the button column is centred
		// inside it.
		underArea.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;
		buttons.setLayoutParams(params2);
		
		// Each check below returns false on null world data, so a missing "world" entry just shows
		// no buttons.
		HashMap<String, Object> worldData = (HashMap<String, Object>) this.delegate.getDatalist().get("world");
		// Each button is added only when its check passes, so the column can hold zero to three
		// buttons.
		if(canWorldStartOver(this.rimmedId, ValorApplication.getSavedWID(), worldData)){
			//button
			Button button = new Button(this);
			button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
			button.setText(Translator.translate("rim_flow_start_over"));
			button.setTag("start_over");
			button.setOnClickListener(this);
			button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			button.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
			button.setTypeface(ValorTypeface.getTrajan());
			buttons.addView(button);
		}
		
		if(areNewWorldsAvailable(worldData)){
			//button
			Button button = new Button(this);
			button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
			button.setText(Translator.translate("rim_flow_try_new_world"));
			button.setTag("new_world");
			button.setOnClickListener(this);
			button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			button.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
			button.setTypeface(ValorTypeface.getTrajan());
			buttons.addView(button);
		}
		
		if(this.isUserInMultipleWorlds(worldData)){
			//button
			Button button = new Button(this);
			button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
			button.setText(Translator.translate("rim_flow_enter_other_world"));
			button.setTag("other_world");
			button.setOnClickListener(this);
			button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			button.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
			button.setTypeface(ValorTypeface.getTrajan());
			buttons.addView(button);
		}
		
		underArea.addView(buttons);
		
		mContentView.addView(underArea);
		super.setLayout();
	}
	
	private boolean isWorldClosed;
	
	private int rimmedId;
	
	Adapter mAdapter;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Don't go back
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		// The base class handles every click before the tag dispatch here.
		super.onClick(v);
		if(v != null) {
			Object tag = v.getTag();
			if("start_over".equals(tag)){//start over
				//initiate the world
				HashMap<String,Object> hash = new HashMap<String,Object>();
				hash.put("new_intent", GCOActivity.class);
				hash.put("direction", 4);
				// The start-over request is queued at immediate priority, and its reply is handled
				// through mAdapter.
				Connection connection = new Connection(this.mAdapter, "base_server", "api/init_world", hash);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(
						ConnectionManager.IMMEDIATE_PRIORITY, connection);
			} else if ("new_world".equals(tag)){//new world
				// Resetting lastWorld to "0" happens before the world list opens. The other-world
				// path leaves it alone and instead asks the list to focus on a random default
				// world.
				delegate.lastWorld = "0";
				Intent intent = new Intent(this, WorldsActivity.class);
				this.startActivity(intent);
			} else if ("other_world".equals(tag)){//enter different world
				Intent intent = new Intent(this, WorldsActivity.class);
				intent.putExtra("focus_on_random_default_world", true);
				this.startActivity(intent);
			}
		}
	}

	/**
	 * Ids 0 and 1 share one title, and the others build a key from the id, so rid 2 looks up
	 * "rimmed_2_title".
	 */
	public String getRimTitle(int rid){
		if(rid <= RID_ABANDON){
			return Translator.translate("rimmed_gen_title");
		} else {
			return Translator.translate("rimmed_"+rid+"_title"); 
		}
	}
	
	public String getRimText(int rid){
		if(rid <= RID_ABANDON){
			return Translator.translate("rimmed_gen_text");
		} else {
			return Translator.translate("rimmed_"+rid+"_text"); 
		}
	}

	/**
	 * This looks up world_details[savedWID] and returns true only when rid is at most RID_ABANDON,
	 * the close time is not in the future, and start_over_disabled is not above zero. Any missing
	 * level returns false. A missing close or start_over_disabled key counts as open or enabled.
	 * For example, rid 1 with a future close and "0" gives true.
	 */
	public boolean canWorldStartOver(int rid, String savedWID, HashMap<String, Object> worldData){
		if(savedWID != null && worldData != null){
			// These locals hide the field of the same name, so the field is left unchanged.
			boolean isWorldClosed = false;
			boolean isStartOverDisabled = false;
			HashMap<String, Object> worldDetails = (HashMap<String, Object>) worldData.get("world_details");
			if(worldDetails != null){
				HashMap<String, Object> worldList = (HashMap<String, Object>) worldDetails.get(savedWID);
				if(worldList != null){
					Object closeTimeStamp = worldList.get("close");
					if(closeTimeStamp != null){
						isWorldClosed = Common.isDateInFuture(closeTimeStamp.toString()) ? false : true;
					}
					Object startOverDisabled = worldList.get("start_over_disabled");
					if(startOverDisabled != null){
						// The value must parse as an integer; otherwise parseInt throws
						// NumberFormatException.
						isStartOverDisabled = Integer.parseInt(startOverDisabled.toString()) > 0 ? true : false;
					}
					return rid <= RID_ABANDON  && !isWorldClosed && !isStartOverDisabled ? true : false;
				}
			}
		}
		return false;
	}
	
	public boolean areNewWorldsAvailable(HashMap<String, Object> worldData){
		if(worldData != null){
			ArrayList<Object> availableWorlds = Common.getStandardWorlds(worldData, "worlds_not_in_v2");
			// The new-world button shows when the "worlds_not_in_v2" list has at least one entry.
			return availableWorlds != null && availableWorlds.size() > 0 ? true : false;
		} else {
			return false;
		}
	}
	
	public boolean isUserInMultipleWorlds(HashMap<String, Object> worldData){
		if(worldData != null){
			ArrayList<Object> worldsInTheUserIsInV2 = Common.getStandardWorlds(worldData, "worlds_in_v2");
			// More than one entry is required; a single world in "worlds_in_v2" does not show the
			// other-world button.
			return worldsInTheUserIsInV2 != null && worldsInTheUserIsInV2.size() > 1 ? true : false;
		} else {
			return false;
		}
	}
	
}
