/*
 * Works out the portal screen's title and subtitle from the world config each time new data
 * arrives, then passes the data on to the base adapter; the activity reads both through getTitle
 * and getSubtitle.
 */
package com.brimevio.valor;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class PortalAdapter extends Adapter {
	
	/**
	 * The translated "Portal" shows until the first updateData, and mSubtitle stays null until
	 * then.
	 */
	private String mTitle = Translator.translate("Portal");
	private String mSubtitle;
	
	private String wid;
	
	public PortalAdapter(PMActivity context){
		super(context);
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> newData, boolean connectionError) {
		
		ValorApplication delegate = mCallingActivity.delegate;
		wid = ValorApplication.getSavedWID();
		
		HashMap<String, Object> configs = (HashMap<String, Object>)newData.get("config");
		String worldName = null;
		String worldNumberName = String.format(Translator.translate("World") + " " + wid);
		
		// With config present, the subtitle is the "World <wid>" text and the title is the
		// configured name or, failing that, the same text; without config the subtitle is empty.
		if(configs != null){
			HashMap<String, Object> worldNames = (HashMap<String, Object>)configs.get("world_names");
			if(worldNames != null && worldNames.containsKey(wid)){
				worldName = worldNames.get(wid).toString();
			}else{
				worldName = worldNumberName;
			}
		}
		
		if(worldName != null){
			mTitle = worldName;
			mSubtitle = worldNumberName;
		}else{
			mTitle = worldNumberName;
			mSubtitle = "";
		}
		
		super.updateData(newData, connectionError);
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public String getSubtitle(){
		return mSubtitle;
	}
}
