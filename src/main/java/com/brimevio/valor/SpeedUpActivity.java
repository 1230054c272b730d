/*
 * Shows a store-style screen for one of four purchases (speed-up items for a queued assignment, a
 * single instant-item offer, a paid player-name change or a paid city-name change) and sends the
 * matching server request when a button is tapped. onCreate picks the mode from the launching
 * intent and fills SpeedUpAdapter, whose cell list and flags doLayout turns into a title, an
 * optional warning, item cells and buttons. onClick chooses an endpoint from the adapter's offer
 * pack or the tapped view's tag. requestAction follows a successful buy-and-apply response with a
 * second apply request. Every request passes mAdapter to its Connection and is queued through
 * ConnectionManager.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class SpeedUpActivity extends PMActivity {
	public final static int SPEEDUP_ACTIVITY = 35;

	/**
	 * Sent as assignment_id with speed-up purchases. It stays -1 only when the intent has no
	 * extras; once extras exist, Bundle.getInt yields 0 for a missing "assignment_id" key.
	 */
	int assignmentID = -1;
	/**
	 * Target id used by apply for offer requests; any value above -1 makes doLayout take its title
	 * from the offer pack.
	 */
	Integer mID = -1;
	/**
	 * Only the instant-spy request in apply sends this, as "coords".
	 */
	private String coords;
	
	SpeedUpAdapter mAdapter;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // While the base class is starting the intro, none of this runs and mAdapter is left
       // unassigned.
       if (!mStartingIntro) {
            mAdapter = new SpeedUpAdapter(this);
            pmAdapter = mAdapter;

            @SuppressWarnings("unchecked")
            HashMap<String,Object> extra = (HashMap<String,Object>)getIntent().getSerializableExtra("extra");
            
            // The "extra" map and the "id"-keyed extras are alternative paths. Inside the map, a
            // name change wins when both a name and a city are present.
            if (extra != null) {
                Object name = extra.get("name_change_purchase");
                Object cname = extra.get("city_change_purchase");
                if (name != null) {
                	// Name-change screens also clear the inherited addTopBar and showTutorialOkay
                	// flags; city changes keep them.
                	addTopBar = false;
                	showTutorialOkay = false;
                    mAdapter.nameChange = name.toString();
                } else if (cname != null) {
                	mAdapter.cityChange = cname.toString();
                }
            } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("id")) {
            	// Offer mode: the id, offer pack, item key and coordinates are read together, so
            	// mOfferPack is expected whenever mID is set.
            	mID = getIntent().getIntExtra("id", -1);
            	mAdapter.mOfferPack = (InstantItemOfferPack)getIntent().getSerializableExtra("offer");
            	mAdapter.mItemKey = getIntent().getStringExtra("item_key");
            	coords = getIntent().getStringExtra("coords");
            }
            Intent i = this.getIntent();
            if (i != null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                	// Read whenever any extras exist, in every mode, not only the speed-up one.
                	assignmentID = getIntent().getExtras()
                        .getInt("assignment_id");
                }
            }

            // This must come after the mode fields are set, because SpeedUpAdapter.updateData
            // chooses its cell source from nameChange, cityChange and mOfferPack in that order.
            mAdapter.updateData(delegate.getDatalist(), false);
        }
    }

    @Override
    public void refreshAction(HashMap<String,Object> body) {
    	 // A null body becomes an empty map so "spin" can be added. The flag goes in before
    	 // super.refreshAction so the base handler sees the same map. Then the village/speed_up
    	 // refresh is queued at background priority.
    	 if (body == null) {
         	body = new HashMap<String,Object>();
         }
         body.put("spin", "1");
         
    	super.refreshAction(body);
        
	    Connection c = new Connection(mAdapter,  "base_server", "village/speed_up", body);
	    ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
    }
	
	protected void doLayout() {
		super.doLayout();
		float ratio = CompatibilityTester.compatibilityRatio;
		int padding = (int)(4 * ratio);
		
		boolean isNameChange = mAdapter.nameChange != null;
		boolean isCityChange = mAdapter.cityChange != null;
		
    	mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

    	// The title follows the same precedence as the adapter: name change, then city change,
    	// then offer (mID above -1), then the plain speed-up list.
    	String titleText;
    	if (isNameChange) {
    		titleText = Translator.translate("Player Name");
    	} else if (isCityChange) {
    		titleText = Translator.translate("City Name");
    	} else if (mID > -1){
    		// This relies on mOfferPack having been read alongside mID in onCreate.
    		titleText = mAdapter.mOfferPack.mName;
    	} else {
    		titleText = Translator.translate("Speed Ups");
    	}
        mTitleBar = new TitleBar(this, titleText, PMTime.timeDelta );
        mContentView.addView(mTitleBar);
        
    	ImageView div = new ImageView(this);
    	div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
       	mContentView.addView(div);
       	
        mContentView.addView(new GoldHeaderCell(this,delegate.getUser_2().getGoldOwned() , Color.BLACK));
        
     	div = new ImageView(this);
    	div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
       	mContentView.addView(div);
       	
  
        // The warning appears only when the adapter found has_used_speedup equal to 1 on the first
        // HQ queue entry.
        if (mAdapter.hasUsedSpeedUp) {
            TextImageCell warning = new TextImageCell(
                    this,
                    "exclamation_mark",
                    false,
                    true 
                    );
            warning.setBackgroundColor(Color.argb(255, 243, 174, 145));
            warning.setTextColor(Color.BLACK);
            warning.setTextSize(ValorFontSize.kBodyText.mSize);
            warning.setImagePadding(padding * 4, padding, padding * 4, padding);
            warning.setTextFont(ValorTypeface.getTrebuchetBold());
            warning.setText(Translator.translate("speedup_warning"));
            mContentView.addView(warning);

        }

        // Computed once and passed to every cell, so either all cells show the spotlight or none
        // do.
        boolean showSpotlight = !Tutorial.isComplete()   && Tutorial.getCurrentStep() == Tutorial.TUTORIAL_SPEED_UP; 

        // cost and tag are declared outside the loop. Afterwards cost holds the last cell's price,
        // or 0 when there were no cells, and the name/city button below compares it with the
        // player's gold.
        int cost = 0;
        String tag = null;
        for(HashMap<String,Object> cellData : mAdapter.getSpeedUpCells() ) {
        	String key = cellData.get("key").toString();

            int numOwned = calculateOwned(key, Integer.parseInt(cellData.get("num_owned").toString()));
            
            cost = Integer.parseInt(cellData.get("cost").toString());
            
            // The tag decides what onClick does. Example: 2 owned and no prior use gives "apply";
            // 0 owned gives "buy_and_apply"; any prior use gives "cannot_apply" whatever is owned.
            // In name/city mode the tag stays null.
            if (!isNameChange && !isCityChange) {
            	if (mAdapter.hasUsedSpeedUp) {
                    tag = "cannot_apply";
                } else if (numOwned > 0) {
                	tag = "apply";
                } else {
                	tag = "buy_and_apply";
                }
            }
            
            mCellLayout.addView(
            	new StoreItemCell(
            		this,
            		cellData.get("name").toString(),
            		cost,
            		ImageManager.getImageDrawable(this, cellData.get("image").toString()),
            		false,
            		key,
            		tag,
            		false,
            		null,
            		0,
            		numOwned,
            		false,
                    showSpotlight
            		)
            	);        	
        }
        
        // In offer mode the screen gets the offer's description and a divider 2 pixels high, with
        // no extra button.
        if (mAdapter.mOfferPack != null) {
            // Construct description
        	TextCell cell = new TextCell(this);
        	cell.setTextColor(Color.BLACK);
        	cell.setFontSize(ValorFontSize.kBodyText.mSize);
            cell.setTypeface(ValorTypeface.getTrebuchet());
            cell.setLeftText(mAdapter.mOfferPack.mDescription);
            mCellLayout.addView(cell);
            
            // Add a divider       
            LinearCellView divView = new LinearCellView(this);
            divView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    2));
            divView.setBottomDivider(false);
            mCellLayout.addView(divView);
        	
        } else if (mAdapter.nameChange != null || mAdapter.cityChange != null) {
        	
        	// In name/city mode the screen adds a prompt line, the requested new name and one
        	// action button.
        	LinearCellView cell = new LinearCellView(this);
        	cell.setOrientation(LinearLayout.VERTICAL);
        	
        	Typeface tf = ValorTypeface.getTrebuchet();
        	//change your name to
        	TextView tv = new TextView(this);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	params.gravity = Gravity.CENTER;
        	params.setMargins(padding, padding, padding, padding);
        	tv.setLayoutParams(params);
        	if (mAdapter.nameChange != null) {
            	tv.setText(Translator.translate("change_name"));        	
            } else if (mAdapter.cityChange != null) {
            	tv.setText(Translator.translate("change_city"));
            }        	
        	tv.setTypeface(tf);
        	tv.setTextColor(Color.BLACK);
        	cell.addView(tv);
        	
        	//New Name 
        	tv = new TextView(this);
        	params = new LinearLayout.LayoutParams(
    			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
       	    params.gravity = Gravity.CENTER;
       	    params.bottomMargin = padding;
           	tv.setLayoutParams(params);
           	if (mAdapter.nameChange != null) {
               	tv.setText(mAdapter.nameChange);        	
            } else if (mAdapter.cityChange != null) {
                tv.setText(mAdapter.cityChange);
            }
           	// 18 raw pixels, not scaled by ratio, unlike the button text below.
           	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
           	tv.setTypeface(tf);
           	tv.setTextColor(Color.BLACK);
        	cell.addView(tv);
        	
        	mCellLayout.addView(cell);
        	
        	//button
        	cell = new LinearCellView(this);
        	cell.setBottomDivider(false);
        	Button btn = new Button(this);
        	// The button offers the change only when gold covers the cost. Example: 40 gold
        	// against a cost of 100 gives the "gold_page" tag and "get more gold" text. 100 gold
        	// is enough because the test is >=.
        	if (delegate.getUser_2().getGoldOwned() >= cost) {
        		if (mAdapter.nameChange != null) {
    				btn.setTag("change_name");
                } else if (mAdapter.cityChange != null) {
                	btn.setTag("change_city");        			
    			}
        		btn.setText(String.format(Translator.translate("change_for_gold"), cost));
        	} else {
        		btn.setTag("gold_page");
            	btn.setText(Translator.translate("instant_resources_get_more_gold"));        	
        	}   		
        	btn.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
        	
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ratio);
            btn.setTypeface(ValorTypeface.getTrajan());
        	params = new LinearLayout.LayoutParams(
    			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	
        	params.setMargins(0, padding, 0, padding);
        	btn.setLayoutParams(params);
        	btn.setShadowLayer(    .1f, 0,1, Color.argb(77, 255, 255, 255));
               
	        // onClick reads the tag. "gold_page" has no branch in this class, so only
	        // super.onClick can act on it.
	        btn.setOnClickListener(this);
	        cell.addView(btn);
	        mCellLayout.addView(cell);
        }

        
        // Runs after every cell and button has been added.
        setLayout();

	}

	@Override
	public void onClick(View v){
		// The base handler runs first, before the null guard and the tag dispatch.
		super.onClick(v);
		if (v == null) {
			return;
		}
		
		Object tag = v.getTag();
		// The offer pack is checked before the tag, so in offer mode every tap goes to this
		// branch, whatever its tag.
		if (mAdapter.mOfferPack != null ){
            // The owned count includes the tutorial bonus from calculateOwned. When it is
            // positive, the item is applied at immediate priority without buying.
            int numOwned = calculateOwned(mAdapter.mItemKey, mAdapter.mOfferPack.mNumOwned);
            
		    if (numOwned > 0) {
                apply(mAdapter.mItemKey, false);
            } else {
                // This fallback key is used when the offer arrived without an item_key extra.
                String itemKey = "reveal_incoming_troops";
                if (mAdapter.mItemKey != null) {
                    itemKey = mAdapter.mItemKey;
                }
                HashMap<String,Object> hash = new HashMap<String,Object>();
                hash.put("item_key", itemKey);
                hash.put("amount", 1);
                // requestAction applies the item after a response body with a non-zero
                // buy_and_apply and no Error, so this purchase is followed by apply.
                hash.put("buy_and_apply", 1);
                Connection c = 
                    new Connection(
                       mAdapter,
                       "base_server",
                       "api/buy_consumable",
                       hash
                    );

                ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
		
            }
		} else if ("buy_and_apply".equals(tag)) {
		    HashMap<String,Object> hash = new HashMap<String,Object>();
		    // The item key comes from the view's R.id.storeItemID tag, not from the adapter.
		    hash.put("item_key", v.getTag(R.id.storeItemID));
			hash.put("assignment_id", assignmentID);
			hash.put("close_on_success", 1);
			Connection c = 
				new Connection(
				    mAdapter,
				    "base_server",
				    "api/buy_and_apply",
				    hash
				);
			
    		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);

		} else if ("apply".equals(tag)) {
			// An owned speed-up is spent through api/speed_up with the same fields as a purchase.
			HashMap<String,Object> hash = new HashMap<String,Object>();
            hash.put("item_key", v.getTag(R.id.storeItemID));
            hash.put("assignment_id", assignmentID);   	
			hash.put("close_on_success", 1);
		    Connection c = 
		        new Connection(
		            mAdapter,
		            "base_server",
		            "api/speed_up",
		            hash
		        );

		    ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);

		} else if ("change_name".equals(tag)) {
			HashMap<String,Object> hash = new HashMap<String,Object>();
			// The typed name is sent as "new_login"; the gold check was already made when the
			// button was tagged.
			hash.put("new_login", mAdapter.nameChange );
			hash.put("close_on_success", 1);
			Connection c = 
                new Connection(
                    mAdapter,
                    "base_server",
                    "api/update_login",
                    hash
                );
            
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);			
            
		} else if ("change_city".equals(tag)) {
			HashMap<String,Object> hash = new HashMap<String,Object>();
			// The city change goes to api/change_village_name with the new name under "name".
			hash.put("name", mAdapter.cityChange);
			hash.put("close_on_success", 1);
			Connection c = 
                new Connection(
                    mAdapter,
                    "base_server",
                    "api/change_village_name",
                    hash
            );
            
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);            			
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void requestAction(HashMap<String,Object> userData) {
		// With no body, keepSpinner is left as it was. A buy_and_apply value that is not an
		// Integer throws ClassCastException here.
		HashMap<String,Object> data = (HashMap<String,Object>)userData.get("body"); 
        if (data != null) {
        	if (data.containsKey("buy_and_apply") && ((Integer)data.get("buy_and_apply")) != 0 && userData.get("Error") == null) {
        		// The inherited keepSpinner flag is set before super.requestAction runs, and the
        		// follow-up apply is queued at background priority.
        		keepSpinner = true;
        		apply(data.get("item_key"), true);
        	} else {
        		keepSpinner = false;
        	}
        }
        super.requestAction(userData);
	}
	
	/**
	 * Builds the request that spends an owned instant item. keepSpinning true (the follow-up after
	 * buy_and_apply) uses background priority; false (a direct tap) uses immediate.
	 */
	private void apply(Object itemKey, boolean keepSpinning) {
		HashMap<String,Object> hash = new HashMap<String,Object>();
		hash.put("item_key", itemKey);
		hash.put("close_on_success", 1);
		String connectionName = "api/reveal_incoming";
		// "reveal_city" goes to api/instant_spy with the target id, the coordinates and a 1/0 flag
		// for the savage_1 tutorial. Every other key goes to api/reveal_incoming with mID as
		// assignment_id.
		if (itemKey != null && itemKey.equals("reveal_city")) {
		    connectionName = "api/instant_spy";
		    hash.put("target_vid", mID);
		    hash.put("coords", coords);
		    hash.put("tutorial_spy", isTutorialActive("savage_1") ? 1 : 0);
		} else {
		    hash.put("assignment_id", mID);
		}
		Connection c = 
		    new Connection(
		        mAdapter,
		        "base_server",
		        connectionName,
		        hash
		    );
		int priority = ConnectionManager.BACKGROUND_PRIORITY;
		if (!keepSpinning) {
			priority = ConnectionManager.IMMEDIATE_PRIORITY;
		}
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(priority, c);
	}

    /**
     * Adds one owned copy of "reveal_city" while the savage_1 tutorial is active. Example: the
     * server reports 0, this returns 1, so the cell shows "apply" and onClick applies instead of
     * buying.
     */
    private int calculateOwned(String key, int numOwned) {
        int result = numOwned;
        if ("reveal_city".equals(key) && isTutorialActive("savage_1")) {
            result++;
        }

        return result;
    }
}
