/*
 * Shows the details of one market shipment or trade. onCreate reads a trade map from the launching
 * intent and hands it to a MarketTradeDetailsAdapter, and doLayout then builds the screen from
 * that adapter's fields as a column of labeled rows. Each row comes from doLabeledLayout, which
 * pairs a label with a right-side view built by doTimerView, doTextView or doResourceView. The
 * arrival row runs a per-second countdown, and when it finishes it calls refreshAction, which
 * sends a background village/market request whose answer goes to the same adapter. Tapping either
 * city sends a maps/village request for that city's coordinates.
 */
package com.brimevio.valor;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class MarketTradeDetailsView extends PMActivity {

    int mForAmount;
    int mOfferAmount;
    String mForType;
    String mOfferType;
    String mOfferCoords;
    /**
     * Receives the trade map in onCreate and the answer to refreshAction's request; doLayout reads
     * the arrival time, city names, coordinates, world number and resource amounts from its
     * fields.
     */
    MarketTradeDetailsAdapter mAdapter;
    String mPrimaryType;

    private CountDownTimer mReturnTimer;
    /**
     * Countdown created by doTimerView and registered with mPerSecondTimerTask; it rewrites the
     * arrival text on each tick.
     */
    private CountdownRunnable mMovementTimer;
    /**
     * Picks the resource rows in doLayout: kTrade shows outgoing and incoming, kSend shows
     * outgoing only, and any other value, null included, shows incoming only.
     */
    EState mState;
    ValorEditText mAcceptOffersQuantity;
    String mDurationStr;
    String mTimeHeader;
    String mTitleText;
    CharSequence mHeadingText;
    int mNumOffers;
    int mTradeRadius;
    HashMap<String,Object> mOfferToInspect;

    public static enum EState {
        kTrade, kSend, kReceive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new MarketTradeDetailsAdapter(this, this.delegate);
        pmAdapter = mAdapter;

        // The launching intent must carry a HashMap under trade_data; with no extras or another
        // type, this line or its cast throws before anything is shown.
        HashMap<String, Object> tradeData = ((HashMap<String, Object>)getIntent().getExtras().getSerializable("trade_data"));

        mTitleText = (String)tradeData.get("titleText");
        mHeadingText = (String)tradeData.get("headerText");
        // The state entry must hold an EState, or the cast throws; its value later chooses the
        // resource rows.
        mState = (EState)tradeData.get("state");
        mTimeHeader = (String)tradeData.get("timeHeaderText");

        HashMap<String, Object> data = new HashMap<String, Object>();
        // The intent's map is nested under client_market_details before it reaches updateData,
        // which is called with false.
        data.put("client_market_details", tradeData);

        mAdapter.updateData(data, false);

    }



    /** Reloads the market; the adapter takes this trade's new state from the answer's queue_market. */
    @Override
    public void refreshAction(HashMap<String, Object> body) {
        // A null body is replaced by an empty map, so the base call and the request always receive
        // a map.
        if (body == null)
            body = new HashMap<String, Object>();
        super.refreshAction(body);
        // The answer is routed to mAdapter rather than to this activity, and the request is queued
        // at background priority, unlike the immediate city lookups in onClick.
        Connection connection = new Connection(mAdapter, "base_server", "village/market", body);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the return timer if one is set and clears the field, so a second call does
        // nothing.
        if (mReturnTimer != null) {
            mReturnTimer.cancel();
            mReturnTimer = null;
        }
    }

    /**
     * Builds one row. The label has weight 1 and takes the width left over, while rightSide and
     * the arrow keep their natural width, so right-side views sit at the row's right edge.
     * drillable only controls the arrow; any click handling belongs to rightSide itself.
     */
    LinearCellView doLabeledLayout(String text, View rightSide, boolean drillable) {

        LinearCellView cellView = new LinearCellView(this);
        cellView.setPadding(0, pad, 0, pad);
        cellView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        TextView tv = new TextView(this);
        tv.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tvParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(tvParams);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        tv.setTypeface(ValorTypeface.getTrebuchet());
        cellView.addView(tv);

        LinearLayout.LayoutParams rightSideParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        rightSide.setLayoutParams(rightSideParams);
        // The gravity is set on the params object already attached to rightSide, so it still takes
        // effect because the view holds that same object.
        rightSideParams.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
        cellView.addView(rightSide);

        BitmapDrawable bitmapDrawable = (BitmapDrawable) ImageManager.getImageDrawable(this, "tan_arrow_img");
        ImageView digDownArrow = new ImageView(this);
        digDownArrow
                .setScaleType(android.widget.ImageView.ScaleType.CENTER);
        digDownArrow.setPadding(pad, pad, pad, pad);
        digDownArrow.setImageDrawable(bitmapDrawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 0.0f);
        params.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
        digDownArrow.setLayoutParams(params);

        if(!drillable){
            // INVISIBLE rather than GONE keeps the arrow's width, so right-side views in drillable
            // and plain rows end at the same x.
            digDownArrow.setVisibility(View.INVISIBLE);
        }

        cellView.addView(digDownArrow);

        return cellView;
    }

    /**
     * Builds a row of wood, clay and iron icons, each followed by its amount read from the keys
     * r_w, r_c and r_i. A missing key shows 0, and a present value is turned into a string and
     * passed through TextFormatting.addCommaForThousands.
     */
    View doResourceView(HashMap<String, Object> quantities) {
        LinearLayout ret = new LinearLayout(this);
        ret.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView woodResourceIcon = new ImageView(this);
        woodResourceIcon.setPadding(pad, pad, pad, pad);
        woodResourceIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        woodResourceIcon.setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
        woodResourceIcon.setScaleType(ImageView.ScaleType.CENTER);
        ret.addView(woodResourceIcon);
        
        TextView woodQuantityView = new TextView(this);
        LinearLayout.LayoutParams woodParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        woodParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        woodQuantityView.setLayoutParams(woodParams);

        String amount = "";
        if (quantities.containsKey("r_w")) {
            amount = quantities.get("r_w").toString();
        }
        
        // An empty string, whether from a missing key or from a value whose text is empty, falls
        // through to the plain 0.
        if( amount.length() != 0 ){
            woodQuantityView.setText(TextFormatting.addCommaForThousands(amount.toString()));
        } else {
            woodQuantityView.setText("0");
        }
        
        woodQuantityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        woodQuantityView.setTextColor(0xffffffff);
        woodQuantityView.setTypeface(ValorTypeface.getTrebuchet());
        woodQuantityView.setGravity(Gravity.CENTER);
        woodQuantityView.setPadding(0, pad, 0, pad);
        ret.addView(woodQuantityView);

        ImageView clayResourceIcon = new ImageView(this);
        clayResourceIcon.setPadding(pad, pad, pad, pad);
        clayResourceIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        clayResourceIcon.setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
        clayResourceIcon.setScaleType(ImageView.ScaleType.CENTER);
        ret.addView(clayResourceIcon);

        TextView clayQuantityView = new TextView(this);
        LinearLayout.LayoutParams clayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        clayParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        clayQuantityView.setLayoutParams(clayParams);
        clayQuantityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

        amount = "";
        if (quantities.containsKey("r_c")) {
            amount = quantities.get("r_c").toString();
        }
        
        if (amount.length() != 0) {
            clayQuantityView.setText(TextFormatting.addCommaForThousands(amount.toString()));
        } else {
            clayQuantityView.setText("0");
        }
        
        clayQuantityView.setTextColor(0xffffffff);
        clayQuantityView.setGravity(Gravity.CENTER);
        clayQuantityView.setPadding(0, pad, 0, pad);
        clayQuantityView.setTypeface(ValorTypeface.getTrebuchet());
        ret.addView(clayQuantityView);

        ImageView ironResourceIcon = new ImageView(this);
        ironResourceIcon.setPadding(pad, pad, pad, pad);
        ironResourceIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ironResourceIcon.setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
        ironResourceIcon.setScaleType(ImageView.ScaleType.CENTER);
        ret.addView(ironResourceIcon);

        TextView ironQuantityView = new TextView(this);
        ironQuantityView.setPadding(0,pad,0,pad);
        LinearLayout.LayoutParams ironQuantityParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ironQuantityParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        ironQuantityView.setLayoutParams(ironQuantityParams);
        ironQuantityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        ironQuantityView.setGravity(Gravity.CENTER);

        amount = "";
        if (quantities.containsKey("r_i")) {
            amount = quantities.get("r_i").toString();
        }

        if (amount != null && amount.length() != 0) {
            ironQuantityView.setText(TextFormatting.addCommaForThousands(amount.toString()));
        } else {
            ironQuantityView.setText("0");
        }

        ironQuantityView.setTextColor(0xffffffff);
        ironQuantityView.setTypeface(ValorTypeface.getTrebuchet());
        ret.addView(ironQuantityView);

        return ret;
    }

    /**
     * Shows the time left until arrivalTime as digital text and starts a countdown for it.
     * secondsLeft counts seconds, so the result is scaled to milliseconds; for example, 90 seconds
     * left gives 90000 ms.
     */
    View doTimerView(String arrivalTime) {
        final TextView ret = new TextView(this);

        LinearLayout.LayoutParams retParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        ret.setLayoutParams(retParams);
        ret.setTextColor(0xffffffff);
        ret.setTypeface(ValorTypeface.getTrebuchet());
        ret.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        
        long timeToFinishMS = PMTime.secondsLeft(PMTime.dateFromServer(arrivalTime)) * 1000L;
        ret.setText(PMTime.digitalFromTime(timeToFinishMS));

        // Each tick rewrites the text from mMillisecondsLeft. On finish, the text is forced to
        // zeros and refreshAction runs with spin set to 1, so the market is fetched again once the
        // countdown reaches its end.
        mMovementTimer = new CountdownRunnable(this, timeToFinishMS) {

            @Override
            public void onTick() {
                super.onTick();
                ret.setText(PMTime.digitalFromTime(mMillisecondsLeft));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                ret.setText("00:00:00");

                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("spin", "1");

                MarketTradeDetailsView.this.refreshAction(body);
            }
        };

        // The countdown only ticks once it has been added to the activity's per-second timer task.
        mPerSecondTimerTask.addTicker(mMovementTimer);

        return ret;
    }
    
    /* for village name or coords */
    View doTextView(String text) {
        LinearLayout ret = new LinearLayout(this);
        ret.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView textViewParams = new TextView(this);
        // Weight 1 together with right gravity pushes the text to the right end of its wrapper
        // layout.
        textViewParams.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        textViewParams.setText(text);
        textViewParams.setTextColor(0xFFFFFFFF);
        textViewParams.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textViewParams.setTypeface(ValorTypeface.getTrebuchet());
        textViewParams.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        ret.addView(textViewParams);

        return ret;
    }
    
    /**
     * Joins name, coordinates and world into one label; for example, ("Alder", "12,34", 3) gives
     * "Alder (12,34) R3".
     */
    private String createCityDescription(String cityName, String coords, int world){
        return String.format("%s (%s) R%d", cityName, coords, world);
    }

    @Override
    protected void doLayout() {
        super.doLayout();

        // The title bar, divider and heading are added in this order, ahead of the rows; the
        // heading shows mHeadingText taken from the intent.
        mTitleBar = new TitleBar(this, mTitleText, PMTime.timeDelta);
        mContentView.addView(mTitleBar);
        mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

        ImageView titleDiv = new ImageView(this);
        titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(titleDiv);
        
        TextView tv = new TextView(this);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(tvParams);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
        tv.setText(mHeadingText);
        tv.setTextColor(0xffffffff);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTypeface(ValorTypeface.getTrebuchet());
        mCellLayout.addView(tv);

        // Gives every row the height of the tallest one. Children are measured, their largest
        // measured height becomes each child's minimum height, and only then does the normal
        // measure run. For example, rows of 40, 60 and 52 px all become at least 60 px. With no
        // children, both loops do nothing.
        LinearLayout infoRows = new LinearLayout(this) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measureChildren(widthMeasureSpec, heightMeasureSpec);

                int maxHeight = -1;
                for (int i = 0; i < getChildCount(); i++) {
                    maxHeight = Math.max(getChildAt(i).getMeasuredHeight(), maxHeight);
                }

                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setMinimumHeight(maxHeight);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        infoRows.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoRows.setOrientation(LinearLayout.VERTICAL);
        
        // Rows are added top to bottom: the arrival countdown, the origin city, the target city,
        // then the resource rows chosen by mState.
        View timeToTransport = doTimerView(mAdapter.mArrivalTime);
        LinearCellView transferTimeView = doLabeledLayout(mTimeHeader, timeToTransport, false);
        infoRows.addView(transferTimeView);

        View myCityDescripTextView = doTextView(createCityDescription(mAdapter.mOriginCityName, mAdapter.mOriginCoords, mAdapter.mWorldNumber));
        // onClick matches this tag to tell which city was tapped; this activity is the click
        // listener.
        myCityDescripTextView.setTag("Market_Offer_Details_Inspect_Origin");
        myCityDescripTextView.setOnClickListener(this);
        LinearCellView myCityView = doLabeledLayout(Translator.translate("market_trade_details_origin_city"), myCityDescripTextView, true);
        infoRows.addView(myCityView);
        
        View theirCityDescripTextView = doTextView(createCityDescription(mAdapter.mTargetCityName, mAdapter.mTargetCoords, mAdapter.mWorldNumber));
        theirCityDescripTextView.setTag("Market_Offer_Details_Inspect_Target");
        theirCityDescripTextView.setOnClickListener(this);
        LinearCellView theirCityView = doLabeledLayout(Translator.translate("market_trade_details_target_city"), theirCityDescripTextView, true);
        infoRows.addView(theirCityView);
        
        // In each branch, only the last resource row gets the bottom divider.
        if(mState == EState.kTrade){
            View offerResourceView = doResourceView(mAdapter.mOutgoingResourceAmounts);
            LinearCellView offeringView = doLabeledLayout(Translator.translate("market_trade_details_outgoing_resources"), offerResourceView, false);
            infoRows.addView(offeringView);

            View forResourceView = doResourceView(mAdapter.mIncomingResourceAmounts);
            LinearCellView forView = doLabeledLayout(Translator.translate("market_trade_details_incoming_resources"), forResourceView, false);
            forView.setBottomDivider(true);
            infoRows.addView(forView);

        } else if( mState == EState.kSend){
            View offerResourceView = doResourceView(mAdapter.mOutgoingResourceAmounts);
            LinearCellView offeringView = doLabeledLayout(Translator.translate("market_trade_details_resources"), offerResourceView, false);
            offeringView.setBottomDivider(true);
            infoRows.addView(offeringView);
        } else {
            View offerResourceView = doResourceView(mAdapter.mIncomingResourceAmounts);
            LinearCellView offeringView = doLabeledLayout(Translator.translate("market_trade_details_resources"), offerResourceView, false);
            offeringView.setBottomDivider(true);
            infoRows.addView(offeringView);
        }
        
        

        // A 2 px high empty cell with only a top divider closes the list.
        LinearCellView cv = new LinearCellView(this);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2, 0.0f);
        cv.setLayoutParams(divParams);
        cv.setTopDivider(true);
        cv.setBottomDivider(false);
        infoRows.addView(cv);

        mCellLayout.addView(infoRows);
        setLayout();
    }
  
    @Override
    public void onClick(View v) {
        // The base class handles every click first; the tag checks below add only the two city
        // cases.
        super.onClick(v);

        if (v != null) {
            Object tag = v.getTag();
            // Calling equals on the string literal keeps a null tag from throwing.
            if ("Market_Offer_Details_Inspect_Origin"
            		.equals(tag)) {
                HashMap<String, Object> body = new HashMap<String, Object>();
                // Requests maps/village for the origin coordinates, with this activity as the
                // handler and new_intent naming CityDetailsActivity; the request runs at immediate
                // priority.
                body.put("new_intent", CityDetailsActivity.class);
                body.put("coords", mAdapter.mOriginCoords);
                Connection connection = new Connection(this, "base_server", "maps/village", body);
                ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, connection);
            } else if ("Market_Offer_Details_Inspect_Target".equals(tag)) {
                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("new_intent", CityDetailsActivity.class);
                body.put("coords", mAdapter.mTargetCoords);
                Connection connection = new Connection(this, "base_server", "maps/village", body);
                ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, connection);
            }
        }

    }

}
