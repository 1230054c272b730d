/*
 * Turns server store data into typed offer objects held by this adapter before the base Adapter
 * processes the same data. updateData builds three single offer packs (amulet, incoming troop
 * reveal, city reveal) and fills two tag-keyed maps: resource offers and premium items. Only the
 * two maps are set up in the constructor.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

/*
 * StoreAdapter adds the fields for resource offer packs, premium items, and instant item offer packs
 */
public class StoreAdapter extends Adapter {
	
	/**
	 * Entries are added or replaced by tag and are not removed in updateData, so tags from earlier
	 * responses stay.
	 */
	HashMap<String, StoreOfferPack> mResourceOffers;
	HashMap<String, StorePremiumItem> mPremiumItems;
	
	InstantItemOfferPack mInstantSpyOfferPack;
	InstantItemOfferPack mRevealIncomingOfferPack;
	InstantItemOfferPack mAmuletOfferPack;
	
	StoreAdapter(Context c) {
		super(c);
		
		mResourceOffers = new HashMap<String, StoreOfferPack>();
		mPremiumItems = new HashMap<String, StorePremiumItem>();
	}

	@Override
	public void updateData(HashMap<String, Object> data, boolean connection) {
		// The delegate's connectionAction runs only for connection responses, not for the cached
		// data that activities pass with false.
		if (data != null && connection) {
			mCallingActivity.delegate.connectionAction(data);
		}

		HashMap<String, Object> amuletOffers = (HashMap<String, Object>)data.get("amulet");
		if (amuletOffers != null) {
			mAmuletOfferPack = new InstantItemOfferPack(amuletOffers);
		}
		
		/* create reveal incoming and instant spying offer packs */
		HashMap<String, Object> premiumItems = (HashMap<String,Object>)data.get("premium_items");
		if (premiumItems != null) {
			HashMap<String,Object>revealIncomingOffers = (HashMap<String, Object>) premiumItems.get("reveal_incoming_troops");
			if (revealIncomingOffers != null) {
				mRevealIncomingOfferPack = new InstantItemOfferPack(revealIncomingOffers);
			}
			HashMap<String,Object>instantSpyOffers = (HashMap<String, Object>) premiumItems.get("reveal_city");
			if (instantSpyOffers != null) {
				mInstantSpyOfferPack = new InstantItemOfferPack(instantSpyOffers);
			}
		}
				
		/* 
		 * Resource offer packs; entries flagged "is_premium" go into the premium items instead
		 */
		HashMap<String, Object> resources = (HashMap<String,Object>)data.get("buy_resources");
		if (resources != null) {
			Set<String> tags = resources.keySet();
			for (String tag : tags) {
				HashMap<String,Object> resourceData = (HashMap<String,Object>)resources.get(tag);
				// A missing is_premium counts as 0. When present, the value must be an Integer, or
				// the cast fails.
				Integer isPremium = 0;
				if (resourceData.containsKey("is_premium")) {
					isPremium = (Integer)resourceData.get("is_premium");
				}
				if (isPremium != 0) {
					mPremiumItems.put(tag, new StorePremiumItem(tag, resourceData));
				} else {
					mResourceOffers.put(tag, new StoreOfferPack(tag, resourceData));
				}
			}
		}
		
		/*
		 * Premium items
		 */
		premiumItems = (HashMap<String,Object>)data.get("premium_items");
		if (premiumItems != null) {
			Set<String> tags = premiumItems.keySet();
			for (String tag : tags) {
				mPremiumItems.put(tag, new StorePremiumItem(tag, (HashMap<String, Object>)(premiumItems.get(tag))));
			}
		}
		
		
		// The base update runs last, after the offer objects above are already rebuilt.
		super.updateData(data, connection);
	}
	
	
}
