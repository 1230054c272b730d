/*
 * Runs the gold store screen: it builds a list of gold pack cells, starts an in-app purchase when
 * a cell's buy button is tapped, and posts each purchase's signed data and signature to the base
 * server's android_iap endpoint for verification. On create it sets up two billing paths side by
 * side: the older BillingService, whose DungeonsPurchaseObserver is registered on ResponseHandler,
 * and an IabHelper whose async setup queries owned gold packs. Owned packs wait in mPurchases and
 * are handled one at a time. verifyNextPurchase posts one; when requestAction later sees its
 * product_id, the purchase is consumed and removed, and the next one is verified. Nearly all setup
 * is skipped while mStartingIntro is set.
 */
package com.brimevio.dungeons;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.apsalar.sdk.Apsalar;
import com.brimevio.dungeons.BillingService.RequestPurchase;
import com.brimevio.dungeons.BillingService.RestoreTransactions;
import com.brimevio.dungeons.Consts.PurchaseState;
import com.brimevio.dungeons.Consts.ResponseCode;
import com.brimevio.valor.Connection;
import com.brimevio.valor.ConnectionManager;
import com.brimevio.valor.CountdownRunnable;
import com.brimevio.valor.EOfferWallProvider;
import com.brimevio.valor.ImageManager;
import com.brimevio.valor.LinearCellView;
import com.brimevio.valor.OfferWallActivity;
import com.brimevio.valor.PMTime;
import com.brimevio.valor.TitleBar;
import com.brimevio.valor.ValorApplication;
import com.brimevio.valor.ValorFontSize;
import com.brimevio.valor.ValorOfferWallLinkCell;
import com.brimevio.valor.ValorTypeface;
import com.brimevio.valor.util.IabHelper;
import com.brimevio.valor.util.IabResult;
import com.brimevio.valor.util.Inventory;
import com.brimevio.valor.util.Purchase;
import com.brimevio.valor_utils.Translator;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gold store screen that sells gold packs through in-app billing and sends
 * the purchases to the server for verification.
 */
public class Dungeons extends OfferWallActivity implements View.OnClickListener {
    /**
     * Preference key set to true in the activity's private preferences after a
     * restore-transactions response comes back with RESULT_OK.
     */
    private static final String DB_INITIALIZED = "db_initialized";
	private static final String TAG = "DUNGEONS";
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
    private Handler mHandler;

    private static final int DIALOG_CANNOT_CONNECT_ID = 2;
    /**
     * Dialog id passed to showDialog together with a bundle of title, body, image and button
     * strings whenever billing is reported unavailable.
     */
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private PurchaseDatabase mPurchaseDatabase;
    private BillingService mBillingService;

    private GoogleGoldStoreAdapter mAdapter;
    
    /**
     * Countdown for the sale banner. It is created only when getGoldLayout finds the current time
     * inside the sale window, and it is then added as a ticker to mPerSecondTimerTask.
     */
    CountdownRunnable		mSaleCountdownTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When mStartingIntro is set, this whole block is skipped, so mAdapter, mHandler, the
		// billing objects, mPurchases and mHelper all stay null; onResume, onStop and onDestroy
		// test the same flag before touching them.
		if (! mStartingIntro) {
	        
	        mAdapter = new GoogleGoldStoreAdapter(this);
	        // The adapter is stored both here and in the inherited pmAdapter, so code that reads
	        // pmAdapter, such as the refreshGold call in onActivityResult, works on the same
	        // object.
	        this.pmAdapter = mAdapter;
	        ((GoogleGoldStoreAdapter)this.pmAdapter).ensureAllOrdersVerified();
	        
	        mHandler = new Handler();
	        
	        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
	        mBillingService = new BillingService();
	        mBillingService.setContext(this);
	        
	        // Check if billing is supported.
	        mPurchaseDatabase = new PurchaseDatabase(this);
	        // The observer is registered here and again in every onStart; onStop removes it.
	        ResponseHandler.register(mDungeonsPurchaseObserver);
	        // A false result from the direct check raises the same billing-unavailable dialog that
	        // onBillingSupported shows.
	        if (!mBillingService.checkBillingSupported()) {
	            Bundle b = new Bundle();
	            b.putString("title", "Cannot Connect");
	            b.putString("body", "Billing service unavailable.");
	            b.putString("image","sad");
	            b.putString("button", "Ok");
	            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID,b);
	        }
		              
	        // spin=1 goes out with the refresh. The same map object then gets a page key and is
	        // reused for a background-priority page impression request.
	        HashMap<String, Object>	postData = new HashMap<String, Object>();
	        postData.put("spin", "1");
	        
	        super.refreshAction(postData);
	        
	        // Set up an impression for this view
	        postData.put("page", "gold_store");
	        
	        Connection connection = new Connection(mAdapter, "base_server", "api/page_impression", postData);
	        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
		
	        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	        // The *app-specific* public key from the Google Play developer console,
	        // not the developer public key.
	        
	        // Create the helper, passing it our context and the public key to verify signatures with
	        mHelper = new IabHelper(this, base64EncodedPublicKey);
	        // mPurchases maps a sku to an owned Purchase that still awaits server verification and
	        // consumption. Entries come from the inventory query and from verifyPurchase(Purchase,
	        // ...), and they are removed only when a consume succeeds.
	        mPurchases = new HashMap<String, Purchase>();
	        
	        
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            // Runs after the asynchronous setup. On failure no inventory is queried for this
	            // activity instance. The null check catches onDestroy having already disposed of
	            // and cleared mHelper.
	            public void onIabSetupFinished(IabResult result) {
	                if (!result.isSuccess()) {
	                    // There was a problem.
	                    Log.d(TAG, "Problem setting up in-app billing: " + result);
	                    return;
	                }

	                // Have we been disposed of in the meantime? If so, quit.
	                if (mHelper == null) return;

	                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                Log.d(TAG, "Setup successful. Querying inventory.");
	                // If another async operation is already running, the inventory query is
	                // skipped rather than queued.
	                if (!mHelper.isAsyncInProgress())
	                    mHelper.queryInventoryAsync(mGotInventoryListener);
	            }
	        });
		
		
	        
		}
    }
	HashMap<String, Purchase> mPurchases;
	/**
	 * Sends only the first entry the HashMap iterator yields, and that order is unspecified; the
	 * remaining entries wait until a consume succeeds and this is called again. It returns without
	 * sending when the helper is gone, busy or the map is null, and it does nothing when the map
	 * is empty.
	 */
	void verifyNextPurchase() {
        // first find the next purchase to verify
        if (mHelper == null || mHelper.isAsyncInProgress() || mPurchases == null) return; // if we are disposed or busy doing stuff, then abort
        
        Iterator it = mPurchases.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            verifyPurchase((Purchase)pair.getValue(), false);
        }
	}


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Callback for the inventory query started once setup succeeds; it fills mPurchases and
        // starts the verify chain.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            
            Log.d(TAG, "Query inventory was successful.");
            
            // collect the gold packs we own
            for (int i=1; i <= 6; i++) {
                String sku = "gold_0" + i;
                Purchase purchase = inventory.getPurchase(sku);
                if (purchase != null) {
                    mPurchases.put(sku, purchase);
                }
            }
            
            //  kick off the process of verifying purchases in the background
            verifyNextPurchase();
        }
    };


	// Listener that's called when we finish consuming
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    // On success the consumed purchase leaves mPurchases and the next one is verified. On
	    // failure the entry stays in the map and nothing here retries it.
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        if (result.isSuccess()) {
	            mPurchases.remove(purchase.getSku());
	 
	            verifyNextPurchase();
	        }
	    }
	};

	// The helper object
	IabHelper mHelper;


    /**
     * Base-class handling runs first. If postData carries a product_id matching a held purchase,
     * that purchase is consumed so the pack can be bought again. When the helper is missing or
     * busy, the consume is skipped and the purchase stays in mPurchases.
     */
    public void requestAction(HashMap<String, Object> postData)
    {
    	super.requestAction(postData);
    	
    	if (null != postData) {
    		String productId = (String) postData.get("product_id");
    		if (null !=  productId) {
    			Purchase purchase = mPurchases.get(productId);
    			if (purchase != null) {
    		        // Consume the purchase (to be able to purchase again)
    		        if (mHelper != null && !mHelper.isAsyncInProgress()) {
    		        	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    		        }
    			}
    		}
    	}
    }
	/**
	 * Activity results go to mHelper first, and only results it does not claim reach the base
	 * class. Among those, request code 1000 also refreshes gold through pmAdapter. Purchase flows
	 * are launched with request code 10001 in BuyButtonListener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
		        // not handled, so handle it ourselves (here's where you'd
		        // perform any handling of activity results not related to in-app
		        // billing...
			 super.onActivityResult(requestCode, resultCode, data);
			 if (requestCode == 1000) {
				 OfferWallActivity.refreshGold(pmAdapter);
			 }
		 }
	}
    
    protected void onResume()
    {
    	super.onResume();
        
    	if (! mStartingIntro) {
	        // Reloads the adapter from the delegate's data list each time the screen returns to
	        // the foreground.
	        this.mAdapter.updateData(this.delegate.getDatalist(), false);
    	}
    }
    
    /**
     * Creates the view and sets up click listeners.
     */
    protected void doLayout() {
    	super.doLayout();

        mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
        mTitleBar = new TitleBar(this, Translator.translate("instant_resources_get_more_gold"), PMTime.timeDelta, canGoBack, true);
        mContentView.addView(mTitleBar);

        ImageView div = new ImageView(this);
        div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(div);
        
        // mCellLayout is assigned from getGoldLayout before setLayout is called, so the sale
        // banner, offer-wall row and gold cells follow the title bar and divider added above.
        mCellLayout = this.getGoldLayout();
        this.setLayout();
    }

    
    /**
     * Call to get the LinearLayout for the body of the Gold Package content.
     */
    private LinearLayout getGoldLayout() {
        
    	LinearLayout layout = new LinearLayout(this);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
   
        // Get the meta-data from the app manifest.
        PackageItemInfo ai = null;
	    try {
	    	// GET_META_DATA is requested so that ai.metaData can be read below for the
	    	// enable_ad_wall flag.
	    	ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    
	    
	    Date currentDate = new Date();
	    
	    // If we have sale information.
	    if (null != this.mAdapter.getSaleEndDate() &&
	    	null != this.mAdapter.getSaleStartDate() &&
		    currentDate.before(this.mAdapter.getSaleEndDate()) &&
		    currentDate.after(this.mAdapter.getSaleStartDate())
		    ) {
		    

	    	LinearCellView cell = null;
	    	{
		        cell = new LinearCellView(this);
		        cell.setOrientation(LinearLayout.VERTICAL);
		        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		        cell.setGravity(Gravity.CENTER);
		        
				LinearLayout.LayoutParams params = null;

				// Add a text header for sale timer.
				{
			        final TextView timeLeft = new TextView(this);
			        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
			        timeLeft.setLayoutParams(params);
			        timeLeft.setPadding(pad, 2*pad, pad, 2*pad);
			        timeLeft.setTextSize(0, ValorFontSize.kSubHeader.size());
			        timeLeft.setTextColor(Color.BLACK);
			        timeLeft.setTypeface(ValorTypeface.getTrebuchet());
			        timeLeft.setGravity(Gravity.CENTER);
		
		        	// Seconds are turned into milliseconds for both the label and the countdown;
		        	// for example, 90061 seconds become 90061000 ms.
		        	long secondsToGo = PMTime.secondsLeft(this.mAdapter.getSaleEndDate());

			        timeLeft.setText(Translator.translate("Sale ends in: ") +
			        				 PMTime.daysAndDigitalFromTime(secondsToGo * 1000));
			        
			        cell.addView(timeLeft);
		        
			        // Each tick rewrites the label from mMillisecondsLeft. At the finish the label
			        // reads 00:00:00 and the store is refreshed with spin=1, the same request
			        // onCreate sends.
			        mSaleCountdownTimer = new CountdownRunnable(this, secondsToGo * 1000) {
				    	public void onTick() {
				    		super.onTick();
					        timeLeft.setText(Translator.translate("Sale ends in: ") +
 								 			 PMTime.daysAndDigitalFromTime(mMillisecondsLeft));
				    	}
			    	
				    	public void onFinish() {
				    		super.onFinish();
				    		timeLeft.setText("00:00:00");
				    		HashMap<String, Object>	postData = new HashMap<String, Object>();
					        postData.put("spin", "1");
					        Dungeons.this.refreshAction(postData);
				    	}
			    	};
			    	
			    	mPerSecondTimerTask.addTicker(mSaleCountdownTimer);
				}
	
				layout.addView(cell);
	    	}
	    }

		// if the iap approach is offerwalls...
		boolean enableAdWall = ai.metaData.getBoolean("enable_ad_wall", true);
	    
	    EOfferWallProvider currentProvider = ValorApplication.getApplication().getCurrentProvider();
		if (enableAdWall && currentProvider != EOfferWallProvider.kNone) {
			ValorOfferWallLinkCell earnMoreGoldRow = new ValorOfferWallLinkCell(this);
			layout.addView(earnMoreGoldRow);
		}
		
		// One GoldCellView is added per offer, in the order getGoldOffers returns them, and each
		// gets its own BuyButtonListener holding that offer's sku.
		for (GoldOffer offer : this.mAdapter.getGoldOffers()) {

	        final String	name = offer.getProductName();
	        final String	price = offer.getPrice();
	        final int		quantity = offer.getQuantity();
	        final boolean	coinsImage = offer.isCoinsImage();
	        final String sku = offer.getSku();
	
	        final GoldCellView cell = new GoldCellView(this, name, offer.getSubtitle(), price, quantity, coinsImage);
	        final BuyButtonListener buyButtonListener = new BuyButtonListener(this, sku);
	        
	        // GoldCellView forwards this listener to its buy button, so a tap on the button, not
	        // on the rest of the cell, starts the purchase.
	        cell.setOnClickListener(buyButtonListener);
	        
	        layout.addView(cell);
		}
		
        return layout;
    }
    

    /**
     * Verifies a purchase whose developer payload holds the signed data and signature.
     */
    protected void verifyPurchase(String id, String developerPayload, boolean closeOnSuccess) {
    	// The payload must hold the signed data and the signature joined by ":::". For
    	// "abc:::xyz", signedData is abc and signature is xyz. Any parts after the second are
    	// ignored, and a payload without ":::" yields a single part, so the read of index 1 fails.
    	String[] developerPayloadParts = developerPayload.split(":::");
    	String signedData = developerPayloadParts[0];
    	String signature = developerPayloadParts[1];
    	
    	this.verifyPurchase(id, signedData, signature, closeOnSuccess);
    }

    /**
     * The purchase is recorded under its sku before sending, so a pack bought through the buy flow
     * can also be consumed later in requestAction. The Purchase's original JSON is sent as the
     * signed data.
     */
    protected void verifyPurchase(Purchase purchase, boolean closeOnSuccess) {
    	mPurchases.put(purchase.getSku(), purchase);
    	
    	this.verifyPurchase(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), closeOnSuccess);
    }

    
    /**
     * All three verify overloads end here, in an immediate-priority post to api/android_iap
     * carrying id, signed_data, signature and close_on_success as 1 or 0. The IabHelper paths pass
     * a sku as id, while the observer path passes an order id.
     */
    protected void verifyPurchase(String id, String signedData, String signature, boolean closeOnSuccess) {
    	
    	HashMap<String, Object> postData = new HashMap<String, Object>();
    	postData.put("id", id);
    	postData.put("signed_data", signedData);
    	postData.put("signature", signature);
    	postData.put("close_on_success", closeOnSuccess ? 1 : 0);
    	
        Connection connection = new Connection(this.mAdapter, "base_server", "api/android_iap", postData);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
    }

    
    /**
     * Cancels a purchase.
     */
    protected void cancelPurchase(String id, String developerPayload, boolean closeOnSuccess) {
    	// Splits the payload the same way verifyPurchase does; the post goes to the same endpoint
    	// and differs from a verify request only by cancelled=1.
    	String[] developerPayloadParts = developerPayload.split(":::");
    	String signedData = developerPayloadParts[0];
    	String signature = developerPayloadParts[1];
    	
    	// Tell server purchase was canceled.
    	HashMap<String, Object> postData = new HashMap<String, Object>();
    	postData.put("id", id);
    	postData.put("cancelled", "1");
    	postData.put("signed_data", signedData);
    	postData.put("signature", signature);
    	postData.put("close_on_success", closeOnSuccess ? 1 : 0);
    	
        Connection connection = new Connection(this.mAdapter, "base_server", "api/android_iap", postData);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
    }
    
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application.
     */
    private class DungeonsPurchaseObserver extends PurchaseObserver {
        public DungeonsPurchaseObserver(Handler handler) {
            super(Dungeons.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (!supported) {
                Bundle b = new Bundle();
                b.putString("title", "Cannot Connect");
                b.putString("body", "Billing service unavailable.");  
                b.putString("image","sad");
                b.putString("button", "Ok");
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID,b);
            }
        }

        /**
         * For PURCHASED, the price is found by matching itemId against the offers' skus, with the
         * last match winning. When a price is found, it is sent to both analytics calls, and the
         * order is then verified. CANCELED posts a cancellation instead, and any other state leads
         * to no server request. Both requests pass true for closing on success and take their
         * signed data and signature from developerPayload.
         */
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                String orderId, long purchaseTime, String developerPayload) {
            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }
            
            // Report what we bought in AppsFlyer and Apsalar.
            // * The purchase carries no price information,
            //    so we use our matching sku's in order to get price.
            if (purchaseState == PurchaseState.PURCHASED) {
	            String price = null;
	            // A null itemId, or one that matches no offer, leaves price null, so no analytics
	            // event is sent.
	            if (null != itemId) {
	            	for (GoldOffer offer : Dungeons.this.mAdapter.getGoldOffers()) {
	            	     if (itemId.equals(offer.getSku())) {
	            	         price = offer.getPrice();
	            	     }
	            	}
	            }
	            
	            if (null != price) {
		            AppsFlyerLib.sendTrackingWithEvent(Dungeons.this, "YOUR_APPSFLYER_DEV_KEY", "In-App-Purchase", price);
		            Apsalar.event(price);
	            }
            }
            
            
            if (purchaseState == PurchaseState.PURCHASED)
            {
            	boolean closeOnVerify = true;
            	Dungeons.this.verifyPurchase(orderId, developerPayload, closeOnVerify);
            }
            
            if (purchaseState == PurchaseState.CANCELED)
            {
            	boolean closeOnCancelation = true;
            	Dungeons.this.cancelPurchase(orderId, developerPayload, closeOnCancelation);
            }
            

        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request,
                ResponseCode responseCode) {
            if (responseCode == ResponseCode.RESULT_OK) {
            	logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }
        

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
            // Only RESULT_OK sets the flag; any other response code leaves the preference as it
            // was.
            if (responseCode == ResponseCode.RESULT_OK) {

                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();

            }
        }
    }
    
    /**
     * Builds a line with the product id in bold, via Html.fromHtml, followed by the activity text.
     */
    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
    }

	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	private enum Managed { MANAGED, UNMANAGED }

	/**
	 * Passed as the developer payload to launchPurchaseFlow. It is never reassigned in this class,
	 * so every purchase flow receives null.
	 */
	private String		 mPayloadContents = null;
    
    @Override
    protected void onStart() {
        super.onStart();
        // Registers on every start. onStop unregisters only when the store was set up, matching
        // onCreate, which creates the observer only when mStartingIntro is false.
        ResponseHandler.register(mDungeonsPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (! mStartingIntro) {
        	ResponseHandler.unregister(mDungeonsPurchaseObserver);
        }
    }
    
    
    /**
     * Starts the in-app purchase flow for the sku of the clicked gold pack.
     */
    private class BuyButtonListener implements View.OnClickListener{
        Activity mActivity;
    	private String mSku;
        
        public BuyButtonListener(Activity activity, String sku)
        {
            this.mActivity = activity;
            this.mSku = sku;
        }
        
        /**
         * A new finish listener is made for each tap. On success the purchase is added to
         * mPurchases and sent for verification with close-on-success true; any failure result is
         * only logged.
         */
        @Override
        public void onClick(View v) {
            // callback for when a purchase is finished
            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    if (result.isFailure()) {
                        Log.d(TAG, "Error purchasing: " + result);
                        return;
                    }
                    else {
                        // Have the server verify it
                        Dungeons.this.verifyPurchase(purchase, true);
                    }
                    
                }
            };          
            //Start the purchase request
            int rc = 10001;
            mHelper.launchPurchaseFlow(this.mActivity, this.mSku, rc, mPurchaseFinishedListener, mPayloadContents);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    	// Teardown uses the same mStartingIntro test as onCreate, because these objects exist only
    	// when setup ran. mHelper is set to null after dispose, so the async callbacks above,
    	// which check for null, return early.
    	if (! mStartingIntro) {
	        mPurchaseDatabase.close();
	        mBillingService.unbind();
	        
	        // destroy the billing helper
			if (mHelper != null) mHelper.dispose();
			mHelper = null;
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
}
