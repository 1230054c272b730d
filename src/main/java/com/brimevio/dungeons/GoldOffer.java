/*
 * Holds one gold purchase offer for display: its product name, price text, gold quantity, image
 * choice, sku and up to three caption lines, which getSubtitle combines into one multi-line
 * string.
 */
package com.brimevio.dungeons;

public class GoldOffer
{
	String baseText;
	String bonusText;
	String saleText;
	
	String productName;
	String price;
	boolean coinsImage;
	int quantity;
	
	String sku;

	public GoldOffer(String productName, String baseText, String bonusText, String saleText, String price, int quantity, boolean coinsImage, String sku)
	{
		this.productName = productName;
		this.baseText = baseText;
		this.bonusText = bonusText;
		this.saleText = saleText;
		this.price = price;
		this.quantity = quantity;
		this.coinsImage = coinsImage;
		this.sku = sku;
	}
	
	/**
	 * Joins bonusText and saleText with newlines, skipping null ones, then puts baseText on top
	 * only if at least one of them was set; with baseText "A", bonusText "B" and saleText null the
	 * result is "A\nB", and with bonus and sale both null it is null even when baseText is set.
	 */
	public String getSubtitle()
	{		
		String subtitle = "";
		String joiner = "";
		
		if (bonusText != null)
		{
			joiner		= subtitle.equals("") ? "" : "\n";
			subtitle	+= joiner + bonusText;
		}
		
		if (saleText != null)
		{
			joiner		= subtitle.equals("") ? "" : "\n";
			subtitle	+= joiner + saleText;
		}
		
		if (subtitle.equals("")) return null;
		
		if (baseText == null) return subtitle;
		
		return baseText + "\n" + subtitle;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isCoinsImage() {
		return coinsImage;
	}

	public void setCoinsImage(boolean coinsImage) {
		this.coinsImage = coinsImage;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public String getSku()
	{
		return sku;
	}
}
