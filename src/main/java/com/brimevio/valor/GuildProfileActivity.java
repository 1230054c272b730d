package com.brimevio.valor;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Shows a guild profile in one of three ways: from a link URI, for another guild passed in the
 * "extra" extra, or for the user's own guild.
 */
public class GuildProfileActivity extends PMActivity{
	
	GuildProfileAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// While the intro is starting, no adapter is created.
		if (mStartingIntro) return;
		
		Uri intentUri = getIntent().getData();
		
		if (intentUri != null){ //we are being called from someplace with a link
						
			HashMap<String, Object> body = new HashMap<String, Object>();			
			// The id comes from the link. The profile is fetched from the server, and mAdapter
			// receives the response.
			body.put("id", Linkifier.getIdFromUri(intentUri.toString()));
			// The answer is the linked guild's, marked as on the "extra" path below.
			mAdapter = new GuildProfileAdapter(this, true) {
				@Override
				public void updateData(HashMap<String, Object> dataList, boolean clear) {
					dataList.put("target_guild", "true");
					super.updateData(dataList, clear);
				}
			};
			Connection connection = new Connection(mAdapter, "base_server", "g/profile", body);
			// Not immediate: this screen is not yet the current one, so the spinner would be the
			// previous screen's and would stay over this one.
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
			
			//if we are not a member of any guild, just close this activity since this link will not work. 
			int i = (Integer) delegate.getDatalist().get("char_gid");  
			if (i < 0 || delegate.getUser_2().getGuildModel() == null || Integer.parseInt(delegate.getUser_2().getGuildModel().getGuildId()) <= 0){
				finish();
			}
			
			pmAdapter = mAdapter;
			
			
		} else {
			
			//guild profile for a different guild
			if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("extra") != null){

				HashMap<String, Object> dataList = (HashMap<String, Object>)getIntent().getExtras().getSerializable("extra");
				// This marker makes GuildProfileAdapter.updateData build a fresh model for the
				// target guild instead of using the user's own.
				dataList.put("target_guild", "true");
				
				mAdapter = new GuildProfileAdapter(this, true);
				mAdapter.updateData(dataList, false);
			
			//guild profile for our users own guild	
			} else {
								
				HashMap<String, Object> dataList = delegate.getDatalist();			
				mAdapter = new GuildProfileAdapter(this, false);
				mAdapter.updateData(dataList, false);
				
			}
			
			pmAdapter = mAdapter;
		}
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> extras){
		
		if (extras == null)
			extras = new HashMap<String, Object>();
		
		// "spin" is put in before the superclass call so that refreshAction sees it.
		extras.put("spin", "1"); //spin while we reload this page
		super.refreshAction(extras);
		
		// The refresh reloads whichever guild this screen shows, whether it is the user's own or
		// another.
		extras.put("id", mAdapter.getModel().getGuildId());
		
		Connection connection = new Connection(this, "base_server", "g/profile", extras);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}
	
	@Override
	protected void doLayout(){
		//create titleBar = Guild name				
		super.doLayout();
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
				
		String guildName = mAdapter.getModel().getGuildName();
		
		mTitleBar = new TitleBar(this, guildName, PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this,"base_div"));
		mContentView.addView(titleDiv);
				
		TextCell textCell = null;
		if (mAdapter.getModel().getGuildDetails() != null)
		for (HashMap<String, Object> details: mAdapter.getModel().getGuildDetails()){
									
			for (String key: details.keySet()){
				
				// "is_members" entries are never shown as rows.
				if ("is_members".equals(key))
					continue;
				
				boolean members = ("Members".equals(key));
								
				textCell = new TextCell(this,false,null,members,1);
				
				// An empty key shows the value alone on the left, with no title.
				if ("".equals(key)) //no title
					textCell.setLeftText(details.get(key).toString());
				else {
					textCell.setLeftText(key);
					textCell.setRightText(details.get(key).toString());					
				} 
				
				textCell.setTextColor(getResources().getColor(R.color.newScrollColor));
				
				// Only the "Members" row is clickable. Its tag routes the click to onClick below.
				if (members){
					textCell.setOnClickListener(this);
					textCell.setTag("members");
				}
				
				mCellLayout.addView(textCell);
			}
		}
		
		// The last row drops its bottom divider. textCell stays null when there are no details.
		if (textCell != null)
			textCell.setBottomDivider(false);
		setLayout();   

	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v != null){
			
			Object o = v.getTag(); 
			if ("members".equals(o)){ 
				
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("new_intent", GuildMembersActivity.class);
				body.put("id", mAdapter.getModel().getGuildId());
				
				Connection connection = new Connection(this, "base_server", "g/members", body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
		}
	}
	
	
}
