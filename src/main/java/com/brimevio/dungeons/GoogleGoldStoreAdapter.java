/*
 * Google Play gold store: it parses the android_google_gold section of catalogue data and settles
 * purchases recorded in the local PurchaseDatabase. Unverified rows are passed back to the
 * Dungeons context to be cancelled or verified, and a server reply that carries signed_data marks
 * its row verified.
 */
package com.brimevio.dungeons;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

public class GoogleGoldStoreAdapter extends GoldStoreAdapter {
	public GoogleGoldStoreAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public void ensureAllOrdersVerified() {
		PurchaseDatabase db = new PurchaseDatabase(mCtx);
		try {
			Cursor cursor = db.queryAllItemsFromHistoryForVerify();		
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int verifiedColumn = cursor.getColumnIndex("serverVerified");
					int verified = cursor.getInt(verifiedColumn);
					// Only rows whose serverVerified column is 0 are handled; the state column is
					// compared with the ordinals of Consts.PurchaseState, so the stored numbers
					// must follow that enum's order.
					if (verified == 0) {
						int idColumnIndex = cursor.getColumnIndex("_id");
						int payloadColumnIndex = cursor.getColumnIndex("developerPayload");
						int purchaseStateColumnIndex = cursor.getColumnIndex("state");
						String payload = cursor.getString(payloadColumnIndex);
						String database_id = cursor.getString(idColumnIndex);
						int purchase_state = cursor.getInt(purchaseStateColumnIndex);
						// The context must be a Dungeons instance for the cancel and verify calls;
						// refunded rows need no server call and are marked verified locally.
						if (purchase_state == Consts.PurchaseState.CANCELED.ordinal()) {
							((Dungeons) mCtx).cancelPurchase(database_id, payload, false);
						} else if(purchase_state == Consts.PurchaseState.PURCHASED.ordinal()) {
							((Dungeons) mCtx).verifyPurchase(database_id, payload, false);
						} else if(purchase_state == Consts.PurchaseState.REFUNDED.ordinal()) {
							setPurchaseVerified(database_id);
						}
					}
				}
				cursor.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Opens its own PurchaseDatabase and closes it in finally, even when the update throws.
	 */
	protected void setPurchaseVerified(String rowId) {
		PurchaseDatabase db = new PurchaseDatabase(mCtx);
		try {
			db.setPurchaseVerified(rowId);
		} finally {
			db.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> data, boolean downloadinprogress)
	{
		// When true, data is a server reply; a verification reply's body holds the signed data and
		// the id that names the purchase row. Otherwise data carries the gold store catalogue.
		if (downloadinprogress)
		{
			HashMap<String, Object> body = (HashMap<String, Object>)data.get("body");
			if (data.get("Success") != null && body != null && body.containsKey("signed_data"))
			{
				String rowId = body.get("id").toString();
				setPurchaseVerified(rowId);
			}
			else
			{
				data.get("Error");
			}
		}
		else
		{
			HashMap<String, Object> goldData = (HashMap<String, Object>)data.get("android_google_gold");

			// Parse Sale Dates
			parseSaleDatesFromGoldData(goldData);
			parseGoldOffersFromGoldData(goldData);
		}

		// Runs for both kinds of data, after any verification update or catalogue parse above.
		super.updateData(data, downloadinprogress);
	}

}
