/*
 * Base for a platform gold store: it turns the server's gold data map into an ordered list of
 * GoldOffer objects and reads the sale start and end dates into fields that the getters return.
 * Subclasses call parseSaleDatesFromGoldData and parseGoldOffersFromGoldData when catalogue data
 * arrives, and supply ensureAllOrdersVerified for their own purchase records. Reading a date also
 * copies its raw string into the application's data source.
 */
package com.brimevio.dungeons;

import android.content.Context;

import com.brimevio.valor.Adapter;
import com.brimevio.valor.PMTime;
import com.brimevio.valor.ValorApplication;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class GoldStoreAdapter extends Adapter {
	protected ArrayList<GoldOffer> mGoldOffers;
		
	protected Date mSaleStart;
	protected Date mSaleEnd;

	protected Context mCtx;

	public GoldStoreAdapter(Context context) {
		super(context);
		mCtx = context;
	}
	
	/**
	 * Builds an offer from one sku's map, or returns null when the map is null or lacks title,
	 * price or gold. The base, bonus and sale amounts become translated captions, and coinsImage
	 * is true unless image is exactly gold_iap_chest.png, so a missing image also gives true.
	 */
	static public GoldOffer getGoldOfferFromOfferData(HashMap<String, Object> offerData, String currencyCode, String sku) {
		GoldOffer offer = null;
		
		if (offerData == null) {
			return null;
		}
		
		String title_text = offerData.get("title") == null ? null : offerData.get("title").toString();
		String price_text = offerData.get("price") == null ? null : offerData.get("price").toString();
		String gold_text = offerData.get("gold") == null ? null : offerData.get("gold").toString();
				
		String base = offerData.get("base") == null ? "" : offerData.get("base").toString();
		String sale = offerData.get("sale") == null ? "" : offerData.get("sale").toString();
		String bonus = offerData.get("bonus") == null ? "" : offerData.get("bonus").toString();
		
		String sub_title = offerData.get("sub_title") == null ? null : offerData.get("sub_title").toString();
		String base_text = offerData.get("base_text") == null ? null : offerData.get("base_text").toString();
		String bonus_text = offerData.get("bonus_text") == null ? null : offerData.get("bonus_text").toString();
		String sale_text = offerData.get("sale_text") == null ? null : offerData.get("sale_text").toString();
		
		boolean coinsImage;
		if ("gold_iap_chest.png".equals(String.valueOf(offerData.get("image")))) {
			coinsImage = false;
		} else {
			coinsImage = true;
		}

		// Region values win over the top-level ones: for currency code USD, the USD entry replaces
		// the price text, and a USD_details map, when present, replaces each amount or text it
		// holds.
		HashMap<String, Object> regionMap = (HashMap<String, Object>)offerData.get("region");
		if (regionMap != null) {
			Object currencyPrice = regionMap.get(currencyCode);
			if (currencyPrice != null) {
				price_text = currencyPrice.toString();
			}
			
			HashMap<String, Object> currencyDetails = (HashMap<String, Object>)regionMap.get(currencyCode + "_details");
			if (currencyDetails != null) {
				Object details_base_text = currencyDetails.get("base_text");
				if (details_base_text != null) {
					base_text = details_base_text.toString();
				}
				
				Object details_bonus_text = currencyDetails.get("bonus_text");
				if (details_bonus_text != null) {
					bonus_text = details_bonus_text.toString();
				}
				
				Object details_sale_text = currencyDetails.get("sale_text");
				if (details_sale_text != null) {
					sale_text = details_sale_text.toString();
				}
				
				Object details_base = currencyDetails.get("base");
				if (details_base != null) {
					base = details_base.toString();
				}
				
				Object details_bonus = currencyDetails.get("bonus");
				if (details_bonus != null) {
					bonus = details_bonus.toString();
				}
				
				Object details_sale = currencyDetails.get("sale");
				if (details_sale != null) {
					sale = details_sale.toString();
				}
			}
		}
		
		// Only whole-number amounts get a caption; a missing key leaves an empty string, which
		// fails isInteger, so that caption becomes null and getSubtitle leaves it out.
		if (base != null && isInteger(base)) {			
			base = String.format(Translator.translate("gold_text_base"), base);
		} else {
			base = null;
		}
		
		if (bonus != null && isInteger(bonus)) {			
			bonus = String.format(Translator.translate("gold_text_bonus"), bonus);
		} else {
			bonus = null;
		}
		
		if (sale != null && isInteger(sale)) {			
			sale = String.format(Translator.translate("gold_text_sale"), sale);
		} else {
			sale = null;
		}
		
		if (title_text == null || price_text == null || gold_text == null) return null;
		
		// gold goes through Integer.parseInt here, so once title and price are present it must be
		// a whole number that fits in an int.
		offer = new GoldOffer(title_text, base, bonus, sale, price_text, Integer.parseInt(gold_text), coinsImage, sku);
		
		return offer;
	}
	
	/**
	 * True when Integer.parseInt accepts the text, so signed values such as -5 count, while null
	 * and values beyond int range give false.
	 */
	static public boolean isInteger(String input)  
	{  
	   try  
	   {  
		  Integer.parseInt( input );  
		  return true;  
		}  
		catch( NumberFormatException e )  
		{  
		  return false;  
		}  
	}
	
	public ArrayList<GoldOffer> getGoldOffers() {
		return mGoldOffers;
	}
	
	public Date getSaleStartDate() {
		return mSaleStart;
	}
	
	public Date getSaleEndDate() {
		return mSaleEnd;
	}
	
	public void parseSaleDatesFromGoldData(HashMap<String, Object> goldData) {
		if (goldData != null) { 
			mSaleStart = dateFromServerData(goldData, "sale_start");
			mSaleEnd = dateFromServerData(goldData, "sale_end");
		}
	}
	
	/**
	 * Returns the value only when it is a String; a null map or key, a missing entry or a value of
	 * any other type gives null.
	 */
	public static String stringFromServerData(HashMap<String, Object> data, String dataKey) {
		String string = null;
		
		if (data != null && dataKey != null) {
			Object value = data.get(dataKey);
			if (value != null && value instanceof String) {
				string = (String)value;
			}
		}
		
		return string;
	}
	
	/**
	 * Parses the string with PMTime.dateFromServer and also stores the raw string under the same
	 * key in the application data source's datalist, so after parseSaleDatesFromGoldData that map
	 * holds sale_start and sale_end.
	 */
	public static Date dateFromServerData(HashMap<String, Object> data, String dataKey) {
		Date date = null;
		
		String string = stringFromServerData(data, dataKey);
		if (string != null) {
			date = PMTime.dateFromServer(string);
			HashMap<String,Object> datalist = ValorApplication.getApplication().getDataSource().datalist;
			datalist.put(dataKey,string);
		}
		
		return date;
	}
	
	public void parseGoldOffersFromGoldData(HashMap<String, Object> goldData) {
		if (goldData != null) { 
			// Parse GoldOffers
			HashMap<String, Object> goldOffers = (HashMap<String, Object>)goldData.get("data");
			ArrayList<String> skuOrdering = (ArrayList<String>)goldData.get("order");

			// Each call replaces the list, so offers from an earlier parse are dropped; a sku in
			// order with no entry in data, or with incomplete data, is skipped.
			mGoldOffers = new ArrayList<GoldOffer>();

			// Currency code is fixed to USD.
			String currencyCode = "USD";

			// Offers are added in the order given by the server's "order" list.
			for (String sku : skuOrdering) {
				HashMap<String, Object> offerData = (HashMap<String, Object>)goldOffers.get(sku);

				GoldOffer offer = getGoldOfferFromOfferData(offerData, currencyCode, sku);
				if (offer != null) {
					mGoldOffers.add(offer);
				}
			}
		}
	}

	public abstract void ensureAllOrdersVerified();
}
