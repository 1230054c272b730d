/*
 * Lists guilds in one diplomacy category and lets the user rescind each relation or open that
 * guild's profile. onCreate reads the title and the parallel name and id arrays from the intent,
 * and doLayout builds one row per name. Each row's listeners send a g/remove_diplomacy or
 * g/profile request through ConnectionManager.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;

public class GuildRescindActivity extends PMActivity {

	private GuildDiplomacyAdapter mAdapter;
	private String[] mNames;
	private String mTitle;
	private String[] mIds;
	protected static final int RESCINDED = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (mStartingIntro) return;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		mTitle = extras.getString("title");
		// guild_names and guild_ids are parallel arrays: the id for mNames[i] is mIds[i].
		mNames = extras.getStringArray("guild_names");
		mIds = extras.getStringArray("guild_ids");
		
		mAdapter = new GuildDiplomacyAdapter(this);
		doLayout();
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
			TitleBar bar = new TitleBar(this, mTitle, PMTime.timeDelta);
			mContentView.addView(bar);
			
			ImageView div = new ImageView(this);
			div.setBackgroundDrawable(ImageManager.getImageDrawable(this,"base_div"));
			mContentView.addView(div);

			mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
			
			mCellLayout = getRecindLayout();
			setLayout();
	}
	
	private LinearLayout getRecindLayout(){
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mainLayout.setLayoutParams(lp);
		
		int i=0;
		// i walks mIds alongside the names, so mIds needs at least as many entries as mNames.
		for (String s : mNames){
			
			String tag = mIds[i];
			i++;
			// Each row gets the admin flag from the user's own guild model. Its rescind listener
			// receives the guild id, the guild name as tag, and the lowercased title as the
			// category.
			ForumCellView enemiesRow = new ForumCellView(this, s, -1, delegate.getUser_2().getGuildModel().isAdmin(), "Rescind", false, false,
					new RescindClickListener(tag, s, mTitle.toLowerCase()), true);
			
			enemiesRow.setOnClickListener(new CellClickListener(tag));	
			enemiesRow.setLayoutParams(lp);
			mainLayout.addView(enemiesRow);
						
		}
		
		// A non-empty list ends with a 2-pixel-high closing cell whose bottom divider is off; an
		// empty list gets no rows at all.
		if (mNames.length > 0){
			LinearCellView lastCell = new LinearCellView(this);
			lastCell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
			lastCell.setBottomDivider(false);
			mainLayout.addView(lastCell);
		}
		
		return mainLayout;
	}
	
	private class RescindClickListener implements View.OnClickListener{
		
		private String mId;
		private String mTag;
		private String mType;
		
		public RescindClickListener(String id, String tag, String type){
			mId = id;
			mTag = tag;
			
			// The lowercased title picks the server code; for example "Enemies" becomes "enemies"
			// and then "e". Any other title leaves mType null.
			if (type.equals("allies")){
				mType = "a";
			} else if (type.equals("enemies")){
				mType = "e";
			} else if (type.equals("nap")){
				mType = "n";
			}
		}

		@Override
		public void onClick(View v) {			
			rescindGuild(mId, mTag, mType);
		}
	}
	
	private void rescindGuild(String id, String tag, String type){
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("id", id);
		body.put("tag", tag);
		body.put("type", type);
		// The request goes through GuildDiplomacyAdapter and asks for close_on_success.
		body.put("close_on_success", true);
		
		Connection c = new Connection(mAdapter, "base_server", "g/remove_diplomacy", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
	}
	
	private class CellClickListener implements View.OnClickListener{
		
		private String mId;
		
		public CellClickListener(String id){
			mId = id;
		}

		@Override
		public void onClick(View v) {
			startGuildProfileActivity(mId);
		}
	}
	
	
	private void startGuildProfileActivity(String id){
		
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("new_intent", GuildProfileActivity.class);
		body.put("id", id);
				
		// A plain Adapter handles the reply, and new_intent names GuildProfileActivity as the
		// screen to open with it.
		Adapter adapter = new Adapter(GuildRescindActivity.this);
				
		Connection connection = new Connection(adapter, "base_server", "g/profile", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
}
