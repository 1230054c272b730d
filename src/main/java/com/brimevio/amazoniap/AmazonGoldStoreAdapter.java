/*
 * Adds a local SQLite record of Amazon orders to the gold store adapter. savePurchase inserts an
 * unverified row, and ensureAllOrdersVerified resends each unverified row through
 * AmazonActivity.verifyPurchase. updateData marks rows verified from server replies and parses
 * gold offers. Each method opens and closes its own AmazonPurchaseDatabase, and the cast in
 * ensureAllOrdersVerified requires mCtx to be an AmazonActivity.
 */
package com.brimevio.amazoniap;

import android.content.Context;
import android.database.Cursor;

import com.brimevio.dungeons.GoldStoreAdapter;

import java.util.HashMap;

public class AmazonGoldStoreAdapter extends GoldStoreAdapter {
	public AmazonGoldStoreAdapter(Context ctx){
		super(ctx);
	}
	
	private void setPurchaseVerified(String id){
		AmazonPurchaseDatabase db = new AmazonPurchaseDatabase(mCtx);
		try {
			db.setPurchaseVerified(id);
		} finally {
			db.close();
		}
	}
	
	protected long savePurchase(String token, String sku, String amazonUserId){
		AmazonPurchaseDatabase db = new AmazonPurchaseDatabase(mCtx);
		// Stays -1 if the insert fails, since replace returns -1 on error.
		long id = -1;
		
		try {
			id = db.insertOrder(token, sku, amazonUserId);
		} finally {
			db.close();
		}
		return id;
	}
	
	@Override
	public void ensureAllOrdersVerified(){
		AmazonPurchaseDatabase db = new AmazonPurchaseDatabase(mCtx);
		Cursor c = db.queryAllItemsFromHistoryForVerify();
		
		try {
			while(c.moveToNext()){
				int idx = c.getColumnIndex("serverVerified");
				int verified = c.getInt(idx);
				// Rows already set to 1 are skipped, so repeated resumes resend only the pending
				// orders.
				if(verified == 0){

					int idColumn = c.getColumnIndex("_id");
					int tokenColumn = c.getColumnIndex("token");
					int amazonUserIdColumn = c.getColumnIndex("userId");

					String token = c.getString(tokenColumn);
					String rowId = c.getString(idColumn);
					String amazonUserId = c.getString(amazonUserIdColumn);
					((AmazonActivity)mCtx).verifyPurchase(Long.parseLong(rowId), token, amazonUserId, false);
				}
			}
		} finally {
			c.close();
			db.close();
		}
	}
	
	@Override
	public void updateData(HashMap<String, Object> data, boolean force){
		
		if(data.containsKey("is_processed")){
			boolean isProcessed = Boolean.parseBoolean(data.get("is_processed").toString());
			
			
			// Relies on the body being returned from server
			String rowId = ((HashMap<String,Object>)data.get("body")).get("id").toString();
			
			// If it's an error response we should mark the purchase as verified
			
			if(data.get("Success") != null && isProcessed && force){
				setPurchaseVerified(rowId);
			}
			if(data.get("Error") != null && isProcessed){
				setPurchaseVerified(rowId);
			}
		}
		
		// Offers and sale dates are parsed only on non-forced updates, and before super.updateData
		// runs.
		if(data.containsKey("android_gold") && !force){
			HashMap<String, Object> goldData = (HashMap<String, Object>) data.get("android_gold");
			parseSaleDatesFromGoldData(goldData);
			parseGoldOffersFromGoldData(goldData);
		}
		
		super.updateData(data, force);
	}
}
