/*
 * Lets the player spend gold on packs of wood, clay and iron to cover the shortfall for one
 * building or research upgrade. onCreate reads the target key and level from the intent and builds
 * the StoreAdapter. doLayout takes the three pack offers from that adapter and builds one row per
 * resource. It then calls calculateCostAndQuantities to prefill the pack counts and needs, and
 * buildContextMessage to describe them. Clicks on minus, plus and max reach onClick through string
 * view tags, adjust a row, and end in updatePurchaseCost, which switches the purchase button
 * between buying and fetching more gold. Buying posts the pack counts to the
 * api/buy_mass_consumables endpoint.
 */
package com.brimevio.valor;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All handlers below read the offers, needs, maxima and row views that doLayout fills in, so none
 * of them may run before doLayout has finished.
 */
public class InstantResourceStoreActivity extends PMActivity{
	/**
	 * Tag put on the purchase button while the total cost fits the gold owned; onClick compares it
	 * with equals.
	 */
	private static final String INSTANT_RESOURCES_BUY = "INSTANT_RESOURCES_BUY";
	/**
	 * Tag prefix for a row's minus button; setupTags appends WOOD, CLAY or IRON, and onClick
	 * strips the prefix to get the key into its row and maximum maps.
	 */
	private static final String INSTANT_RESOURCES_ROW_DECREMENT = "INSTANT_RESOURCES_ROW_DECREMENT_";
	private static final String INSTANT_RESOURCES_ROW_INCREMENT = "INSTANT_RESOURCES_ROW_INCREMENT_";
	private static final String INSTANT_RESOURCES_ROW_MAXIMIZE = "INSTANT_RESOURCES_ROW_MAXIMIZE_";
	/**
	 * Tag put on the purchase button when the total cost exceeds the gold owned; a click then
	 * opens the gold page instead of buying.
	 */
	private static final String INSTANT_RESOURCES_GET_MORE_GOLD = "get_more_gold";

	StoreAdapter mAdapter;

	/**
	 * Pack offers looked up in doLayout under the keys wood_1000, clay_1000 and iron_1000. They
	 * are null until then. Their mAmount, mCost and mName are read without a null check by every
	 * cost and text method.
	 */
	StoreOfferPack m1000Wood = null;
	StoreOfferPack m1000Clay = null;
	StoreOfferPack m1000Iron = null;

	/**
	 * Building or research key from the intent; calculateCostAndQuantities takes the building path
	 * for a "b_" prefix and the research path for "rd_".
	 */
	String mResourceToBuild = null;
	/**
	 * Stays null only when the intent had no extras; doLayout then leaves the context message
	 * empty.
	 */
	Integer mResourceLevelToBuild = null;

	/**
	 * Total gold for the chosen packs; calculateCostAndQuantities and updatePurchaseCost overwrite
	 * this starting value during doLayout.
	 */
	int mCalculatedCostGold = 80; 
	/**
	 * Shortfall in raw resource units, not packs, taken from the city model's deficit array; only
	 * buildContextMessage reads these.
	 */
	int mWoodResourcesNeeded = 0;
	int mClayResourcesNeeded = 0;
	int mIronResourcesNeeded = 0;
	/**
	 * Most packs of each resource the warehouse can take, rounded up; rollQuantity and
	 * maximizeQuantity clamp to it, and it decides when the plus button turns gray.
	 */
	int mMaxWoodResourcesPack = 0;
	int mMaxClayResourcesPack = 0;
	int mMaxIronResourcesPack = 0;

	/**
	 * Rows inflated in doLayout; the quantity field inside each row holds the chosen pack count,
	 * and the cost is always recomputed from that text.
	 */
	LinearCellView mWoodToBuy = null;
	LinearCellView mClayToBuy = null;
	LinearCellView mIronToBuy = null;
	/**
	 * Purchase button whose tag and label updatePurchaseCost rewrites after every quantity change.
	 */
	Button mPurchase = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// When mStartingIntro is set none of this runs, so the adapter and the target key stay
		// null.
		if(!mStartingIntro) {
			// Get data from previous intent
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// This should contain the building/research key and the level to build
				mResourceToBuild = extras.getString("resource_to_build");
				// Bundle.getInt yields 0 for a missing key, so the level is non-null whenever any
				// extras exist.
				mResourceLevelToBuild = extras.getInt("resource_level_to_build");
			}
			mAdapter = new StoreAdapter(this);
			// The same adapter is also handed to the inherited pmAdapter field.
			pmAdapter = mAdapter;
			// doLayout later reads mResourceOffers from this adapter, so the data must be loaded
			// here first.
			mAdapter.updateData(delegate.getDatalist(),false);
		}
	}

	/**
	 * With none of the three needs positive, only the context text and the period are returned;
	 * needs doLayout to have set the three offers and
	 * calculateCostAndQuantities to have set the needs.
	 */
	String buildContextMessage(int rlevel) {
		// The context format gets the translated target key and the level, for example the key's
		// name and level 3.
		String sResult = String.format(Translator.translate("instant_resources_purchase_context"), 
			Translator.translate(mResourceToBuild),
			rlevel);
		
		// One amount phrase per resource whose shortfall is positive, in wood, clay, iron order.
		ArrayList<String> l = new ArrayList<String>();
		
		if(mWoodResourcesNeeded > 0)
			l.add(String.format(Translator.translate("instant_resources_purchase_amount"), mWoodResourcesNeeded, m1000Wood.mName));

		if(mClayResourcesNeeded > 0)
			l.add(String.format(Translator.translate("instant_resources_purchase_amount"), mClayResourcesNeeded, m1000Clay.mName));

		if(mIronResourcesNeeded > 0)
			l.add(String.format(Translator.translate("instant_resources_purchase_amount"), mIronResourcesNeeded, m1000Iron.mName));
		
		// The first phrase is appended bare and the rest get a ", " prefix, so two phrases read
		// "A, B." with no leading comma.
		if(!l.isEmpty())
			sResult += l.get(0);
		
		for(int i = 1; i < l.size(); i++) {
			sResult += ", " + l.get(i);
		}
		sResult += ".";
		
		return sResult;
	}

	@Override
	public void doLayout() {
		// The superclass layout runs first; mContentView and mCellLayout are used below.
		super.doLayout();
		// Get/initialize GUI pieces
		m1000Wood = mAdapter.mResourceOffers.get("wood_1000");
		m1000Clay = mAdapter.mResourceOffers.get("clay_1000");
		m1000Iron = mAdapter.mResourceOffers.get("iron_1000");

		// used for padding
		int spacing = (int)(4.0f * CompatibilityTester.compatibilityRatio); 

		// A 0-by-0 layout that can take focus in touch mode requests focus before any other view
		// exists.
		LinearLayout dummyFocusControl = new LinearLayout(this);
		dummyFocusControl.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
		dummyFocusControl.setFocusableInTouchMode(true);
		dummyFocusControl.requestFocus();
		mContentView.addView(dummyFocusControl);
		
		mContentView.setBackgroundResource(R.drawable.full_paper_bg);
		// With a non-null root, inflate attaches the layout to mCellLayout and returns that root,
		// so lookups on contents search all of mCellLayout.
		LinearLayout contents = (LinearLayout)View.inflate(this, R.layout.instant_resource_contents, mCellLayout);
		LinearLayout row = (LinearLayout)View.inflate(this, R.layout.instant_resource_row, null);
		row.setPadding(spacing,spacing,spacing,spacing);

		int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		LinearCellView cellView;
		cellView = (LinearCellView) row.findViewById(R.id.LinearCellView1);
		cellView.setPadding(0, padding, 0, padding);

		padding = (int)(2.0f * CompatibilityTester.compatibilityRatio);
		EditText et;
		et = (EditText)row.findViewById(R.id.instant_resource_row_quantity);
		et.setGravity(Gravity.CENTER);
		et.setMaxEms(3);
		et.setMinEms(3);
		et.setPadding(padding, padding, padding, padding);

		padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		TextView tv;
		tv = (TextView) contents.findViewById(R.id.resourceAmountForSale);
		tv.setPadding(0, padding+10, 0, padding);

		ValorEditText.installBehaviorFor(et);

		LinearLayout ll;
		ll = (LinearLayout)contents.findViewById(R.id.store_instant_header);
		// Header strip background and the icons that sit next to each per-pack gold rate.
		ll.setBackgroundDrawable(ImageManager.getImageDrawable(this, "row_bg"));
		
		ImageView iv;
		iv = (ImageView)contents.findViewById(R.id.imageView1);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "more_resources_icon"));
		iv = (ImageView)contents.findViewById(R.id.ImageView03);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		iv = (ImageView)contents.findViewById(R.id.ImageView04);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "gold_coins_tight"));
		iv = (ImageView)contents.findViewById(R.id.ImageView01);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		iv = (ImageView)contents.findViewById(R.id.ImageView01);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		iv = (ImageView)contents.findViewById(R.id.ImageView02);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "gold_coins_tight"));
		iv = (ImageView)contents.findViewById(R.id.imageView2);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
		iv = (ImageView)contents.findViewById(R.id.imageView3);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "gold_coins_tight"));

		iv = (ImageView)row.findViewById(R.id.instant_resource_icon);
		iv.setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		iv = (ImageView)row.findViewById(R.id.instant_resource_row_decrement);
		iv.setImageDrawable(ImageManager.getButtonDrawable(this, "store_minus_btn"));
		iv = (ImageView)row.findViewById(R.id.instant_resource_row_increment);
		iv.setImageDrawable(ImageManager.getButtonDrawable(this, "store_plus_btn"));

		tv = (TextView)row.findViewById(R.id.instant_resource_row_max);
		tv.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mini_brown_btn"));
		
		// Add the GUI objects to the screen
		LinearCellView titleCellView = new LinearCellView(this);
		titleCellView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		
		// Title bar built with the translated title and PMTime.timeDelta.
		mTitleBar = new TitleBar(this, Translator.translate("instant_resources_title"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		// Header showing the gold the user owns. Its child tagged "gold_page" sends clicks to this
		// activity's onClick. That tag matches none of the branches there, so only super.onClick
		// acts on it.
		GoldHeaderCell headerCell = new GoldHeaderCell(this, delegate.getUser_2().getGoldOwned(), Color.BLACK);
		headerCell.findViewWithTag("gold_page").setOnClickListener(this);

		mContentView.addView(headerCell);

		div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);

		// Cell holding the context message; the message text is set only after
		// calculateCostAndQuantities has filled the needs.
		LinearCellView resourceContextCell = new LinearCellView(this);
		resourceContextCell.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		TextView resourceContextMessage = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		resourceContextMessage.setLayoutParams(lp);

		resourceContextMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				12.0f * CompatibilityTester.compatibilityRatio);
		resourceContextMessage.setGravity(Gravity.CENTER);
		resourceContextMessage.setTextColor(Color.BLACK);
		resourceContextMessage.setPadding(padding, padding*2, padding, padding*2);
		resourceContextMessage.setTypeface(ValorTypeface.getTrebuchet());

		resourceContextCell.addView(resourceContextMessage);
		mCellLayout.addView(resourceContextCell);

		// One params object is shared by the manipulate area of all three rows, so editing it
		// changes all of them at once.
		LinearLayout.LayoutParams manipulateParams = new LinearLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);
		manipulateParams.setMargins(spacing, spacing, spacing, spacing);

		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);
		headerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		headerParams.setMargins(spacing, spacing, spacing, spacing);

		// All three rows come from the same layout and share child ids, so every lookup below goes
		// through the row view, never through mCellLayout.
		mWoodToBuy = (LinearCellView)View.inflate(this, R.layout.instant_resource_row, null);
		mWoodToBuy.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		LinearLayout manipulateLayout = (LinearLayout)mWoodToBuy.findViewById(R.id.instant_resource_row_manipulate);
		manipulateLayout.setLayoutParams(manipulateParams);

		LinearLayout headerLayout = (LinearLayout)mWoodToBuy.findViewById(R.id.instant_resource_row_header);
		headerLayout.setLayoutParams(headerParams);

		ImageView woodToBuyIcon = (ImageView)mWoodToBuy.findViewById(R.id.instant_resource_icon);
		woodToBuyIcon.setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));

		mCellLayout.addView(mWoodToBuy);

		mClayToBuy = (LinearCellView)View.inflate(this, R.layout.instant_resource_row, null);
		mClayToBuy.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		manipulateLayout = (LinearLayout)mClayToBuy.findViewById(R.id.instant_resource_row_manipulate);
		manipulateLayout.setLayoutParams(manipulateParams);

		headerLayout = (LinearLayout)mClayToBuy.findViewById(R.id.instant_resource_row_header);
		headerLayout.setLayoutParams(headerParams);

		ImageView clayToBuyIcon = (ImageView)mClayToBuy.findViewById(R.id.instant_resource_icon);
		clayToBuyIcon.setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));

		mCellLayout.addView(mClayToBuy);

		mIronToBuy = (LinearCellView)View.inflate(this, R.layout.instant_resource_row, null);
		mIronToBuy.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		manipulateLayout = (LinearLayout)mIronToBuy.findViewById(R.id.instant_resource_row_manipulate);
		manipulateLayout.setLayoutParams(manipulateParams);

		headerLayout = (LinearLayout)mIronToBuy.findViewById(R.id.instant_resource_row_header);
		headerLayout.setLayoutParams(headerParams);

		ImageView ironToBuyIcon = (ImageView)mIronToBuy.findViewById(R.id.instant_resource_icon);
		ironToBuyIcon.setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));

		mCellLayout.addView(mIronToBuy);

		// Must follow row creation and the offer lookups, because it writes pack counts into the
		// row quantity fields and sets the needs read on the next lines.
		calculateCostAndQuantities(mResourceToBuild);
		String sContextMessage = "";
		
		// The level is non-null whenever the intent had extras; otherwise the message stays empty.
		if(mResourceLevelToBuild != null) {
			sContextMessage = buildContextMessage(mResourceLevelToBuild);
		}
		resourceContextMessage.setText(sContextMessage);

		// Without these tags and listeners the minus, plus and max controls would do nothing,
		// because onClick dispatches on tags alone.
		setupTags(mWoodToBuy, "WOOD");
		setupTags(mClayToBuy, "CLAY");
		setupTags(mIronToBuy, "IRON");

		LinearCellView buttonCellView = new LinearCellView(this);
		buttonCellView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		// Purchase button; its text and tag are set by updatePurchaseCost further down, not here.
		mPurchase = new Button(this);
		mPurchase.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		mPurchase.setTextColor(Color.BLACK);
		mPurchase.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255)); // a = .3
		mPurchase.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		mPurchase.setTypeface(ValorTypeface.getTrajan());

		lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lp.setMargins(0, spacing, 0, spacing);
		mPurchase.setLayoutParams(lp);
		mPurchase.setOnClickListener(this);
		buttonCellView.addView(mPurchase);
		mCellLayout.addView(buttonCellView);

		LinearCellView footerCellView = new LinearCellView(this);
		footerCellView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		footerCellView.setBottomDivider(true);

		TextView footerText = new TextView(this);
		lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		footerText.setLayoutParams(lp);

		footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				12.0f * CompatibilityTester.compatibilityRatio);
		footerText.setText(Translator.translate("instant_resources_items_purchased_fine_print"));
		footerText.setTypeface(ValorTypeface.getTrebuchet());
		footerText.setTextColor(Color.BLACK);
		footerText.setGravity(Gravity.CENTER);

		footerCellView.addView(footerText);
		footerCellView.setPadding(padding, padding*2, padding, 0);
		footerCellView.setBottomDivider(false);
		
		mCellLayout.addView(footerCellView);

		// Found through mCellLayout because the contents layout was attached there.
		resetTextView((TextView)mCellLayout.findViewById(R.id.resourceAmountForSale), ValorTypeface.getTrebuchet(), 14.0f, Color.WHITE);
		// Header rates show each offer's gold cost per pack.
		setResourceTextViewWithPad((TextView)mCellLayout.findViewById(R.id.store_instant_resource_gold_per_wood_rate), ValorTypeface.getTrebuchet(), 12.f, Color.WHITE, 
				m1000Wood.mCost, 0, 0, spacing, 0);
		setResourceTextViewWithPad((TextView)mCellLayout.findViewById(R.id.store_instant_resource_gold_per_clay_rate), ValorTypeface.getTrebuchet(), 12.f, Color.WHITE,
				m1000Clay.mCost, 0, 0, spacing, 0);
		setResourceTextViewWithPad((TextView)mCellLayout.findViewById(R.id.store_instant_resource_gold_per_iron_rate), ValorTypeface.getTrebuchet(), 12.f, Color.WHITE,
				m1000Iron.mCost, 0, 0, spacing, 0);

		// Each row shows how many units one pack holds.
		setResourceTextViewWithPad((TextView) mWoodToBuy.findViewById(R.id.instant_resource_resources_per_pack), ValorTypeface.getTrebuchet(), 12.0f, Color.BLACK,
				m1000Wood.mAmount, 0, 0, 0, 0);
		resetTextView((EditText)mWoodToBuy.findViewById(R.id.instant_resource_row_quantity), ValorTypeface.getTrebuchet(), 16.0f, Color.BLACK);
		// The behavior is installed on each row's own quantity field.
		ValorEditText.installBehaviorFor((EditText)mWoodToBuy.findViewById(R.id.instant_resource_row_quantity));
		resetTextView((TextView)mWoodToBuy.findViewById(R.id.instant_resource_row_max), ValorTypeface.getTrajan(), 14.0f, Color.BLACK);
		
		setResourceTextViewWithPad((TextView) mClayToBuy.findViewById(R.id.instant_resource_resources_per_pack), ValorTypeface.getTrebuchet(), 12.0f, Color.BLACK,
				m1000Clay.mAmount, 0, 0, 0, 0);
		resetTextView((EditText)mClayToBuy.findViewById(R.id.instant_resource_row_quantity), ValorTypeface.getTrebuchet(), 16.0f, Color.BLACK);
		ValorEditText.installBehaviorFor((EditText)mClayToBuy.findViewById(R.id.instant_resource_row_quantity));
		resetTextView((TextView)mClayToBuy.findViewById(R.id.instant_resource_row_max), ValorTypeface.getTrajan(), 14.0f, Color.BLACK);

		setResourceTextViewWithPad((TextView) mIronToBuy.findViewById(R.id.instant_resource_resources_per_pack), ValorTypeface.getTrebuchet(), 12.0f, Color.BLACK,
				m1000Iron.mAmount, 0, 0, 0, 0);		
		resetTextView((EditText)mIronToBuy.findViewById(R.id.instant_resource_row_quantity), ValorTypeface.getTrebuchet(), 16.0f, Color.BLACK);		
		ValorEditText.installBehaviorFor((EditText)mIronToBuy.findViewById(R.id.instant_resource_row_quantity));
		resetTextView((TextView)mIronToBuy.findViewById(R.id.instant_resource_row_max), ValorTypeface.getTrajan(), 14.0f, Color.BLACK);

		EditText woodQuant = (EditText)mWoodToBuy.findViewById(R.id.instant_resource_row_quantity);		
		// The wood field takes focus over the zero-sized view added at the start.
		woodQuant.requestFocus();
		EditText clayQuant = (EditText)mClayToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText ironQuant = (EditText)mIronToBuy.findViewById(R.id.instant_resource_row_quantity);

		// setFilters replaces the field's filter array; the three-digit cap keeps typed counts at
		// 0 to 999, so parsing cannot overflow.
		woodQuant.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
		clayQuant.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
		ironQuant.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});

		///////////////////////////////
		//       Initialization      //
		///////////////////////////////

		// Initialize increment and decrement buttons: enabled or disabled, according to defaults
		updateIncrementAndDecrementButtons(mWoodToBuy,  Integer.parseInt(woodQuant.getText().toString()), mMaxWoodResourcesPack);
		// These fields were just filled by calculateCostAndQuantities, so the text parses as a
		// number here.
		updateIncrementAndDecrementButtons(mClayToBuy,  Integer.parseInt(clayQuant.getText().toString()), mMaxClayResourcesPack);
		updateIncrementAndDecrementButtons(mIronToBuy,  Integer.parseInt(ironQuant.getText().toString()), mMaxIronResourcesPack);

		// Sets the button label and tag before the first click can arrive.
		updatePurchaseCost();

		applyOpToViewHierarchy(new CustomizeText());

		setLayout();
	}

	/**
	 * The suffix must be WOOD, CLAY or IRON, because onClick uses it as the key into its row and
	 * maximum maps.
	 */
	void setupTags(View p_cell, String p_sSuffix) {
		View decrement = p_cell.findViewById(R.id.instant_resource_row_decrement);
		View increment = p_cell.findViewById(R.id.instant_resource_row_increment);
		View max = p_cell.findViewById(R.id.instant_resource_row_max);

		decrement.setTag(INSTANT_RESOURCES_ROW_DECREMENT + p_sSuffix);
		increment.setTag(INSTANT_RESOURCES_ROW_INCREMENT + p_sSuffix);
		max.setTag(INSTANT_RESOURCES_ROW_MAXIMIZE + p_sSuffix);

		increment.setOnClickListener(this);
		decrement.setOnClickListener(this);
		max.setOnClickListener(this);
	}

	/**
	 * Text size is given in pixels after scaling, so 14 with a ratio of 1.5 becomes 21 px.
	 */
	void resetButtonText(Button button, Typeface font, float size, int color) {
		button.setTypeface(font);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * CompatibilityTester.compatibilityRatio);
		button.setTextColor(color);
	}

	/**
	 * Size is scaled by compatibilityRatio and applied as pixels, the same as for buttons.
	 */
	void resetTextView(TextView text, Typeface font, float size, int color) {
		text.setTypeface(font);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				size * CompatibilityTester.compatibilityRatio);
		text.setTextColor(color);
	}

	/**
	 * Styles the view like resetTextView, then sets padding and shows the quantity as decimal
	 * text.
	 */
	void setResourceTextViewWithPad(TextView tv, Typeface font, float size, int color, int quantity, 
			int pad_left, int pad_top, int pad_right, int pad_bottom)
	{
		tv.setTypeface(font);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				size * CompatibilityTester.compatibilityRatio);
		tv.setTextColor(color);
		tv.setPadding(pad_left, pad_top, pad_right, pad_bottom);
		tv.setText(Integer.toString(quantity));
	}

	//Calculates the cost and quantities for number of each resource
	void calculateCostAndQuantities(String p_sResourceToBuild) {
		// Reads the row fields, so it needs doLayout to have inflated the rows first.
		EditText wQuantity = (EditText)mWoodToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText cQuantity = (EditText)mClayToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText iQuantity = (EditText)mIronToBuy.findViewById(R.id.instant_resource_row_quantity);

		int[] resourcesToUpgradeRequired = null;
		
		//Set up resource requirements for infrastructure
		if(p_sResourceToBuild.startsWith("b_")){
			CityHallBuilding current = delegate.getCityModel().getBuilding(p_sResourceToBuild);
			resourcesToUpgradeRequired = current.getResourcesToNextUpgrade();
		}
		//Set up resource requirements for research
		else if(p_sResourceToBuild.startsWith("rd_")){
			ForgeResearch current = delegate.getCityModel().getResearch(p_sResourceToBuild);
			if(current == null) {
				// The exception text lists every research key the model holds, concatenated with
				// no separator, to help match the failing key.
				StringBuilder sKeys = new StringBuilder();
				
				for(ForgeResearch fe : (ArrayList<ForgeResearch>) delegate.getCityModel().getProperty("mResearch")) {
					sKeys.append(fe.mKey);
				}
				throw new IllegalStateException(String.format("Couldn't find data while trying to access research information for key %s (research keys encountered = [%s])", p_sResourceToBuild, sKeys.toString()));
			}
			// A four-slot array is filled from r_w, r_c and r_i; the fourth slot stays 0.
			resourcesToUpgradeRequired = new int[4];
			resourcesToUpgradeRequired[0] = current.mResourceRequirements.get("r_w");
			resourcesToUpgradeRequired[1] = current.mResourceRequirements.get("r_c");
			resourcesToUpgradeRequired[2] = current.mResourceRequirements.get("r_i");
		}
		
		//Calculate the deficit between required and owned resources
	
		int[] mResourceDeficit = delegate.getCityModel().calculateResourceDeficit(resourcesToUpgradeRequired);

		// resource packs to purchase
		int[] rpToPurchase =  new int[3];
		// Deficit slots 0, 1 and 2 are wood, clay and iron, the same order as the offers array
		// below.
		mWoodResourcesNeeded = mResourceDeficit[0];
		mClayResourcesNeeded = mResourceDeficit[1];
		mIronResourcesNeeded = mResourceDeficit[2];

		// Calculate the maximum number of each resource pack that can be bought
		int[] tempRes =  (int[])delegate.getCityModel().getProperty("mResources");
		int warehousecap = (Integer) delegate.getCityModel().getProperty("mWarehouseCapacity");

		// Free space over pack size, rounded up. With capacity 10000, 8500 owned and 1000 per
		// pack, 1.5 becomes 2 packs, so the last pack may partly overflow.
		mMaxWoodResourcesPack = (int) Math.ceil((float)(warehousecap - tempRes[0])/(float)m1000Wood.mAmount);
		mMaxClayResourcesPack = (int) Math.ceil((float) (warehousecap - tempRes[1])/(float)m1000Clay.mAmount);
		mMaxIronResourcesPack = (int) Math.ceil((float) (warehousecap - tempRes[2])/(float)m1000Iron.mAmount);

		//Calculate how many resource packs to purchase
		StoreOfferPack[] resourceOffers = {m1000Wood, m1000Clay, m1000Iron};

		for(int x = 0; x < 3; ++x) {
			// A 2300-unit shortfall with 1000-unit packs gives ceil(2.3) = 3 packs.
			rpToPurchase[x] = (int) Math.ceil((float)mResourceDeficit[x] / (float)resourceOffers[x].mAmount);
		}

		// Make sure the amount to purchase doesn't exceed what can fit in the warehouse
		rpToPurchase[0] = Math.min(rpToPurchase[0], mMaxWoodResourcesPack);
		rpToPurchase[1] = Math.min(rpToPurchase[1], mMaxClayResourcesPack);
		rpToPurchase[2] = Math.min(rpToPurchase[2], mMaxIronResourcesPack);

		// Cost is packs times each offer's per-pack gold cost, summed over the three resources.
		mCalculatedCostGold = 0;
		for(int  x = 0; x < 3; ++x) {
			mCalculatedCostGold += rpToPurchase[x]*resourceOffers[x].mCost;
		}

		// Populate input fields to show quantities to be purchased
		wQuantity.setText(Integer.toString(rpToPurchase[0]));
		cQuantity.setText(Integer.toString(rpToPurchase[1]));
		iQuantity.setText(Integer.toString(rpToPurchase[2]));
	}

	/**
	 * Sets the row to its maximum; since quantity equals maximum, the plus button turns gray and
	 * minus turns gray only when the maximum is 0.
	 */
	void maximizeQuantity(View p_row, int p_max) {
		EditText quantity = (EditText)p_row.findViewById(R.id.instant_resource_row_quantity);
		quantity.setText(Integer.toString(p_max));
		updateIncrementAndDecrementButtons(p_row, p_max, p_max);
		updatePurchaseCost();
	}

	void rollQuantity(View p_row, int p_max, int p_increment) {
		EditText quantity = (EditText)p_row.findViewById(R.id.instant_resource_row_quantity);
		// An empty field counts as 0. The step is then clamped to 0 through p_max, so with "2"
		// shown, a maximum of 2 and +1, the result stays 2.
		int q = (( 0 < quantity.getText().length()) ? Integer.parseInt(quantity.getText().toString()) : 0) + p_increment;
		if(q < 0) q = 0;
		if(q > p_max) q = p_max;
		quantity.setText(Integer.toString(q));
		updateIncrementAndDecrementButtons(p_row, q, p_max);
		updatePurchaseCost();
	}

	/**
	 * Recomputes the total from whatever the three fields show, so typed edits and button clicks
	 * both count.
	 */
	void updatePurchaseCost() {
		EditText woodQuant = (EditText)mWoodToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText clayQuant = (EditText)mClayToBuy.findViewById(R.id.instant_resource_row_quantity);
		EditText ironQuant = (EditText)mIronToBuy.findViewById(R.id.instant_resource_row_quantity);
		int[] availableQty = new int[3];
		// Empty fields count as 0 packs.
		availableQty[0] = (0 < woodQuant.getText().length()) ? Integer.parseInt(woodQuant.getText().toString()) : 0;
		availableQty[1] = (0 < clayQuant.getText().length()) ? Integer.parseInt(clayQuant.getText().toString()) : 0;
		availableQty[2] = (0 < ironQuant.getText().length()) ? Integer.parseInt(ironQuant.getText().toString()) : 0;

		StoreOfferPack[] resourceOffers = {m1000Wood, m1000Clay, m1000Iron};

		// Calculate costs
		mCalculatedCostGold = 0;
		for(int  x = 0; x < 3; ++x) {
			mCalculatedCostGold  += availableQty[x]*resourceOffers[x].mCost;
		}

		// Example: 3 packs at 20 gold each cost 60. With 50 gold owned the button asks for more
		// gold; with exactly 60 owned it still buys.
		if (mCalculatedCostGold > delegate.getUser_2().getGoldOwned()) {
			mPurchase.setTag(INSTANT_RESOURCES_GET_MORE_GOLD);
			mPurchase.setText(Translator.translate("instant_resources_get_more_gold"));
		} else {
			mPurchase.setTag(INSTANT_RESOURCES_BUY);
			String sendResourcesText = String.format(Translator.translate("instant_resources_buy_for"), mCalculatedCostGold);
			mPurchase.setText(sendResourcesText);
		}
	}

	/**
	 * Minus turns gray at 0. Plus turns gray only when the quantity exactly equals the maximum.
	 */
	void updateIncrementAndDecrementButtons(View p_row, int p_quantity, int p_maximum)
	{
		ImageView decrement = (ImageView)p_row.findViewById(R.id.instant_resource_row_decrement);
		ImageView increment = (ImageView)p_row.findViewById(R.id.instant_resource_row_increment);

		if (p_quantity == 0) {
			decrement.setImageDrawable(ImageManager.getButtonDrawable(this, "store_minus_gray_btn"));
		} else {
			decrement.setImageDrawable(ImageManager.getButtonDrawable(this, "store_minus_btn"));
		}

		if (p_quantity == p_maximum) {
			increment.setImageDrawable(ImageManager.getButtonDrawable(this, "store_plus_gray_btn"));
		} else {
			increment.setImageDrawable(ImageManager.getButtonDrawable(this, "store_plus_btn"));
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		// Views without a tag are ignored after the superclass handling.
		if (view == null || view.getTag() == null) {
			return;
		}

		Object object = view.getTag();
		if (object != null) {
			// The maps are rebuilt on each click, so they always carry the current maxima and row
			// views.
			HashMap<String, Integer> maximum = new HashMap<String, Integer>();
			HashMap<String, View> row = new HashMap<String, View>();
			maximum.put("WOOD", mMaxWoodResourcesPack);
			maximum.put("CLAY", mMaxClayResourcesPack);
			maximum.put("IRON", mMaxIronResourcesPack);
			row.put("WOOD", mWoodToBuy);
			row.put("CLAY", mClayToBuy);
			row.put("IRON", mIronToBuy);

			// Only string tags are handled; strings matching no branch, such as "gold_page", fall
			// through unchanged.
			if (object.getClass() == String.class) {
				if (((String)object).startsWith(INSTANT_RESOURCES_ROW_DECREMENT)) {
					// The text after the prefix, such as "WOOD", is the map key; setupTags
					// guarantees it exists.
					String resourceType = ((String)object).substring(INSTANT_RESOURCES_ROW_DECREMENT.length());
					View rowView = row.get(resourceType);
					int maximumValue = maximum.get(resourceType);
					rollQuantity(rowView, maximumValue, -1);
				} else if (((String)object).startsWith(INSTANT_RESOURCES_ROW_INCREMENT)) {
					String resourceType = ((String)object).substring(INSTANT_RESOURCES_ROW_INCREMENT.length());
					View rowView = row.get(resourceType);
					int maximumValue = maximum.get(resourceType);
					rollQuantity(rowView, maximumValue, 1);
				} else if (((String)object).startsWith(INSTANT_RESOURCES_ROW_MAXIMIZE)) {
					String resourceType = ((String)object).substring(INSTANT_RESOURCES_ROW_MAXIMIZE.length());
					View rowView = row.get(resourceType);
					int maximumValue = maximum.get(resourceType);
					maximizeQuantity(rowView, maximumValue);
				} else if (INSTANT_RESOURCES_GET_MORE_GOLD.equals(object)) {
					goToGoldPage();
				} else if (INSTANT_RESOURCES_BUY.equals(object)) {
					// The JSON object goes into the parameter map before it is filled; it is the
					// same object, so the later puts are sent.
					HashMap<String,Object> p = new HashMap<String, Object>();
					JSONObject consumables = new JSONObject();
					p.put("consumables", consumables);

					EditText woodQuantity = (EditText)mWoodToBuy.findViewById(R.id.instant_resource_row_quantity);
					EditText clayQuantity = (EditText)mClayToBuy.findViewById(R.id.instant_resource_row_quantity);
					EditText ironQuantity = (EditText)mIronToBuy.findViewById(R.id.instant_resource_row_quantity);

					int wood = woodQuantity.getText().length() > 0 ? Integer.parseInt(woodQuantity.getText().toString()) : 0;
					int clay = clayQuantity.getText().length() > 0 ? Integer.parseInt(clayQuantity.getText().toString()) : 0;
					int iron = ironQuantity.getText().length() > 0 ? Integer.parseInt(ironQuantity.getText().toString()) : 0;

					// With all three counts at 0, an error dialog is shown and no request is made.
					if (wood == 0 && clay == 0 && iron == 0) {
						Bundle bundle = new Bundle();
						bundle.putString("body", Translator.translate("zero_purchase_error"));
						try {
							showDialog(ValorDialog.ERROR, bundle);
						} catch (Exception e) {
							Log.e("DEBUG", "Offscreen Error:");
						}
					} else {
						try {
							// Only positive counts are sent, under the same keys used to look up
							// the offers.
							if (wood > 0)
								consumables.put("wood_1000", wood);
							if (clay > 0)
								consumables.put("clay_1000", clay);
							if (iron > 0)
								consumables.put("iron_1000", iron);
						} catch (JSONException e) {
							Log.e("CONNECTION", e.getMessage());
							e.printStackTrace();
						}

						// Adds close_on_success to the request, then queues it at immediate
						// priority with the adapter passed as the connection's first argument.
						p.put("close_on_success", 1);
						Connection c = new Connection(mAdapter, "base_server", "api/buy_mass_consumables", p);
						ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
					}
				}
			}
		}
	}
}
