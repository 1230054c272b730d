/*
 * Lists galaxy worlds and opens details for the one tapped. onCreate takes the map under
 * all_worlds_details from the delegate's world data. doLayout adds one clickable cell per world
 * key, tagging it with the world ID and storing the world's data under R.id.worldData. onClick
 * reads both tags back and passes them to WorldInfoActivity in a single map extra.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;
import java.util.Set;

public class GalaxyWorldsActivity extends PMActivity {
	
	HashMap<String, Object> worldDetails;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// While the intro is starting nothing is laid out. Otherwise the bars and the system menu
		// are switched off before doLayout runs.
		if (!mStartingIntro) {

			addTopBar     = false;
			addChatBar    = false;
			addBottomBar  = false;
			addSystemMenu = false;

			HashMap<String, Object> datalist = (HashMap<String, Object>)delegate.getDatalist().get("world");

			if (datalist != null) {
				worldDetails = (HashMap<String, Object>) datalist.get("all_worlds_details");
			}
			addChatBar  = false;
			showTutorialOkay = false;
			doLayout();
		}
	}

	@Override
	public void showSettings() {

		Intent settings = new Intent(this, SettingsActivity.class);
		// The settings screen is told to hide each bar this activity leaves out, so every flag is
		// passed inverted.
		settings.putExtra("hide_bottom_bar",		!addBottomBar);
		settings.putExtra("hide_top_bar",			!addTopBar);
		settings.putExtra("hide_chat_bar",		!addChatBar);
		settings.putExtra("hide_system_menu", 	!addSystemMenu);

		startActivity(settings);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

		mTitleBar = new TitleBar(GalaxyWorldsActivity.this, Translator.translate("Galaxy Worlds"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		final ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));

		mContentView.addView(titleDiv);
		
		int padding  = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		if(worldDetails != null) {
			
			Set<String> keySet = worldDetails.keySet();
			
			// HashMap key order is unspecified, so the worlds appear in no sorted order.
			for (final String worldID : keySet) {
				
				final TextCell cell = new TextCell(this, false, null, true, 0);
				cell.setLeftText("World " + worldID);
				cell.setPadding(padding , padding, padding, padding);
				cell.setTextColor(0xFF000000);
				cell.setTag(worldID);
				cell.setTag(R.id.worldData, worldDetails.get(worldID));
				cell.setOnClickListener(this);
				mCellLayout.addView(cell);
				
			}
		}
		
		// setLayout runs only after all world cells have been added to mCellLayout.
		setLayout();
		
	}
	
	@Override
	public void onClick(View v){
		
		super.onClick(v);
		
		if(v != null){
			
			Object worldID = v.getTag();
			Object data = v.getTag(R.id.worldData);
			
			// Only views holding both tags, here the world cells, open the info screen. Other
			// clicks are left to super.onClick.
			if(worldID != null && data != null){
				Intent info = new Intent(this,WorldInfoActivity.class);
				
				HashMap<String,Object> extra = new HashMap<String,Object>();
				extra.put("data", data);
				extra.put("worldID", worldID);
				
				// The map travels as a Serializable extra, so the world data inside it must be
				// serializable too.
				info.putExtra("extra", extra);
				
				startActivity(info);
			}
		}
	}
}
