/*
 * Amazon in-app purchase gold shop built on the offer wall screen. onCreate registers a purchase
 * observer and creates the gold store adapter unless mStartingIntro is set. doLayout adds a title
 * bar, a divider and a list that holds an optional sale countdown, an optional offer wall link and
 * one cell per gold offer. Tapping a cell starts an Amazon purchase for its SKU. A successful
 * purchase is saved locally and then sent to the server for verification, and each onResume
 * resends any stored order still unverified.
 */
package com.brimevio.amazoniap;

import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.brimevio.dungeons.GoldCellView;
import com.brimevio.dungeons.GoldOffer;
import com.brimevio.valor.Connection;
import com.brimevio.valor.ConnectionManager;
import com.brimevio.valor.CountdownRunnable;
import com.brimevio.valor.EOfferWallProvider;
import com.brimevio.valor.ImageManager;
import com.brimevio.valor.OfferWallActivity;
import com.brimevio.valor.PMTime;
import com.brimevio.valor.R;
import com.brimevio.valor.TitleBar;
import com.brimevio.valor.ValorApplication;
import com.brimevio.valor.ValorFontSize;
import com.brimevio.valor.ValorOfferWallLinkCell;
import com.brimevio.valor.ValorTypeface;
import com.brimevio.valor_utils.Translator;

import java.util.Date;
import java.util.HashMap;

public class AmazonActivity extends OfferWallActivity {
	
	/**
	 * Also assigned to the inherited pmAdapter, so the base activity and refreshGold work on the
	 * same adapter; it also receives the server replies to verifyPurchase.
	 */
	private AmazonGoldStoreAdapter mAdapter;
	/**
	 * Registered with mPerSecondTimerTask only when a sale is currently running.
	 */
	CountdownRunnable mSaleCountdownTimer;
	/**
	 * Binds one SKU to each gold cell; the purchase result arrives asynchronously in
	 * MyPurchaseObserver.onPurchaseResponse.
	 */
	private class BuyButtonListener implements View.OnClickListener {
		
		private String mSku;
		
		public BuyButtonListener(String sku){
			mSku = sku;
		}
		
		@Override
		public void onClick(View v) {
			PurchasingManager.initiatePurchaseRequest(mSku);
		}
	}
	
	/**
	 * Posts the token, Amazon user id and local row id to "api/amazon_iap" at immediate priority;
	 * the reply goes to mAdapter.updateData, which reads the row id back from the response body to
	 * mark that row verified.
	 */
	protected void verifyPurchase(long rowId, String token, String amazonUserId, boolean closeOnVerify) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("purchase_token", token);
		data.put("amazon_user_id", amazonUserId);
		data.put("id", rowId);
		// close_on_success is sent only on request; both callers shown pass false.
		if(closeOnVerify){
			data.put("close_on_success", 1);
		}
		
		Connection connection = new Connection(
				mAdapter,
				"base_server",
				"api/amazon_iap",
				data);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup happens only when mStartingIntro is false; onResume checks the same flag before
		// using mAdapter.
		if(!mStartingIntro){
			// Not running in sandbox mode
			MyPurchaseObserver sdk = new MyPurchaseObserver();
			sdk.onSdkAvailable(false);
			PurchasingManager.registerObserver(sdk);
			mAdapter = new AmazonGoldStoreAdapter(this);
			pmAdapter = mAdapter;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!mStartingIntro){
			// force is false here, so updateData also parses gold offers and sale dates; any
			// stored orders whose serverVerified is still 0 are then resent for verification.
			mAdapter.updateData(delegate.getDatalist(), false);
			mAdapter.ensureAllOrdersVerified();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// When the activity started with request code 1000 returns, the gold balance is refreshed
		// through pmAdapter.
		if (requestCode == 1000){
			OfferWallActivity.refreshGold(pmAdapter);
		}
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		mTitleBar = new TitleBar(
				this,
				Translator.translate("instant_resources_get_more_gold"),
				PMTime.timeDelta,
				canGoBack,
				true);
		
		mContentView.addView(mTitleBar);
	
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		mContentView.setBackgroundResource(R.drawable.full_paper_bg);
		
		// Reads the adapter's sale dates and offers, so the adapter data must already be loaded
		// when the layout is built.
		mCellLayout = getGoldLayout();
		
		setLayout();
	}
	
	// SUBLCASSES SHOULD NOT OVERWRITE, this is Gold Shop
	private LinearLayout getGoldLayout() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		PackageItemInfo ai = null;
		try {
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e2) {
			// should never happen
			e2.printStackTrace();
		}
		
		
		Date now = new Date();
		Date endDate = mAdapter.getSaleEndDate();
		Date startDate = mAdapter.getSaleStartDate();
		
		
		// Both dates must be set, and now must lie strictly between them: with a start of 10:00
		// and an end of 12:00, the cell shows at 11:00 but not at exactly 12:00.
		if(endDate != null && startDate != null && now.before(endDate) && now.after(startDate)){
			
			
			// Add the Sale Cell
			LinearLayout saleContainer = new LinearLayout(this);
			saleContainer.setOrientation(LinearLayout.VERTICAL);
			saleContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			saleContainer.setGravity(Gravity.CENTER);


			final TextView tv = new TextView(this);
			LinearLayout.LayoutParams lpv0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1);
			tv.setLayoutParams(lpv0);
			tv.setPadding(pad, pad*2, pad, pad*2);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			tv.setTextColor(0xff000000);
			tv.setTypeface(ValorTypeface.getTrebuchet());
			tv.setGravity(Gravity.CENTER);
			
			saleContainer.addView(tv);
			// secondsLeft gives seconds, but the formatter and CountdownRunnable take
			// milliseconds, so 90 s becomes 90000 ms.
			long sale_ends_in_seconds = PMTime.secondsLeft(mAdapter.getSaleEndDate());
			String text = Translator.translate("Sale ends in: ") + PMTime.daysAndDigitalFromTime(sale_ends_in_seconds*1000);
			
			tv.setText(text);
			// Each tick redraws the text from mMillisecondsLeft. When the countdown ends, the text
			// shows zero and refreshAction(null) reloads the screen without the sale.
			mSaleCountdownTimer = new CountdownRunnable(this, sale_ends_in_seconds*1000) {
				@Override
				public void onTick() {
					super.onTick();
					String text = Translator.translate("Sale ends in: ") + PMTime.daysAndDigitalFromTime(mMillisecondsLeft);
					tv.setText(text);
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
					tv.setText("00:00:00");
					refreshAction(null);
				}
			};
				
			mPerSecondTimerTask.addTicker(mSaleCountdownTimer);
			
			layout.addView(saleContainer);
		}

		// The enable_ad_wall manifest meta-data defaults to true when absent. The link cell is
		// added only if a provider other than kNone is also set.
		boolean enableAdWall = ai.metaData.getBoolean("enable_ad_wall", true);
		EOfferWallProvider provider = ValorApplication.getApplication().getCurrentProvider();
		
		// Add the "get more gold button"
		if(enableAdWall && provider != EOfferWallProvider.kNone){
			ValorOfferWallLinkCell earnMoreGoldRow = new ValorOfferWallLinkCell(this);
			layout.addView(earnMoreGoldRow);
		}

		// Show main sale shop
		for(GoldOffer offer : mAdapter.getGoldOffers()){
			String productName = offer.getProductName();
			String price = offer.getPrice();
			int quantity = offer.getQuantity();
			boolean coinsImage = offer.isCoinsImage();
			String sku = offer.getSku();
			String type = offer.getSubtitle();
			GoldCellView goldCell = new GoldCellView(this, productName, type, price, quantity, coinsImage);
			BuyButtonListener listener = new BuyButtonListener(sku);
			goldCell.setOnClickListener(listener);
			layout.addView(goldCell);
		}

		return layout;
	}

	private class MyPurchaseObserver extends BasePurchasingObserver {
		public MyPurchaseObserver() {
	        super(AmazonActivity.this);
	    }
	    @Override
	    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	    }
	    @Override
	    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	    	// The order is saved first with serverVerified 0 and its row id is passed on, so if
	    	// the server never marks it, the next onResume resends it. Any other status only shows
	    	// a toast and stores nothing.
	    	if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
	    		Receipt receipt = purchaseResponse.getReceipt();
	    		String amazonUserId = purchaseResponse.getUserId();
	            String sku = receipt.getSku();
	            
	            long rowId = mAdapter.savePurchase(receipt.getPurchaseToken(), sku, amazonUserId);
	            verifyPurchase(rowId, receipt.getPurchaseToken(), amazonUserId, false);
	    	} else {
	    		Toast.makeText(AmazonActivity.this, "Purchase Unsuccessful", Toast.LENGTH_LONG).show();
	    	}
	    }
	}
}
