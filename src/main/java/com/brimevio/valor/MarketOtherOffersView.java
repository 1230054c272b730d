/*
 * Builds and runs a collapsible market search panel: a header with an arrow, and a body with
 * resource pickers, a transport-time stepper and a search button. The constructor builds only the
 * header. The first expansion builds the body through openCellShowContents, and later expansions
 * only toggle its visibility. Selected resources are stored as indices on the shared
 * MarketAdapter, so handleClickForResources writes them and updateSelectedResources replays them
 * onto the buttons after each expansion. Every child button routes through onClick, which first
 * forwards the click to the activity and then dispatches on the view's string tag; the search
 * button sends the selection and trade radius to the server through executeSearchOffer.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

/**
 * Serves as the single click listener for every resource button, stepper button and the search
 * button that it creates, telling them apart only by their tag strings.
 */
public class MarketOtherOffersView extends LinearCellView implements View.OnClickListener
{
	enum ResourceOfferType
	{
		kOffer,
		kTradeFor
	}

	/**
	 * Written into the transport field when the body is first built, and sent as trade_radius
	 * unless the user changes it.
	 */
	private static final int DEFAULT_TRADE_RADIUS = 5;

	PMActivity mContext;
	/**
	 * Owns the two selection indices read and written here: -1 means any, 0 wood, 1 clay and 2
	 * iron, matching the tag suffixes Any, Wood, Clay and Iron that this class pairs with them.
	 */
	MarketAdapter mAdapter;

	private LinearLayout mHeader;

	/**
	 * Both trade rows stay null until openCellShowContents runs; every button lookup goes through
	 * findViewWithTag on them, so no selection code may run before the first expansion.
	 */
	LinearCellView mTradeForRow;
	LinearCellView mNumOffersTimeRow;
	View mOfferRow;
	LinearCellView mTransportTimeRow;
	protected BitmapDrawable mExpandedArrow;
	protected BitmapDrawable mExpandArrow;
	/**
	 * Null means the body has never been built; once built it is kept and only switched between
	 * VISIBLE and GONE.
	 */
	LinearLayout mOfferCellDetails = null;
	ImageButton mArrow = null;
	/**
	 * Mirrors whether the body is showing; it picks the arrow image and decides whether selections
	 * are replayed after a toggle.
	 */
	boolean mExpanded = false;

	/**
	 * The numeric field inside the transport row, found by its tag; the stepper buttons and the
	 * search both read its text.
	 */
	ValorEditText mTransportTime;

	MarketOtherOffersView(PMActivity context, MarketAdapter adapter)
	{
		super(context);
		mAdapter=adapter;
		mContext = context;
		// Base spacing scaled by the compatibility ratio and truncated to whole pixels, e.g. a
		// ratio of 1.5 gives 6 and 2.25 gives 9.
		int standardMargin = (int)(4*CompatibilityTester.compatibilityRatio);

		setOrientation(LinearLayout.VERTICAL);
		setPadding(standardMargin,standardMargin*2,standardMargin,standardMargin*2);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

		mHeader = new LinearLayout(context);
		// The header starts with the collapsed background; handleCellExpansion swaps it for the
		// open one and back.
		mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(),"q_head_textured_collapsed_bg"));
		mHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

		mArrow = new ImageButton(context);
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		arrowParams.gravity = Gravity.CENTER;
		arrowParams.topMargin = standardMargin/2;
		mArrow.setLayoutParams(arrowParams);
		mArrow.setBackgroundDrawable(null);
		mExpandedArrow = (BitmapDrawable)ImageManager.getImageDrawable(context, "expanded_arrow_btn");
		mExpandArrow = (BitmapDrawable)ImageManager.getImageDrawable(context, "expand_arrow_btn");
		// Runs after both arrow drawables are loaded, since it reads them to show the collapsed
		// image.
		rotateArrow(mExpanded);
		mHeader.addView(mArrow);

		TextView headerText = new TextView(context);
		LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerTextParams.gravity = Gravity.CENTER;
		headerText.setGravity(Gravity.CENTER);
		headerText.setLayoutParams(headerTextParams);
		headerText.setText(Translator.translate("market_other_offers_search_offer"));
		headerText.setTextColor(0xFFFFFFFF);
		headerText.setShadowLayer(0.2f, 0f, -1, Color.argb(77, 0, 0, 0));
		headerText.setTypeface(ValorTypeface.getTrebuchet());
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mHeader.addView(headerText);

		addView(mHeader);

		mArrow.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The arrow is one of the two callers able to collapse an open body.
				handleCellExpansion("arrow");
			}
		});

		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A tap anywhere else on the cell passes "cell", which can open the body but never
				// closes it.
				handleCellExpansion("cell");
			}
		});

	}

	private void rotateArrow(boolean expanded)
	{
		// Shows the expanded image when open and the expand image when closed; invalidate forces a
		// redraw with the new image.
		mArrow.setImageDrawable(expanded? mExpandedArrow : mExpandArrow);
		mArrow.invalidate();
	}

	/**
	 * Moves through three states: build and show on the first call, reveal a hidden body, or hide
	 * a visible one when the caller is "arrow" or "expandButton". Any other caller leaves a
	 * visible body open, but the arrow refresh, relayout and selection replay below still run.
	 */
	protected void handleCellExpansion(String whoClicked, boolean sound)
	{
		if(sound)
			mContext.onClick(null);
		// openCellShowContents adds the body as a child, so it is already visible and needs no
		// visibility change.
		if(mOfferCellDetails == null)
		{
			openCellShowContents();
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(),"q_head_textured_bg"));
			mExpanded = true;
		}
		else if(mOfferCellDetails.getVisibility() == View.GONE)
		{
			mOfferCellDetails.setVisibility(VISIBLE);
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(),"q_head_textured_bg"));
			mExpanded = true;
		}
		else if(mOfferCellDetails.getVisibility() == View.VISIBLE)
		{
			if(whoClicked.equals("arrow") || whoClicked.equals("expandButton"))
			{
				mOfferCellDetails.setVisibility(GONE);
				mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg"));
				mExpanded = false;
			}
		}
		rotateArrow(mExpanded);
		// The body's visibility or existence changed, so the layout is measured again.
		requestLayout();

		if(mExpanded)
		{
			// Replays the adapter's stored indices onto the freshly shown buttons, so the images
			// match selections made before the cell was collapsed or rebuilt.
			updateSelectedResources();
		}
	}

	/**
	 * Default entry point for taps; always plays the click sound.
	 */
	protected void handleCellExpansion(String whoClicked)
	{
		handleCellExpansion(whoClicked, true);
	}

	/**
	 * Builds one row with a label that takes the spare width (weight 1) followed by four
	 * fixed-size buttons for any, wood, clay and iron. Each button's tag is "Market_Search_Offer_"
	 * plus the affix plus the resource name; with affix "Offer" that gives e.g.
	 * Market_Search_Offer_OfferWood, and these exact strings are what the lookups in
	 * handleClickForResources and updateSelectedResources expect.
	 */
	private LinearCellView addTradeRow(String text, String tagAfix)
	{
		int standardMargin = (int)(4 * CompatibilityTester.compatibilityRatio);
		LinearCellView ret = new LinearCellView(mContext);
		LinearLayout.LayoutParams retParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ret.setPadding(0, standardMargin, 0, standardMargin);
		ret.setLayoutParams(retParams);

		TextView rowLabel = new TextView(mContext);
		LinearLayout.LayoutParams rowLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f);
		rowLabelParams.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);
		rowLabelParams.gravity = Gravity.CENTER;
		rowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		rowLabel.setLayoutParams(rowLabelParams);
		rowLabel.setText(text);
		rowLabel.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		rowLabel.setTextColor(Color.BLACK);
		rowLabel.setTypeface(ValorTypeface.getTrebuchet());
		ret.addView(rowLabel);

		ImageView allResourcesBtn = new ImageView(mContext);
		allResourcesBtn.setImageDrawable(ImageManager.getImageDrawable(getContext(), "market_resources_btn"));
		allResourcesBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LinearLayout.LayoutParams allResourcesBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		allResourcesBtnParams.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);
		allResourcesBtn.setLayoutParams(allResourcesBtnParams);
		allResourcesBtn.setTag("Market_Search_Offer_"+tagAfix+"Any");
		// Clicks land in this class's onClick, which sends any tag containing a resource name to
		// handleClickForResources.
		allResourcesBtn.setOnClickListener(this);
		ret.addView(allResourcesBtn);

		ImageView woodBtn = new ImageView(mContext);
		woodBtn.setImageDrawable(ImageManager.getImageDrawable(getContext(), "market_wood_btn"));
		LinearLayout.LayoutParams woodBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		woodBtnParams.setMargins(0, standardMargin, 0, standardMargin);
		woodBtn.setLayoutParams(woodBtnParams);
		woodBtn.setTag("Market_Search_Offer_"+tagAfix+"Wood");
		woodBtn.setOnClickListener(this);
		ret.addView(woodBtn);

		ImageView clayBtn = new ImageView(mContext);
		clayBtn.setImageDrawable(ImageManager.getImageDrawable(getContext(), "market_clay_btn"));
		LinearLayout.LayoutParams clayBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		clayBtnParams.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);
		clayBtn.setLayoutParams(clayBtnParams);
		clayBtn.setTag("Market_Search_Offer_"+tagAfix+"Clay");
		clayBtn.setOnClickListener(this);
		ret.addView(clayBtn);

		ImageView ironBtn = new ImageView(mContext);
		ironBtn.setImageDrawable(ImageManager.getImageDrawable(getContext(), "market_iron_btn"));
		LinearLayout.LayoutParams ironBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		ironBtnParams.setMargins(0, standardMargin, standardMargin, standardMargin);
		ironBtn.setLayoutParams(ironBtnParams);
		ironBtn.setTag("Market_Search_Offer_"+tagAfix+"Iron");
		ironBtn.setOnClickListener(this);
		ret.addView(ironBtn);

		return ret;
	}
	/**
	 * Builds a label, a minus button, a numeric field and a plus button. With affix "Transport"
	 * the tags end in TransportLess, TransportQuantity and TransportMore; onClick matches the
	 * first and last as substrings, and openCellShowContents finds the field by the middle one.
	 */
	private LinearCellView addScalarParameterRow(String text, String tagAfix)
	{
		int standardMargin = (int)(4 * CompatibilityTester.compatibilityRatio);
		LinearCellView ret = new LinearCellView(mContext);
		LinearLayout.LayoutParams retParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ret.setPadding(0, standardMargin, 0, standardMargin);
		ret.setLayoutParams(retParams);

		TextView rowLabel = new TextView(mContext);
		LinearLayout.LayoutParams rowLabelParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0.5f);
		rowLabelParams.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);
		rowLabelParams.gravity = Gravity.CENTER;
		rowLabel.setLayoutParams(rowLabelParams);
		rowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		rowLabel.setText(text);
		rowLabel.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		rowLabel.setTextColor(Color.BLACK);
		rowLabel.setTypeface(ValorTypeface.getTrebuchet());
		ret.addView(rowLabel);

		ImageView minusButton = new ImageView(mContext);
		minusButton.setImageDrawable(ImageManager.getButtonDrawable(getContext(), "store_minus_btn"));
		LinearLayout.LayoutParams minusButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		minusButtonParams.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);
		minusButton.setScaleType(ImageView.ScaleType.CENTER);
		minusButtonParams.gravity = Gravity.CENTER;
		minusButton.setLayoutParams(minusButtonParams);
		minusButton.setTag("Market_Search_Offer_"+tagAfix+"Less");
		minusButton.setOnClickListener(this);
		ret.addView(minusButton);

		ValorEditText quantity = new ValorEditText(mContext);
		quantity.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		quantity.setTag("Market_Search_Offer_"+tagAfix+"Quantity");
		LinearLayout.LayoutParams quantityParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		quantityParams.gravity = Gravity.CENTER;
		quantityParams.setMargins(0, standardMargin, 0, standardMargin);
		quantity.setGravity(Gravity.CENTER);
		quantity.setLayoutParams(quantityParams);
		// Equal min and max ems fix the field width at four ems whatever the value's length.
		quantity.setMaxEms(4);
		quantity.setMinEms(4);
		// Typing is limited to two characters and to what the shared number filter allows.
		quantity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2), ValorEditText.getNumberFilter()});
		// Makes the keyboard show a Go action, which triggers the editor-action listener set in
		// openCellShowContents.
		quantity.setImeOptions(EditorInfo.IME_ACTION_GO);
		quantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		ret.addView(quantity);

		ImageView plusButton = new ImageView(mContext);
		plusButton.setImageDrawable(ImageManager.getButtonDrawable(getContext(), "store_plus_btn"));
		plusButton.setScaleType(ImageView.ScaleType.CENTER);
		LinearLayout.LayoutParams plusButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		plusButtonParams.gravity = Gravity.CENTER;
		plusButtonParams.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);
		plusButton.setLayoutParams(plusButtonParams);
		plusButton.setTag("Market_Search_Offer_"+tagAfix+"More");
		plusButton.setOnClickListener(this);
		ret.addView(plusButton);

		return ret;

	}

	/**
	 * Turns each stored index back into its matching button and runs it through the normal click
	 * path, so images and dimming are rebuilt from adapter state. An index outside -1 to 2 matches
	 * no branch and leaves that row untouched.
	 */
	private void updateSelectedResources()
	{
		//Reapply the stored resource selections to the buttons
		if(mAdapter.mSearchForResourceIndex==-1)
		{
			View tempView = mTradeForRow.findViewWithTag("Market_Search_Offer_ForAny");
			handleClickForResources(tempView);
		}
		else if(mAdapter.mSearchForResourceIndex==0)
		{
			View tempView = mTradeForRow.findViewWithTag("Market_Search_Offer_ForWood");
			handleClickForResources(tempView);
		}
		else if(mAdapter.mSearchForResourceIndex==1)
		{
			View tempView = mTradeForRow.findViewWithTag("Market_Search_Offer_ForClay");
			handleClickForResources(tempView);
		}
		else if(mAdapter.mSearchForResourceIndex==2)
		{
			View tempView = mTradeForRow.findViewWithTag("Market_Search_Offer_ForIron");
			handleClickForResources(tempView);
		}
		// The offer row is replayed after the for row because only an offer click resets and
		// reapplies the dimming of the for buttons, and it may move a for index that clashes with
		// the offer.
		if(mAdapter.mSearchOfferResourceIndex==-1)
		{
			View tempView = mOfferRow.findViewWithTag("Market_Search_Offer_OfferAny");
			handleClickForResources(tempView);
		}
		else if(mAdapter.mSearchOfferResourceIndex==0)
		{
			View tempView = mOfferRow.findViewWithTag("Market_Search_Offer_OfferWood");
			handleClickForResources(tempView);
		}
		else if(mAdapter.mSearchOfferResourceIndex==1)
		{
			View tempView = mOfferRow.findViewWithTag("Market_Search_Offer_OfferClay");
			handleClickForResources(tempView);
		}
		else if(mAdapter.mSearchOfferResourceIndex==2)
		{
			View tempView = mOfferRow.findViewWithTag("Market_Search_Offer_OfferIron");
			handleClickForResources(tempView);
		}
	}

	/**
	 * Builds the body in order: offer row, for row and transport row inside a textured middle box,
	 * then a bottom bar with the centred search button, and attaches it below the header. Both
	 * trade rows and mTransportTime are assigned here, and everything else that touches them
	 * relies on this having run first.
	 */
	private void openCellShowContents()
	{
		int standardMargin = (int)(4 * CompatibilityTester.compatibilityRatio);
		mOfferCellDetails = new LinearLayout(mContext);
		mOfferCellDetails.setOrientation(LinearLayout.VERTICAL);
		mOfferCellDetails.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		mOfferCellDetails.setPadding(standardMargin, 0, standardMargin, 0);

		LinearLayout middleBox = new LinearLayout(getContext());
		middleBox.setOrientation(LinearLayout.VERTICAL);
		BitmapDrawable middleDrawable = (BitmapDrawable)ImageManager.getScaledImageDrawable(getContext(), "q_body_textured_bg", ImageManager.defaultConfig);
		// CLAMP stretches the edge pixels sideways while REPEAT tiles the texture downwards, so
		// the background fills a box of any height.
		middleDrawable.setTileModeX(Shader.TileMode.CLAMP);
		middleDrawable.setTileModeY(Shader.TileMode.REPEAT);
		middleBox.setBackgroundDrawable(middleDrawable);

		mOfferRow = addTradeRow(Translator.translate("market_create_new_offer_offer"),"Offer");
		middleBox.addView(mOfferRow);

		mTradeForRow = addTradeRow(Translator.translate("market_create_new_offer_for"),"For");
		middleBox.addView(mTradeForRow);

		mTransportTimeRow = addScalarParameterRow(Translator.translate("market_create_new_offer_transport_time"),"Transport");
		// This lookup depends on the tag built in addScalarParameterRow with the "Transport"
		// affix; a different affix would leave the field null.
		mTransportTime = (ValorEditText)mTransportTimeRow.findViewWithTag("Market_Search_Offer_TransportQuantity");
		mTransportTime.setText(Integer.toString(DEFAULT_TRADE_RADIUS));
		mTransportTime.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Any editor action, such as Go, rewrites the typed value through the stepper
				// logic with no change, which refills an empty field or raises a value below 1 to
				// the minimum of 1.
				handleChangeTransportTime(0);
				// Returning false leaves the action unconsumed, so the keyboard's default handling
				// still runs.
				return false;
			}
		});
		middleBox.addView(mTransportTimeRow);

		mOfferCellDetails.addView(middleBox);

		LinearLayout sendResourcesBox = new LinearLayout(getContext());
		sendResourcesBox.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_bot_textured_bg"));
		sendResourcesBox.setPadding(standardMargin, standardMargin, standardMargin, standardMargin);
		sendResourcesBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		View spacerView1 = new View(mContext);
		// Two equal-weight empty views on either side keep the search button centred in the bar.
		sendResourcesBox.addView(spacerView1, new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT,1.0f));
		Button sendResources = new Button(mContext);
		sendResources.setOnClickListener(this);
		String sendResourcesText = Translator.translate("market_other_offers_search");
		sendResources.setTag("Market_Search_Offer_Search");
		sendResources.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "medium_brown_btn"));
		sendResources.setText(sendResourcesText);
		sendResources.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		sendResources.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		sendResources.setTypeface(ValorTypeface.getTrajan());
		LinearLayout.LayoutParams sendResourcesParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0.0f);
		sendResourcesParams.gravity = Gravity.CENTER;
		sendResources.setLayoutParams(sendResourcesParams);
		sendResourcesBox.addView(sendResources);
		View spacerView2 = new View(mContext);
		sendResourcesBox.addView(spacerView2, new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT,1.0f));

		mOfferCellDetails.addView(sendResourcesBox);

		addView(mOfferCellDetails);
	}

	/**
	 * Turns the stored indices into request parameters: wood, clay and iron map to r_w, r_c and
	 * r_i, the offer index goes under offer_type and the for index under search_type. The
	 * parameters go to "village/market_other" on "base_server" through a Connection that is handed
	 * the adapter.
	 */
	private void executeSearchOffer()
	{
		HashMap<String, Object> hash = new HashMap<String, Object>();
		String resourceTypeCode = null;
		if(mAdapter.mSearchOfferResourceIndex == 0)
		{
			resourceTypeCode = "r_w";
		}
		else if(mAdapter.mSearchOfferResourceIndex == 1)
		{
			resourceTypeCode = "r_c";
		}
		else if(mAdapter.mSearchOfferResourceIndex == 2)
		{
			resourceTypeCode = "r_i";
		}
		// An index of -1 (any) matches no branch, so the key is left out of the request entirely.
		if(resourceTypeCode != null)
			hash.put("offer_type", resourceTypeCode);

		resourceTypeCode = null;
		if(mAdapter.mSearchForResourceIndex == 0)
		{
			resourceTypeCode = "r_w";
		}
		else if(mAdapter.mSearchForResourceIndex == 1)
		{
			resourceTypeCode = "r_c";
		}
		else if(mAdapter.mSearchForResourceIndex == 2)
		{
			resourceTypeCode = "r_i";
		}
		if(resourceTypeCode != null)
			hash.put("search_type", resourceTypeCode);
		//An emptied field falls back to the minimum radius
		if(mTransportTime.getText().length() == 0)
			handleChangeTransportTime(0);
		// The field is non-empty at this point because an empty one was just refilled with the
		// minimum of 1.
		hash.put("trade_radius", Integer.parseInt(mTransportTime.getText().toString()));
		Connection connection = new Connection(mAdapter, "base_server", "village/market_other", hash);
		// Queued at immediate priority and launched straight away.
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	/**
	 * Applies one button click to the adapter indices and then repaints all eight buttons.
	 * Choosing an offer resource greys out (alpha 128) the same resource in the for row, and if
	 * the for row already held it, the for index moves on: wood to clay, clay to iron, iron to
	 * wood. Example: for is wood (0), then OfferWood is clicked, so the offer becomes 0, the for
	 * wood button is dimmed and the for index becomes 1 (clay).
	 */
	protected void handleClickForResources(View v)
	{
		Object tagObject = v.getTag();
		ImageView forAny = (ImageView)mTradeForRow.findViewWithTag("Market_Search_Offer_ForAny");
		ImageView forWood = (ImageView)mTradeForRow.findViewWithTag("Market_Search_Offer_ForWood");
		ImageView forClay = (ImageView)mTradeForRow.findViewWithTag("Market_Search_Offer_ForClay");
		ImageView forIron = (ImageView)mTradeForRow.findViewWithTag("Market_Search_Offer_ForIron");
		ImageView offerAny = (ImageView)mOfferRow.findViewWithTag("Market_Search_Offer_OfferAny");
		ImageView offerWood = (ImageView)mOfferRow.findViewWithTag("Market_Search_Offer_OfferWood");
		ImageView offerClay = (ImageView)mOfferRow.findViewWithTag("Market_Search_Offer_OfferClay");
		ImageView offerIron = (ImageView)mOfferRow.findViewWithTag("Market_Search_Offer_OfferIron");


		boolean newResourceOffered = false;
		// The Any check stands alone, but the chain below only matches Wood, Clay or Iron, so at
		// most one of these branches sets the index.
		if("Market_Search_Offer_OfferAny".equals(tagObject))
		{
			newResourceOffered = true;
			mAdapter.mSearchOfferResourceIndex=-1;
		}
		if("Market_Search_Offer_OfferWood".equals(tagObject))
		{
			newResourceOffered = true;
			mAdapter.mSearchOfferResourceIndex = 0;
		}
		else if("Market_Search_Offer_OfferClay".equals(tagObject))
		{
			newResourceOffered = true;
			mAdapter.mSearchOfferResourceIndex = 1;
		}
		else if("Market_Search_Offer_OfferIron".equals(tagObject))
		{
			newResourceOffered = true;
			mAdapter.mSearchOfferResourceIndex = 2;
		}
		if(newResourceOffered)
		{
			// All for buttons are made fully opaque first, so only the resource just offered stays
			// dimmed; choosing any offer leaves none dimmed.
			forWood.setAlpha(255);
			forClay.setAlpha(255);
			forIron.setAlpha(255);
			if(mAdapter.mSearchOfferResourceIndex != -1)
			{
				if(mAdapter.mSearchOfferResourceIndex == 0)
				{
					forWood.setAlpha(128);
					if(mAdapter.mSearchForResourceIndex == 0)
						mAdapter.mSearchForResourceIndex = 1;
				}
				else if(mAdapter.mSearchOfferResourceIndex == 1)
				{
					forClay.setAlpha(128);
					if(mAdapter.mSearchForResourceIndex == 1)
						mAdapter.mSearchForResourceIndex = 2;
				}
				else if(mAdapter.mSearchOfferResourceIndex == 2)
				{
					forIron.setAlpha(128);
					if(mAdapter.mSearchForResourceIndex == 2)
						mAdapter.mSearchForResourceIndex = 0;
				}
			}
		}
		if("Market_Search_Offer_ForAny".equals(tagObject))
		{
			mAdapter.mSearchForResourceIndex=-1;
		}
		else if("Market_Search_Offer_ForWood".equals(tagObject) && mAdapter.mSearchOfferResourceIndex != 0)
		{
			mAdapter.mSearchForResourceIndex = 0;
		}
		else if("Market_Search_Offer_ForClay".equals(tagObject) && mAdapter.mSearchOfferResourceIndex != 1)
		{
			mAdapter.mSearchForResourceIndex = 1;
		}
		else if("Market_Search_Offer_ForIron".equals(tagObject) && mAdapter.mSearchOfferResourceIndex != 2)
		{
			mAdapter.mSearchForResourceIndex = 2;
		}

		//Update the graphics
		//Offer resources
		offerAny.setImageDrawable(ImageManager.getImageDrawable(getContext(),mAdapter.mSearchOfferResourceIndex==-1?"market_resources_btn_d":"market_resources_btn"));
		// Each button shows its "_d" image when its index equals the stored selection and its
		// normal image otherwise, so exactly one image per row shows the selected state for
		// indices -1 to 2.
		offerWood.setImageDrawable(ImageManager.getImageDrawable(getContext(),mAdapter.mSearchOfferResourceIndex==0?"market_wood_btn_d":"market_wood_btn"));
		offerClay.setImageDrawable(ImageManager.getImageDrawable(getContext(),mAdapter.mSearchOfferResourceIndex==1?"market_clay_btn_d":"market_clay_btn"));
		offerIron.setImageDrawable(ImageManager.getImageDrawable(getContext(),mAdapter.mSearchOfferResourceIndex==2?"market_iron_btn_d":"market_iron_btn"));
		//For resources
		forAny.setImageDrawable(ImageManager.getImageDrawable(getContext(),mAdapter.mSearchForResourceIndex==-1?"market_resources_btn_d":"market_resources_btn"));
		forWood.setImageDrawable(ImageManager.getImageDrawable(getContext(),mAdapter.mSearchForResourceIndex==0?"market_wood_btn_d":"market_wood_btn"));
		forClay.setImageDrawable(ImageManager.getImageDrawable(getContext(),mAdapter.mSearchForResourceIndex==1?"market_clay_btn_d":"market_clay_btn"));
		forIron.setImageDrawable(ImageManager.getImageDrawable(getContext(),mAdapter.mSearchForResourceIndex==2?"market_iron_btn_d":"market_iron_btn"));
	}
	
	/**
	 * Steps the transport value by one in the sign's direction, or only normalises it when delta
	 * is 0, with 1 as the floor. An empty field counts as 1; e.g. "1" with delta -1 gives max(0,
	 * 1) = 1, and "5" with delta 1 gives 6.
	 */
	private void handleChangeTransportTime(int delta)
	{
		int minimumTransport = 1;
		int currentVal = 1;
		// An empty field is treated as the minimum, so clearing it and pressing minus still shows
		// 1.
		if(mTransportTime.getText().length() > 0)
			currentVal = Integer.parseInt(mTransportTime.getText().toString());
		if(delta>0)
		{
			currentVal = Math.max(currentVal + 1,minimumTransport);
		}
		else if(delta<0)
		{
			currentVal = Math.max(currentVal - 1,minimumTransport);
		}
		else
		{
			currentVal = Math.max(currentVal,minimumTransport);
		}
		// Clamps once more after the branches so every path writes a value of at least 1 back into
		// the field.
		currentVal = Math.max(currentVal, minimumTransport);
		mTransportTime.setText(Integer.toString(currentVal));
	}

	/**
	 * Handles clicks from every button this class creates; each of them carries a String tag,
	 * which the cast below relies on.
	 */
	@Override
	public void onClick(View v)
	{
		// Every click is forwarded to the activity first, with the real view rather than null,
		// before being handled here.
		mContext.onClick(v);
		if (v != null && v.getTag() != null)
		{
			String tagString = (String) v.getTag();
			if ("Market_Search_Offer_Search".equals(tagString))
			{
				executeSearchOffer();
			}
			else if(tagString.indexOf("Wood")>=0 || tagString.indexOf("Clay")>=0 || tagString.indexOf("Iron")>=0 || tagString.indexOf("Any")>=0)
			{
				// The search tag is matched exactly and before these substring tests. Any tag
				// containing a resource name or "Any" counts as a resource button; the transport
				// tags contain none of these words, so they fall through to the stepper branches.
				handleClickForResources(v);
			}
			else if (tagString.indexOf("TransportMore") >= 0)
			{
				// Plus adds one to the transport value and minus below takes one away, never going
				// under 1.
				handleChangeTransportTime(1);
			}
			else if (tagString.indexOf("TransportLess") >= 0)
			{
				handleChangeTransportTime(-1);
			}
		}
	}
}
