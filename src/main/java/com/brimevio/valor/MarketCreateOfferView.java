/*
 * Builds a collapsible market cell in which the player composes a trade offer and sends it to the
 * server. The offer covers which of three resources to give and which to get, both amounts, a
 * transport time and a number of offers. The header arrow, or a click on the cell, toggles the
 * details, which are built the first time they open. Child controls carry string tags made from a
 * row prefix plus a suffix; onClick routes on those tag substrings to handlers that clamp each
 * field against limits read from the shared MarketAdapter, such as the minimum, the step interval,
 * merchant capacity times available merchants, and stock. The chosen resource indexes live on the
 * adapter, and handleClickForResources keeps the offered and wanted resources apart before
 * executeCreateOffer packs the four fields into a request.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.FloatMath;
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
 * Acts as its own click listener for every icon, plus/minus button and the create button built in
 * the detail rows; the header arrow and the cell itself use separate listeners that only toggle
 * expansion.
 */
public class MarketCreateOfferView extends LinearCellView implements View.OnClickListener {

	/**
	 * Text put into the number-of-offers field when the details are first built.
	 */
	private static final int DEFAULT_NUM_OFFERS = 1;
	/**
	 * Text put into the transport time field when the details are first built; executeCreateOffer
	 * sends that field as "trade_radius".
	 */
	private static final int DEFAULT_TRADE_RADIUS = 5;

	/**
	 * Stays null until the first expansion builds it; after that it is only shown or hidden, never
	 * rebuilt.
	 */
	protected LinearLayout mOfferCellDetails = null;
	protected View mOfferRow;
	protected LinearLayout mTradeForRow;
	protected LinearLayout mTransportTimeRow;
	protected LinearLayout mNumOffersTimeRow;
	/**
	 * The four number fields are looked up by tag from their rows in openCellShowContents, so they
	 * are null while mOfferCellDetails is null.
	 */
	protected ValorEditText mOfferQuantity;
	protected ValorEditText mForQuantity;
	protected ValorEditText mTransportTime;
	protected ValorEditText mNumOffers;
	protected LinearLayout mHeader;
	/**
	 * Holds the state shared with the adapter: the selected offer and for indexes, the minimum
	 * amount, the step interval, merchant capacity and count, and the current resources.
	 */
	protected MarketAdapter mAdapter;
	protected ImageButton mArrow = null;

	/**
	 * Arrow images for the two states; rotateArrow picks one of them from mExpanded.
	 */
	protected BitmapDrawable mExpandedArrow;
	protected BitmapDrawable mExpandArrow;
	/**
	 * Mirrors whether the details are showing; it is set only in handleCellExpansion and drives
	 * both the arrow image and the header background.
	 */
	protected boolean mExpanded = false;
	/**
	 * Kept as PMActivity so its onClick can be called directly, which handleCellExpansion and
	 * onClick both do.
	 */
	protected PMActivity mContext;

	enum ResourceOfferType { kOffer, kTradeFor }

	public MarketCreateOfferView(PMActivity context, MarketAdapter adapter) {
		super(context);

		mAdapter = adapter;
		mContext = context;

		// Base spacing scaled for the screen and truncated to whole pixels, e.g. a ratio of 1.3
		// gives 5.2 and so 5 px; the cell gets this horizontally and twice this vertically.
		final int pad = (int)(4 * CompatibilityTester.compatibilityRatio);

		setOrientation(LinearLayout.VERTICAL);
		setPadding(pad, 2 * pad, pad, 2* pad);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mHeader = new LinearLayout(context);
		// The header starts with the collapsed background, which matches mExpanded starting false.
		mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg"));
		mHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mArrow             = new ImageButton(context);
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imgParams.gravity  = Gravity.CENTER;
		imgParams.topMargin = pad / 2;
		mArrow.setLayoutParams(imgParams);
		mArrow.setBackgroundDrawable(null);

		rotateArrow(mExpanded);

		mHeader.addView(mArrow);

		TextView makeOffer = new TextView(context);
		LinearLayout.LayoutParams probParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		probParams.gravity = Gravity.CENTER;
		makeOffer.setGravity(Gravity.CENTER);
		makeOffer.setLayoutParams(probParams);
		makeOffer.setText(Translator.translate("market_create_new_offer"));
		makeOffer.setTextColor(Color.WHITE);
		makeOffer.setShadowLayer(0.2f, 0, -1, Color.argb(0x4D, 0, 0, 0));
		makeOffer.setTypeface(ValorTypeface.getTrebuchet());
		makeOffer.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mHeader.addView(makeOffer);

		addView(mHeader);

		// Loaded after the arrow button exists, so the second rotateArrow call below is the first
		// to have real images to choose from.
		mExpandedArrow = (BitmapDrawable) ImageManager.getImageDrawable(context, "expanded_arrow_btn");
		mExpandArrow = (BitmapDrawable) ImageManager.getImageDrawable(context, "expand_arrow_btn");

		// mExpanded is still false here, so the header shows the collapse-state arrow.
		rotateArrow(mExpanded);

		// The arrow and the cell body report different sources, which changes whether an open cell
		// can be closed.
		mArrow.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { handleCellExpansion("arrow"); }
		});

		// A "cell" click can open the details but never close them; see handleCellExpansion.
		this.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { handleCellExpansion("cell"); }
		});

	}

	/**
	 * Only swaps the image; the caller is responsible for keeping the expanded flag in step.
	 */
	private void rotateArrow(boolean expanded) {
		mArrow.setImageDrawable(expanded ? mExpandedArrow : mExpandArrow);

		// Forces a redraw so the new arrow shows at once.
		mArrow.invalidate();
	}

	/**
	 * The three branches are checked in order: build on first use, show when hidden, hide only
	 * when visible and the click came from "arrow" or "expandButton". Afterwards the arrow is
	 * redrawn and layout is requested, because the cell's height changes.
	 */
	protected void handleCellExpansion(String whoClicked, boolean shouldPlayClickSound) {
		// Passing null to the activity's onClick stands for a plain click with no target view.
		if (shouldPlayClickSound)
			mContext.onClick(null);

		// First expansion: the whole detail tree is built and added here, which also runs the
		// initial resource selection.
		if (mOfferCellDetails == null) {
			openCellShowContents();
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_bg"));
			mExpanded = true;
		}
		else if (mOfferCellDetails.getVisibility() == View.GONE) {
			mOfferCellDetails.setVisibility(View.VISIBLE);
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_bg"));
			mExpanded = true;
		}
		else if ( mOfferCellDetails.getVisibility() == View.VISIBLE &&
				(whoClicked.equals("arrow") || whoClicked.equals("expandButton")) ) {
			// Reached only for an open cell clicked on the arrow or expandButton; a "cell" click
			// on an open cell matches no branch and leaves it open.
			mOfferCellDetails.setVisibility(View.GONE);
			mHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg"));
			mExpanded = false;
		}

		rotateArrow(mExpanded);

		// Needed because adding or hiding the detail block changes the height this cell wants from
		// its parent.
		requestLayout();
	}

	/**
	 * Defaults to playing the click sound; both listeners set in the constructor use this form.
	 */
	protected void handleCellExpansion(String whoClicked) {
		handleCellExpansion(whoClicked, true);
	}

	/**
	 * Builds one resource row: a label that takes spare width, three resource icons, then a minus
	 * button, a number field and a plus button. Each child is tagged "Market_Create_Offer_" +
	 * typeString + a suffix, and those tags are how openCellShowContents, handleClickForResources
	 * and onClick find and tell apart the controls of the Offer and For rows.
	 */
	private LinearLayout addTradeRow(String description, String typeString) {
		final int pad = (int)(4 * CompatibilityTester.compatibilityRatio);

		LinearCellView ret = new LinearCellView(mContext);
		LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ret.setPadding(0, pad, 0, pad);
		ret.setLayoutParams(fillWidthParams);

		TextView rowDescription = new TextView(mContext);
		// Weight 1 lets the label take the leftover width, while the icon and button groups use
		// weight 0 and keep their natural size.
		LinearLayout.LayoutParams description_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		description_params.setMargins(pad, pad, pad, pad);
		description_params.gravity = Gravity.CENTER;
		rowDescription.setLayoutParams(description_params);
		rowDescription.setText(description);
		rowDescription.setShadowLayer(0.1f, 0, 1, Color.argb(0x4D, 0xff, 0xff, 0xff));
		rowDescription.setTextColor(Color.BLACK);
		rowDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		rowDescription.setTypeface(ValorTypeface.getTrebuchet());
		ret.addView(rowDescription);

		LinearLayout resourceTypeLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams rtlParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		rtlParams.gravity = Gravity.CENTER;
		resourceTypeLayout.setLayoutParams(rtlParams);
		resourceTypeLayout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView woodImage = new ImageView(mContext);
		woodImage.setImageDrawable(ImageManager.getImageDrawable(getContext(), "market_wood_btn"));
		LinearLayout.LayoutParams wood_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		wood_params.rightMargin = pad;
		woodImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		wood_params.gravity = Gravity.CENTER;
		woodImage.setLayoutParams(wood_params);
		// Tag suffixes Wood, Clay and Iron are what onClick matches to route a click to
		// handleClickForResources.
		woodImage.setTag("Market_Create_Offer_"+typeString+"Wood");
		woodImage.setOnClickListener(this);
		resourceTypeLayout.addView(woodImage);

		ImageView bricksImage = new ImageView(mContext);
		bricksImage.setImageDrawable(ImageManager.getImageDrawable(getContext(), "market_clay_btn"));
		LinearLayout.LayoutParams bricks_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		bricks_params.rightMargin = pad;
		bricksImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		bricks_params.gravity = Gravity.CENTER;
		bricksImage.setLayoutParams(bricks_params);
		bricksImage.setTag("Market_Create_Offer_"+typeString+"Clay");
		bricksImage.setOnClickListener(this);
		resourceTypeLayout.addView(bricksImage);

		ImageView goldImage = new ImageView(mContext);
		// Starts with the ore icon; the first handleClickForResources call replaces it with the
		// iron button images.
		goldImage.setImageDrawable(ImageManager.getImageDrawable(getContext(), "ore_icon"));
		LinearLayout.LayoutParams gold_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		gold_params.rightMargin = pad;
		goldImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		gold_params.gravity = Gravity.CENTER;
		goldImage.setLayoutParams(gold_params);
		goldImage.setTag("Market_Create_Offer_"+typeString+"Iron");
		goldImage.setOnClickListener(this);
		resourceTypeLayout.addView(goldImage);

		ret.addView(resourceTypeLayout);

		LinearLayout buttonLeftLayout = new LinearLayout(getContext());
		// Weight 0 keeps the minus/field/plus group at its own width at the right end of the row.
		LinearLayout.LayoutParams blParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		buttonLeftLayout.setLayoutParams(blParams);

		ImageView resourceQuantityLOneImage = new ImageView(mContext);
		// Tagged "LessResources" so onClick routes it to the decrement for this row.
		resourceQuantityLOneImage.setImageDrawable(ImageManager.getButtonDrawable(getContext(), "store_minus_btn"));
		LinearLayout.LayoutParams qtty_l1_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		qtty_l1_params.setMargins(pad, pad, pad, pad);
		resourceQuantityLOneImage.setScaleType(ImageView.ScaleType.CENTER);
		qtty_l1_params.gravity = Gravity.CENTER;
		resourceQuantityLOneImage.setLayoutParams(qtty_l1_params);
		resourceQuantityLOneImage.setTag("Market_Create_Offer_"+typeString+"LessResources");
		resourceQuantityLOneImage.setOnClickListener(this);
		buttonLeftLayout.addView(resourceQuantityLOneImage);

        // The override skips ValorEditText's own editor-action handling and returns false; the
        // handling that clamps the value is attached later in openCellShowContents.
        ValorEditText resourceQuantity = new ValorEditText(mContext) {
            @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent arg2) {
                return false;
            }
        };
		// The "Quantity" tag is how openCellShowContents finds this field after the row is built.
		resourceQuantity.setTag("Market_Create_Offer_"+typeString+"Quantity");
		resourceQuantity.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams qtty_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		qtty_params.gravity = Gravity.CENTER;
		qtty_params.setMargins(0, pad, 0, pad);
		resourceQuantity.setLayoutParams(qtty_params);
		// Equal min and max ems give the field a fixed width of 5 ems, whatever its content.
		resourceQuantity.setMaxEms(5);
		resourceQuantity.setMinEms(5);
		resourceQuantity.setLines(1);
		resourceQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());

		// At most 6 characters and only what the number filter lets through, so a parsed value
		// stays at or below 999999 and fits an int.
		InputFilter[] FilterArray = new InputFilter[2];
		FilterArray[0] = new InputFilter.LengthFilter(6);
		FilterArray[1] = ValorEditText.getNumberFilter();

		resourceQuantity.setFilters(FilterArray);
		// Raw input type brings up a numeric keyboard without changing how the existing text is
		// shown.
		resourceQuantity.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		// The keyboard's action key shows Next; pressing it fires the editor-action listener,
		// which clamps the value.
		resourceQuantity.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		buttonLeftLayout.addView(resourceQuantity);

		ImageView resourceQuantityROneImage = new ImageView(mContext);
		resourceQuantityROneImage.setImageDrawable(ImageManager.getButtonDrawable(getContext(), "store_plus_btn"));
		resourceQuantityROneImage.setScaleType(ImageView.ScaleType.CENTER);
		LinearLayout.LayoutParams qtty_r1_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		qtty_r1_params.gravity = Gravity.CENTER;
		qtty_r1_params.setMargins(pad, pad, pad, pad);
		resourceQuantityROneImage.setLayoutParams(qtty_r1_params);
		resourceQuantityROneImage.setTag("Market_Create_Offer_"+typeString+"MoreResources");
		resourceQuantityROneImage.setOnClickListener(this);
		buttonLeftLayout.addView(resourceQuantityROneImage);

		ret.addView(buttonLeftLayout);

		return ret;
	}

	/**
	 * Same layout as addTradeRow without the resource icons, for a single number edited with
	 * minus/plus. Tags here end in "Less", "More" and "Quantity", so onClick sees e.g.
	 * "TransportLess" or "NumOffersMore".
	 */
	private LinearLayout addScalarParameterRow(String description, String typeString) {
		final int pad = (int)(4 * CompatibilityTester.compatibilityRatio);

		LinearCellView ret = new LinearCellView(mContext);
		LinearLayout.LayoutParams fillWidthParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ret.setPadding(0, pad, 0, pad);
		ret.setLayoutParams(fillWidthParams);

		TextView rowDescription = new TextView(mContext);
		LinearLayout.LayoutParams description_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		description_params.setMargins(pad, pad, pad, pad);
		description_params.gravity = Gravity.CENTER;
		rowDescription.setLayoutParams(description_params);
		rowDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		rowDescription.setText(description);
		rowDescription.setShadowLayer(0.1f, 0, 1, Color.argb(0x4D, 0xff, 0xff, 0xff));
		rowDescription.setTextColor(Color.BLACK);
		rowDescription.setTypeface(ValorTypeface.getTrebuchet());
		ret.addView(rowDescription);

		LinearLayout buttonLeftLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams blParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		buttonLeftLayout.setLayoutParams(blParams);

		
		ImageView valueLOneImage = new ImageView(mContext);
		valueLOneImage.setImageDrawable(ImageManager.getButtonDrawable(mContext, "store_minus_btn"));
		
		
		LinearLayout.LayoutParams val_l1_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		val_l1_params.setMargins(pad, pad, pad, pad);
		
		valueLOneImage.setScaleType(ImageView.ScaleType.CENTER);
		val_l1_params.gravity = Gravity.CENTER;
		valueLOneImage.setLayoutParams(val_l1_params);
		
		
		// With typeString "Transport" this tag contains "TransportLess", which onClick routes to
		// handleChangeTransportTime(-1).
		valueLOneImage.setTag("Market_Create_Offer_"+typeString+"Less");
		valueLOneImage.setOnClickListener(this);
		buttonLeftLayout.addView(valueLOneImage);

        // As in addTradeRow, the override returns false without further work; the real listener is
        // attached by the caller.
        ValorEditText valueQuantity = new ValorEditText(mContext) {
            @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent arg2) {
                return false;
            }
        };
		valueQuantity.setTag("Market_Create_Offer_"+typeString+"Quantity");

		LinearLayout.LayoutParams qtty_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		qtty_params.gravity = Gravity.CENTER;
		valueQuantity.setGravity(Gravity.CENTER);
		qtty_params.setMargins(0, pad, 0, pad);
		valueQuantity.setLines(1);
		valueQuantity.setLayoutParams(qtty_params);
		valueQuantity.setMaxEms(5);
		valueQuantity.setMinEms(5);
		valueQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());

		// Same limits as the trade rows: up to 6 characters, numbers only.
		InputFilter[] FilterArray = new InputFilter[2];
		FilterArray[0] = new InputFilter.LengthFilter(6);
		FilterArray[1] = ValorEditText.getNumberFilter();

		valueQuantity.setFilters(FilterArray);
		valueQuantity.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		valueQuantity.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		buttonLeftLayout.addView(valueQuantity);

		ImageView valueROneImage = new ImageView(mContext);
		valueROneImage.setImageDrawable(ImageManager.getButtonDrawable(mContext, "store_plus_btn"));
		valueROneImage.setScaleType(ImageView.ScaleType.CENTER);
		LinearLayout.LayoutParams qtty_r1_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		qtty_r1_params.gravity = Gravity.CENTER;
		qtty_r1_params.setMargins(pad, pad, pad, pad);
		valueROneImage.setLayoutParams(qtty_r1_params);
		// With typeString "NumOffers" this tag contains "NumOffersMore", which onClick routes to
		// handleChangeNumOffers(+1).
		valueROneImage.setTag("Market_Create_Offer_"+typeString+"More");
		valueROneImage.setOnClickListener(this);
		buttonLeftLayout.addView(valueROneImage);

		ret.addView(buttonLeftLayout);

		return ret;
	}

	/**
	 * Builds the detail block once: the Offer row, the For row, transport time, number of offers,
	 * then a centered create button. Each field gets its start value and a listener that runs its
	 * change handler with 0, which clamps a typed value without stepping it. The initial resource
	 * selection runs last, once both trade rows exist for handleClickForResources to look up.
	 */
	private void openCellShowContents() {

		final int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
		mOfferCellDetails            = new LinearLayout(mContext);
		mOfferCellDetails.setOrientation(LinearLayout.VERTICAL);
		mOfferCellDetails.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mOfferCellDetails.setPadding(padding, 0, padding, 0);

		LinearLayout middleLayout = new LinearLayout(getContext());
		middleLayout.setOrientation(LinearLayout.VERTICAL);

		// The body background is clamped across and tiled down, so a taller detail block repeats
		// the texture instead of stretching it.
		BitmapDrawable myBackground = (BitmapDrawable)ImageManager.getScaledImageDrawable(getContext(), "q_body_textured_bg", ImageManager.defaultConfig);
		myBackground.setTileModeX(Shader.TileMode.CLAMP);
		myBackground.setTileModeY(Shader.TileMode.REPEAT);
		middleLayout.setBackgroundDrawable(myBackground);

		mOfferRow = addTradeRow(Translator.translate("market_create_new_offer_offer"), "Offer");
		middleLayout.addView(mOfferRow);
		// The tag is built by addTradeRow as prefix + "Offer" + "Quantity"; a mismatch would make
		// this lookup return null.
		mOfferQuantity = (ValorEditText)mOfferRow.findViewWithTag("Market_Create_Offer_OfferQuantity");
		// Both amount fields start at the adapter's minimum, which is also the lower clamp in
		// their handlers.
		mOfferQuantity.setText(Integer.toString(mAdapter.mMinResources));
		// On an editor action the typed value is clamped with step 0, e.g. 999999 becomes the
		// smaller of the merchant cap and the stock.
		mOfferQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				handleChangeResourcesOffered(0);
				return false;
			}
		});

		mTradeForRow = addTradeRow(Translator.translate("market_create_new_offer_for"), "For");
		middleLayout.addView(mTradeForRow);
		mForQuantity = (ValorEditText)mTradeForRow.findViewWithTag("Market_Create_Offer_ForQuantity");
		mForQuantity.setText(Integer.toString(mAdapter.mMinResources));
		mForQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				handleChangeResourcesTradedFor(0);
				return false;
			}
		});

		mTransportTimeRow = addScalarParameterRow(Translator.translate("market_create_new_offer_transport_time"), "Transport");
		mTransportTime = (ValorEditText)mTransportTimeRow.findViewWithTag("Market_Create_Offer_TransportQuantity");
		// Transport time starts at 5; its handler never lets it go below 1.
		mTransportTime.setText(Integer.toString(DEFAULT_TRADE_RADIUS));
		mTransportTime.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				handleChangeTransportTime(0);
				return false;
			}
		});
		middleLayout.addView(mTransportTimeRow);

		mNumOffersTimeRow = addScalarParameterRow(Translator.translate("market_create_new_offer_num_offers"), "NumOffers");
		mNumOffers = (ValorEditText)mNumOffersTimeRow.findViewWithTag("Market_Create_Offer_NumOffersQuantity");
		mNumOffers.setText(Integer.toString(DEFAULT_NUM_OFFERS));
		mNumOffers.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only this field runs ValorEditText's shared editor-action handling before
				// clamping; the other three fields only clamp.
				ValorEditText.onEditorActionImpl(textView.getContext(), textView, actionId, event);
				handleChangeNumOffers(0);
				return false;
			}
		});
		middleLayout.addView(mNumOffersTimeRow);

		mOfferCellDetails.addView(middleLayout);

		// Footer row: two empty views with weight 1 on either side center the create button.
		LinearLayout sendResourcesLayout = new LinearLayout(mContext);
		sendResourcesLayout.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_bot_textured_bg"));
		sendResourcesLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		sendResourcesLayout.setPadding(0, padding, 0, padding);
		sendResourcesLayout.addView(new View(mContext), new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));

		Button sendResourcesButton = new Button(mContext);
		String sendButtonText = Translator.translate("market_create_new_offer_new_offer");
		// This tag is matched first in onClick, ahead of the substring checks, and leads to
		// executeCreateOffer.
		sendResourcesButton.setTag("Market_Create_Offer_CreateOffer");
		sendResourcesButton.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "medium_brown_btn"));
		sendResourcesButton.setText(sendButtonText);
		sendResourcesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		sendResourcesButton.setShadowLayer(0.1f, 0, 1, Color.argb(0x4D, 0xff, 0xff, 0xff));
		sendResourcesButton.setTypeface(ValorTypeface.getTrajan());

		LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		sendParams.gravity = Gravity.CENTER;
		sendResourcesButton.setLayoutParams(sendParams);

		sendResourcesButton.setOnClickListener(this);
		sendResourcesLayout.addView(sendResourcesButton);

		sendResourcesLayout.addView(new View(mContext), new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));

		mOfferCellDetails.addView(sendResourcesLayout);

		// Select the initial resources
		handleClickForResources(mTradeForRow.findViewWithTag("Market_Create_Offer_ForClay"));
		// The For pick is made first; the Offer pick then dims the matching For icon and moves the
		// For choice away if both point at the same resource.
		handleClickForResources(mOfferRow.findViewWithTag("Market_Create_Offer_OfferWood"));

		// Added after the initial selection, so the block first appears with the resource images
		// already set.
		addView(mOfferCellDetails);

	}

	/**
	 * Nothing is sent while any field is empty, because Integer.valueOf throws on empty text.
	 * LengthFilter(6) keeps entries to at most 999999, which fits an int.
	 */
	private void executeCreateOffer() {
		if ( mOfferQuantity.getText().length() == 0 || mForQuantity.getText().length() == 0
				|| mTransportTime.getText().length() == 0 || mNumOffers.getText().length() == 0 ) {
			return;
		}
		// The request holds six values: both amounts, both resource codes, trade_radius and
		// num_offers.
		HashMap<String,Object> hash = new HashMap<String,Object>();

		hash.put("offer_amount", Integer.valueOf(mOfferQuantity.getText().toString()));
		String type = null;
		// Maps the adapter's offer index 0, 1, 2 to the codes sent in the request; any other index
		// leaves the value null.
		if ( mAdapter.mOfferResourceIndex == 0 ) { type = "r_w"; }
		else if ( mAdapter.mOfferResourceIndex == 1 ) { type = "r_c"; }
		else if ( mAdapter.mOfferResourceIndex == 2 ) { type = "r_i"; }
		hash.put("offer_type"  , type);

		type = null;

		// The same mapping for the wanted resource, taken from mForResourceIndex.
		if ( mAdapter.mForResourceIndex == 0 ) { type = "r_w"; }
		else if ( mAdapter.mForResourceIndex == 1 ) { type = "r_c"; }
		else if ( mAdapter.mForResourceIndex == 2 ) { type = "r_i"; }
		hash.put("for_type", type);

		hash.put("for_amount"  , Integer.valueOf(mForQuantity.getText().toString()));
		hash.put("trade_radius", Integer.valueOf(mTransportTime.getText().toString()));
		hash.put("num_offers", Integer.valueOf(mNumOffers.getText().toString()));

		// The connection gets the adapter, a server key, the endpoint path and the parameter map.
		Connection createTradeConnection =
				new Connection(
						mAdapter,
						"base_server",
						"api/create_offer",
						hash
						);
		// Queued at immediate priority and launched through the shared ConnectionManager instance.
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, createTradeConnection);
	}

	/**
	 * Applies a click on one of the six resource icons, or the initial selection from
	 * openCellShowContents. An Offer pick sets mOfferResourceIndex, dims the same resource in the
	 * For row, bumps the For index if it collides, and lowers the offer amount to the stock. A For
	 * pick is accepted only if it differs from the offer. Both rows are then redrawn so the
	 * selected index shows its "_d" image.
	 */
	protected void handleClickForResources(View v) {
		// Tags that are not one of the six resource tags change no index but still redraw both
		// rows.
		final Object tag = v.getTag();

		// All six icons are looked up on each call, so the For and Offer rows must already be
		// built.
		final ImageView forWood = (ImageView)mTradeForRow.findViewWithTag("Market_Create_Offer_ForWood");
		final ImageView forClay = (ImageView)mTradeForRow.findViewWithTag("Market_Create_Offer_ForClay");
		final ImageView forIron = (ImageView)mTradeForRow.findViewWithTag("Market_Create_Offer_ForIron");

		final ImageView offerWood = (ImageView)mOfferRow.findViewWithTag("Market_Create_Offer_OfferWood");
		final ImageView offerClay = (ImageView)mOfferRow.findViewWithTag("Market_Create_Offer_OfferClay");
		final ImageView offerIron = (ImageView)mOfferRow.findViewWithTag("Market_Create_Offer_OfferIron");

		// True only for an Offer pick; For picks skip the dimming and stock check.
		boolean shouldUpdateResourceOfferedQuantity = false;
		if ("Market_Create_Offer_OfferWood".equals(tag)) {
			shouldUpdateResourceOfferedQuantity = true;
			mAdapter.mOfferResourceIndex = 0;
		} else if ("Market_Create_Offer_OfferClay".equals(tag)) {
			shouldUpdateResourceOfferedQuantity = true;
			mAdapter.mOfferResourceIndex = 1;
		} else if ("Market_Create_Offer_OfferIron".equals(tag)) {
			shouldUpdateResourceOfferedQuantity = true;
			mAdapter.mOfferResourceIndex = 2;
		}

		if ( shouldUpdateResourceOfferedQuantity ) {
			// All For icons go back to full opacity before the one matching the new offer is
			// dimmed to 128.
			forWood.setAlpha( 255 );
			forClay.setAlpha( 255 );
			forIron.setAlpha( 255 );

			// Make sure that the user doesn't select the same resource in the offer and "for" slots.
			// semi-transparent on the resource offer
			if ( mAdapter.mOfferResourceIndex == 0 ) {
				// A collision moves the For choice one step on: offer wood moves it from wood to
				// clay, offer clay from clay to iron, offer iron from iron to wood.
				forWood.setAlpha( 128 );
				if ( mAdapter.mForResourceIndex == 0 ) {
					mAdapter.mForResourceIndex = 1;
				}
			} else if ( mAdapter.mOfferResourceIndex == 1 ) {
				forClay.setAlpha( 128 );
				if ( mAdapter.mForResourceIndex == 1 ) {
					mAdapter.mForResourceIndex = 2;
				} 
			} else if ( mAdapter.mOfferResourceIndex == 2 ) {
				forIron.setAlpha( 128 );
				if ( mAdapter.mForResourceIndex == 2 ) {
					mAdapter.mForResourceIndex = 0;
				}
			}

			// An empty offer text is left as it is. The amount is lowered to the current stock of
			// the newly chosen resource, but it is never raised.
			if ( mOfferQuantity.getEditableText().length() > 0 ) {
				// Parsing is bounded by the 6-character filter, so it fits an int.
				int numResourcesInOffer = Integer.parseInt( mOfferQuantity.getEditableText().toString() );
				int maxResourcesAvailable = mAdapter.mResources.getCurrentResources( mAdapter.mOfferResourceIndex );
				if ( numResourcesInOffer > maxResourcesAvailable ) {
					// E.g. 300 typed with only 120 of the new resource available: the text becomes
					// 120.
					mOfferQuantity.setText(Integer.toString(maxResourcesAvailable));
				}
			}

		}

		// of course it can't be the same as offer index
		if ( ("Market_Create_Offer_ForWood".equals(tag)) && (mAdapter.mOfferResourceIndex != 0) ) {
			// A For pick equal to the current offer index is ignored, so the earlier selection
			// stays.
			mAdapter.mForResourceIndex = 0;
		} else if ( ("Market_Create_Offer_ForClay".equals(tag)) && (mAdapter.mOfferResourceIndex != 1) ) {
			mAdapter.mForResourceIndex = 1;
		} else if ( ("Market_Create_Offer_ForIron".equals(tag)) && (mAdapter.mOfferResourceIndex != 2) ) {
			mAdapter.mForResourceIndex = 2;
		}

		// Redraws only when the index is 0 or above; the selected icon gets its "_d" image and the
		// other two the plain one.
		if ( mAdapter.mOfferResourceIndex >= 0 ) {
			offerWood.setImageDrawable(ImageManager.getImageDrawable(getContext(), mAdapter.mOfferResourceIndex == 0 ? "market_wood_btn_d" : "market_wood_btn"));
			offerClay.setImageDrawable(ImageManager.getImageDrawable(getContext(), mAdapter.mOfferResourceIndex == 1 ? "market_clay_btn_d" : "market_clay_btn"));
			offerIron.setImageDrawable(ImageManager.getImageDrawable(getContext(), mAdapter.mOfferResourceIndex == 2 ? "market_iron_btn_d" : "market_iron_btn"));
		}
		
		// The For row is redrawn the same way, so a collision bump above shows at once.
		if ( mAdapter.mForResourceIndex >= 0 ) {
			forWood.setImageDrawable(ImageManager.getImageDrawable(getContext(), mAdapter.mForResourceIndex == 0 ? "market_wood_btn_d" : "market_wood_btn"));
			forClay.setImageDrawable(ImageManager.getImageDrawable(getContext(), mAdapter.mForResourceIndex == 1 ? "market_clay_btn_d" : "market_clay_btn"));
			forIron.setImageDrawable(ImageManager.getImageDrawable(getContext(), mAdapter.mForResourceIndex == 2 ? "market_iron_btn_d" : "market_iron_btn"));
		}
	}
	
	/**
	 * Steps the offer amount by the adapter's interval in the sign of mod and snaps it to a
	 * multiple of it, or keeps it with 0. Then it caps at the smaller of merchant capacity times
	 * available merchants and the stock of the offered resource, and finally raises it to the
	 * minimum.
	 */
	private void handleChangeResourcesOffered(int mod) {
		final int min = mAdapter.mMinResources;

		int utilizedResourceIndex = mAdapter.mOfferResourceIndex;
		// An empty field counts as the minimum before stepping.
		int currentValue = min;

		if ( mOfferQuantity.getText().length() > 0 ) {
			currentValue = Integer.parseInt( mOfferQuantity.getText().toString() );
		}

		// E.g. capacity 500 and 3 merchants give 1500; with 900 of the resource in stock the cap
		// is 900.
		int largestNumResourcesReallyAbleToSend = Math.min( mAdapter.mMerchantCapacity * mAdapter.mAvailableMerchants, 
				mAdapter.mResources.mNumResources[utilizedResourceIndex]);
		int newValue;
		if (mod > 0) {
			// E.g. interval 50 and 120: up gives floor(170 / 50) * 50 = 150, down gives floor(70 /
			// 50) * 50 = 50, so both directions land on a multiple.
			newValue = (int)FloatMath.floor((currentValue + mAdapter.mInterval) / (float) mAdapter.mInterval) * mAdapter.mInterval;
		} else if (mod < 0) {
			newValue = (int)FloatMath.floor((currentValue - mAdapter.mInterval) / (float) mAdapter.mInterval) * mAdapter.mInterval;
		} else {
			newValue = currentValue;
		}

		newValue = Math.min(largestNumResourcesReallyAbleToSend, newValue);
		// The minimum is applied last, so it wins when the cap is below it; e.g. a cap of 0 still
		// yields mMinResources.
		newValue = Math.max(mAdapter.mMinResources, newValue);

		mOfferQuantity.setText(Integer.toString(newValue));
	}

	/**
	 * Same stepping and snapping as handleChangeResourcesOffered, but the cap is only merchant
	 * capacity times available merchants, with no stock limit, because these resources are wanted
	 * rather than sent.
	 */
	private void handleChangeResourcesTradedFor(int mod) {
		int largestNumResourcesReallyAbleToSend = mAdapter.mMerchantCapacity * mAdapter.mAvailableMerchants;
		// An empty field counts as 0 here, e.g. interval 100 and plus gives floor(100 / 100) * 100
		// = 100 before clamping.
		int currentValue = 0;
		if ( mForQuantity.getText().length() > 0 ) {
			currentValue = Integer.parseInt( mForQuantity.getText().toString() );
		}
		int newValue;
		if (mod > 0) {
			newValue = (int)FloatMath.floor((currentValue + mAdapter.mInterval) / (float) mAdapter.mInterval) * mAdapter.mInterval;
		} else if (mod < 0) {
			newValue = (int)FloatMath.floor((currentValue - mAdapter.mInterval) / (float) mAdapter.mInterval) * mAdapter.mInterval;
		} else {
			newValue = currentValue;
		}
		// E.g. capacity 500 and 2 merchants cap it at 1000; then the minimum is enforced, which
		// wins if it is the larger of the two.
		newValue = Math.min(largestNumResourcesReallyAbleToSend, newValue);
		newValue = Math.max(mAdapter.mMinResources, newValue);
		mForQuantity.setText(Integer.toString(newValue));
	}

	/**
	 * Moves the transport time by one per click, or keeps it with mod 0, with a floor of 1 and no
	 * upper limit.
	 */
	private void handleChangeTransportTime(int mod) {
		// An empty field is read as 1, so minus on an empty field gives 1 and plus gives 2.
		int minimumTime = 1;
		int currentValue = minimumTime;
		if ( mTransportTime.getText().length() > 0 ) {
			currentValue = Integer.parseInt(mTransportTime.getText().toString());
		}
		
		int newValue;
		if ( mod > 0 ) {
			newValue = Math.max( currentValue + 1, minimumTime );
		} else if ( mod < 0 ) {
			newValue = Math.max( currentValue - 1, minimumTime );
		} else {
			newValue = Math.max( currentValue, minimumTime );
		}
		newValue = Math.max(newValue, minimumTime);
		mTransportTime.setText(Integer.toString(newValue));
	}

	/**
	 * Steps the number of offers by one, then clamps it between a floor and a ceiling derived from
	 * the offer amount. The ceiling is how many offers the available merchants can carry at once
	 * when each needs ceil(amount / capacity) merchants. When that merchant count is 0 both bounds
	 * are 0, so the field shows 0.
	 */
	private void handleChangeNumOffers(int mod) {

		// An empty offer quantity counts as the minimum. Worked case: capacity 500, 4 merchants,
		// 1200 offered gives a cap of 2000, ceil(1200 / 500) = 3 merchants per offer, and 4 / 3 = 1
		// offer at most.
		int numOfferedResources = mAdapter.mMinResources;
		if ( mOfferQuantity.getText().length() > 0 ) {
			numOfferedResources = Integer.parseInt(mOfferQuantity.getText().toString());
		}

		// An empty field counts as 0 before stepping.
		int currentValue = 0;
		if ( mNumOffers.getText().length() > 0 ) {
			currentValue = Integer.parseInt(mNumOffers.getText().toString());
		}

		int maxResourcesAbleToSend = mAdapter.mMerchantCapacity * mAdapter.mAvailableMerchants;
		int maximumNumOffers;
		int minimumNumOffers;
		float cappedNumOfferedResources = Math.min(maxResourcesAbleToSend, numOfferedResources);
		// The amount is first capped by total merchant capacity, so at most all available
		// merchants are needed for one offer.
		int numMerchantsRequiredForOne = (int)FloatMath.ceil(cappedNumOfferedResources / (float) mAdapter.mMerchantCapacity);

		if (numMerchantsRequiredForOne > 0) {
			minimumNumOffers = 1;
			// Integer division rounds down, e.g. 5 merchants at 2 per offer allows 2 offers.
			maximumNumOffers = mAdapter.mAvailableMerchants / numMerchantsRequiredForOne;
		} else {
			minimumNumOffers = 0;
			maximumNumOffers = 0; // we have no available merchants, or no offered resources.
		}

		int newValue;

		if ( mod > 0 ) {
			newValue = currentValue + 1;
		} else if ( mod < 0 ) {
			newValue = currentValue - 1;
		} else {
			newValue = currentValue;
		}
		
		// The floor is applied first and the ceiling last, so the ceiling wins when it is below 1;
		// e.g. 1 merchant left with 2 needed per offer gives 0.
		newValue = Math.min(Math.max(newValue, minimumNumOffers), maximumNumOffers);

		mNumOffers.setText(Integer.toString(newValue));
	}

	/**
	 * Receives clicks from every control tagged in the detail rows. Routing goes by substring in a
	 * fixed order: the create button first, then any tag containing Wood, Clay or Iron, then the
	 * plus/minus tags of each row. A tag that matches none does nothing.
	 */
	@Override
	public void onClick(View v) {
		// The activity sees every click first, whatever the tag, before any routing here.
		mContext.onClick(v);
		if ( v != null && v.getTag() != null ) {
			// Every tag set on a listened view in this class is a String, so the cast holds for
			// those views.
			String tag = (String)v.getTag();

			if ( "Market_Create_Offer_CreateOffer".equals(tag) ) {
				executeCreateOffer();
			}
			else if ( tag.indexOf("Wood") >= 0 || tag.indexOf("Clay") >= 0 || tag.indexOf("Iron") >= 0 ) {
				// None of the plus/minus tags contain Wood, Clay or Iron, so this check does not
				// catch them.
				handleClickForResources(v);
			}
			else if ( tag.indexOf("OfferMoreResources") >= 0 ) {
				// "OfferMoreResources" is only on the Offer row's plus button; the For row's tag
				// contains "ForMoreResources" instead and is handled below.
				handleChangeResourcesOffered(+1);
			}
			else if ( tag.indexOf("OfferLessResources") >= 0 ) {
				handleChangeResourcesOffered(-1);
			}
			else if ( tag.indexOf("ForMoreResources") >= 0 ) {
				handleChangeResourcesTradedFor(+1);
			}
			else if ( tag.indexOf("ForLessResources") >= 0 ) {
				handleChangeResourcesTradedFor(-1);
			}
			else if ( tag.indexOf("TransportMore") >= 0 ) {
				handleChangeTransportTime(+1);
			}
			else if ( tag.indexOf("TransportLess") >= 0 ) {
				handleChangeTransportTime(-1);
			}
			else if ( tag.indexOf("NumOffersMore") >= 0 ) {
				handleChangeNumOffers(+1);
			}
			else if ( tag.indexOf("NumOffersLess") >= 0 ) {
				handleChangeNumOffers(-1);
			}
		}
	}

}
