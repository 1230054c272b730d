/*
 * Shows a detail screen for one game item (a building, a research entry, or the city's
 * loyalty/influence) from intent extras and the city model, and rebuilds it from scratch on each
 * layout pass. onCreate reads the extras and wires an Adapter; update pulls fresher building data
 * from the model before calling doLayout. doLayout adds a title bar, an optional icon and level
 * row, the description and max level, then picks a table builder by the prefix of mKey. onResume
 * either rebuilds the layout when the beginners-protection flag has changed or starts a per-second
 * countdown on the protection cell, and refreshAction asks the server for new village data.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowInfoActivity extends PMActivity { 

	/**
	 * Selects every branch in this screen: "b_" and "rd_" prefixes choose the table builder,
	 * "loyalty" switches title, description and table, and "b_w", "b_c" and "b_i" choose the
	 * subscription checked in applyStyle.
	 */
	String mKey;

    String mTitleText;
    String mDescriptionText;
    /**
     * Set to -1 by onCreate when the "level" extra is absent; doLayout shows the level label only
     * when it is zero or more.
     */
    int mLevel;
    /**
     * Set to -1 by onCreate when absent; the max level row is only added when it is zero or more.
     */
    int mMaxLevel;
    String mIcon;
    String iconString;
    /**
     * List of table descriptions; each map holds a "header" title and a "table" entry whose shape
     * depends on the builder (rows of objects for research, key/value maps for buildings).
     */
    ArrayList<HashMap<String, Object>> mTables;
    private boolean mHideImage;

    /**
     * Beginners-protection flag as last seen; onResume compares it with the model and rewrites it,
     * so after a change it holds the new state rather than the one at creation.
     */
    private boolean mHadBeginnersProtectionWhenCreated;
    private CountdownRunnable mBeginnersProtectionTimer;
    /**
     * Set only by doBeginnersProtectionTable so onResume can reach the timer text; it stays null
     * for screens that never built that table.
     */
    private TextCell mBeginnersProtectionCell;

    Adapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All intent and model reads are skipped while the intro is starting, so the fields keep
		// their defaults and no adapter is created in that case.
		if (!mStartingIntro)
		{
		    CityModel model = delegate.getCityModel();
	        mKey = getIntent().getStringExtra("key");
	        mTitleText = getIntent().getStringExtra("title");
            mLevel = getIntent().getIntExtra("level", -1);
	        mDescriptionText = getIntent().getStringExtra("description");
	        mMaxLevel = getIntent().getIntExtra("max_level", -1);
	        mIcon = getIntent().getStringExtra("icon");
	        iconString = getIntent().getStringExtra("icon_string");
	        mTables = (ArrayList<HashMap<String, Object>>)getIntent().getSerializableExtra("tables");
	        mHideImage = getIntent().getBooleanExtra("hide_image", false);
	        // Cast to Boolean and unboxed, so the model must hold this property when the screen
	        // opens.
	        mHadBeginnersProtectionWhenCreated = (Boolean) model.getProperty("mBeginnersProtection");
	        
			mAdapter = new Adapter(this);
			// The same adapter is published to the base class as pmAdapter, and refreshAction
			// later hands mAdapter to the server connection, so both paths deliver into one
			// object.
			pmAdapter = mAdapter;
			mAdapter.updateData(delegate.getDatalist(), false);
		}
	}
	
    // concrete update method
    // --------------------------------------------------------------------------------------------------
    @Override
    public void update() {

        CityModel model = delegate.getCityModel();
        
        // Only building keys are expected to resolve here; for research or loyalty keys the lookup
        // gives null and the values from the intent stay in use.
        CityHallBuilding building = model.getBuilding(mKey);
        if (null != building)
        {
            mTables = building.mTables;
            mLevel = building.mLevel;
            mMaxLevel = building.mMaxLevel;
            mDescriptionText = building.mDescription;
        }
        
        // The layout is rebuilt before the base update runs, so the base class works on the fresh
        // views.
        doLayout();
        
        super.update();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (!this.mStartingIntro)
        {
            boolean newBeginnersProtection = (Boolean) delegate.getCityModel().getProperty("mBeginnersProtection");
            // A changed flag means the loyalty table must switch between the protection timer and
            // the loyalty table, so the whole layout is rebuilt instead of starting a timer.
            if (newBeginnersProtection != this.mHadBeginnersProtectionWhenCreated)
            {
                this.mHadBeginnersProtectionWhenCreated = newBeginnersProtection;
                this.doLayout();
            }
            else if (this.mHadBeginnersProtectionWhenCreated && null != this.mBeginnersProtectionCell)
            {
                // The end date is read again on each resume, so the countdown starts from the
                // remaining time at that moment rather than from when the cell was built.
                final Date endDate = PMTime.dateFromServer(
                        (String) delegate.getCityModel().getProperty("mBeginnersProtectionEndDate"));
                
                final TextView tv = this.mBeginnersProtectionCell.getRightText();
                // secondsLeft gives seconds and digitalFromTime takes milliseconds, hence the
                // factor of 1000; for example 90 seconds left becomes 90000 ms.
                tv.setText(PMTime.digitalFromTime(1000l * PMTime.secondsLeft(endDate)));
                
                this.mBeginnersProtectionTimer = new CountdownRunnable(this, 1000l * PMTime.secondsLeft(endDate)) {
                    @Override
                    public void onTick() {
                        super.onTick();
                        tv.setText(PMTime.digitalFromTime(mMillisecondsLeft));
                    }
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // When the countdown reaches zero the text is pinned to zero and a refresh
                        // is requested; refreshAction replaces the "spin" value with the Integer 1
                        // before sending.
                        tv.setText("00:00:00");
                        HashMap<String,Object> body = new HashMap<String,Object>();
                        body.put("spin", "1");
                        ShowInfoActivity.this.refreshAction(body);
                    }
                };
                // The timer only runs once registered with the shared per-second task; each resume
                // that reaches this branch registers a new countdown.
                mPerSecondTimerTask.addTicker(this.mBeginnersProtectionTimer);
            }
        }
    }
    
    /**
     * Rewrites a text view's content by replacing each "#word" token, then renders the result as
     * HTML so the font colour tags take effect. "boost_status" becomes a coloured on/off label,
     * "boost_X" shows a 25% bonus computed from values["X"] when the matching subscription is
     * active (and nothing otherwise), any other token found in values becomes that value's text,
     * and unknown tokens become empty. Example with values {"prod": 10} and an active boost:
     * "#boost_prod" gives boost (int)(2.5) = 2 and yieldValue 12, rendered as "+ 2" in green
     * followed by "= 12".
     */
    public void applyStyle(TextView tv, HashMap<String, Object> values) {
        StringBuffer buffer = new StringBuffer();
        Pattern pattern = Pattern.compile("#(\\w+)");
        Matcher matcher = pattern.matcher(tv.getText());

        // Keys other than the three resource buildings fall back to the wood subscription, so
        // boost tokens on any other screen follow the wood subscription's state.
        CityModel.ESubscriptions checkSubscription = CityModel.ESubscriptions.kWood;
        if ("b_w".equals(mKey)) {
            checkSubscription = CityModel.ESubscriptions.kWood;
        } else if ("b_c".equals(mKey)) {
            checkSubscription = CityModel.ESubscriptions.kClay;
        } else if ("b_i".equals(mKey)) {
            checkSubscription = CityModel.ESubscriptions.kOre;
        }
        final boolean boosted = delegate.getCityModel().isSubscriptionActive(checkSubscription);
        
        while (matcher.find()) {
            String matchedString = matcher.group(1);
            // The backslash before '#' is needed because appendReplacement treats a backslash as
            // an escape; it is dropped on output, leaving a quoted "#EA3E3E" inside the font tag.
            final String redColor = "\"\\#EA3E3E\"";
            final String greenColor = "\"\\#46C203\"";
            String newText = "";
            if ("boost_status".equals(matchedString)) {
                String state;
                if (boosted) {
                    state = Translator.translate("_on");
                    newText = String.format("<font color=%s>%s</font>", greenColor, state);
                } else {
                    state = Translator.translate("_off");
                    newText = String.format("<font color=%s>%s</font>", redColor, state);
                }
            } else if (matchedString.startsWith("boost_")) {
                if (boosted) {
                    String currentString = matchedString.replace("boost_", "");
                    // The looked-up value is cast to Number and unboxed, so the key without its
                    // "boost_" prefix has to exist in values and hold a number.
                    Number number = (Number) values.get(currentString);
                    int value = number.intValue();
                    int boost = (int)(value * 0.25f);
                    int yieldValue = value + boost;
                    newText = String.format("<font color=%s>+ %d</font> = %d", greenColor, boost, yieldValue);
                }
            } else if (values.containsKey(matchedString)) {
                newText = values.get(matchedString).toString();
            }
            // Each match is replaced in place while the text between matches is copied unchanged;
            // appendTail below then copies whatever follows the last match.
            matcher.appendReplacement(buffer, newText);
        }
        
        matcher.appendTail(buffer);
        tv.setText(Html.fromHtml(buffer.toString()));
    }

    /**
     * For the loyalty screen the title depends only on the civilization level ("Influence" at the
     * savage level, "Loyalty" otherwise) and ignores the title extra; any other key returns the
     * title passed in the intent.
     */
    public String getTitleText() {
        if (this.mKey.equals("loyalty")) {
            switch(delegate.getCityModel().getCivilizationLevel()) {
                case kSavage:
                    return new String("Influence");
                default:
                    return new String("Loyalty");
            }
        }
        return mTitleText;  
    }

    /**
     * For the loyalty screen this overwrites mDescriptionText each time it is called: the
     * beginners-protection text wins, otherwise the savage level gets the influence text and every
     * other level the loyalty text. Other keys return the stored description unchanged.
     */
    public String getDescriptionText() {
        if (this.mKey.equals("loyalty")) {
            CityModel model = ValorApplication.getApplication().getCityModel();
            if ((Boolean) model.getProperty("mBeginnersProtection")) {
                mDescriptionText = Translator.translate("loyalty_info_beginners_protection_description");
            } else {
                switch(CityModel.CivilizationLevel.fromInteger((Integer)model.getProperty("mCivilizationLevel"))) {
                    case kSavage:
                        mDescriptionText = Translator.translate("influence_info_description");
                        break;
                    default:
                        mDescriptionText = Translator.translate("loyalty_info_description");
                        break;
                }
            }
        }
        return mDescriptionText;  
    }
    
    /**
     * Returns null when the image is hidden, which makes doLayout drop the whole top divider, icon
     * and level row.
     */
    private String getIconImageName()
    {
        if (this.mHideImage) {
            return null;
        }
        // An explicitly given icon takes precedence over the building's own icon.
        if (null != mIcon) {
            return mIcon;
        }
        return BuildingUtils.buildingIconImageName(this, this.mKey);
    }
    
	// --------------------------------------------------------------------------------------------------
	@Override
    protected void doLayout() {
	    super.doLayout();
	    
		// All paddings below are multiples of this 4-unit base scaled by the device ratio; at a
		// ratio of 1.5 it is 6 px, so pad*2 is 12 px.
		final int pad = (int) (4.0f * CompatibilityTester.compatibilityRatio);
        
        mTitleBar = new TitleBar(this, getTitleText(), PMTime.timeDelta);
        // The title bar and the top divider go into mContentView, while the rows that follow go
        // into mCellLayout.
        mContentView.addView(mTitleBar);
    	mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
    	
    	String imageName = getIconImageName();
        if (null != imageName) {
            // top divider
            ImageView div = new ImageView(this);
            div.setImageDrawable(ImageManager.getImageDrawable(this, "details_div"));
            div.setScaleType(ImageView.ScaleType.FIT_XY);
            div.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mContentView.addView(div);
            
            // icon and level bar
            {
                // highlight bar (centers icon and level)
                LinearLayout highlight = new LinearLayout(this);
                highlight.setOrientation(LinearLayout.HORIZONTAL);
                highlight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                        (int) (100.0f * CompatibilityTester.compatibilityRatio)));
                highlight.setPadding(pad, pad*2, pad, pad*2);
                
                ImageView icon = new ImageView(this);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
                layout.gravity = Gravity.CENTER;
                icon.setLayoutParams(layout);
                // The icon name is computed a second time here; with mHideImage false it gives the
                // same name as imageName above.
                icon.setImageDrawable(ImageManager.getImageDrawable(this, getIconImageName()));
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE); // scale down to fit, keeping aspect ratio
                icon.setAdjustViewBounds(true); // size the view to fill the space scaling preserving aspect ratio
                highlight.addView(icon);
                
                if (this.mLevel >= 0)
                {
                    TextView levelTV = new TextView(this);
                    LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
                    levelParams.gravity = Gravity.CENTER;
                    levelTV.setLayoutParams(levelParams);
                    levelTV.setText(String.format(Translator.translate("get_info_level"), this.mLevel));
                    levelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * CompatibilityTester.compatibilityRatio);
                    levelTV.setTextColor(getResources().getColor(R.color.newScrollColor));
                    levelTV.setTypeface(Typeface.SERIF);
                    levelTV.setGravity(Gravity.CENTER);
                    highlight.addView(levelTV);
                }
                
                // The highlight row is added only inside the imageName check, so screens without
                // an image start directly with the middle divider.
                mCellLayout.addView(highlight);
            }
        }
        
        // middle divider
        {
            ImageView div = new ImageView(this);
            div.setImageDrawable(ImageManager.getImageDrawable(this, "details_div"));
            div.setScaleType(ImageView.ScaleType.FIT_XY);
            div.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mCellLayout.addView(div);
        }
        
		// description text
        {
            TextCell textView = new TextCell(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setLeftText(getDescriptionText());
            textView.setFontSize(12f);
            textView.setTextColor(getResources().getColor(R.color.newScrollColor));
            textView.setTypeface(Typeface.DEFAULT);
            textView.setArrowVisibility(View.GONE);
            mCellLayout.addView(textView);
        }

        // max level
        if (this.mMaxLevel >= 0)
        {
            TextCell textView = new TextCell(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setLeftText(Translator.translate("get_info_max_level"));
            textView.setRightText(Integer.toString(this.mMaxLevel));
            textView.setFontSize(12f);
            textView.setTextColor(getResources().getColor(R.color.newScrollColor));
            textView.setTypeface(Typeface.DEFAULT);
            textView.setArrowVisibility(View.GONE);
            mCellLayout.addView(textView);
        }

        // tables
        if (null != mTables) {
            if (this.mKey.startsWith("b_")) {
                doBuildingTables(pad);
            } else if (this.mKey.startsWith("rd_")) {
                doResearchTables(pad);
            }
        } else if (mKey.equals("loyalty")) {
            // table
            if (mHadBeginnersProtectionWhenCreated)
            {
                doBeginnersProtectionTable(pad);
            }
            else
            {
                doLoyaltyTable(pad);
            }
        }

        // setLayout runs after every row has been added to mCellLayout.
        setLayout();

        // set fonts
        CustomizeText customizeText = new CustomizeText();
        // The font pass runs last so it reaches every view added above, including the table cells.
        applyOpToViewHierarchy(customizeText);
    }
    
    /**
     * Builds one section per table entry: a header strip titled from "header" and a TableLayout
     * where each row of "table" becomes a TableRow. Cells that name a .png or .jpg become images,
     * all other values become centred white text.
     */
    private void
    doResearchTables(int pad)
    {
    	final float kScale = CompatibilityTester.compatibilityRatio;
    	
        for (HashMap<String,Object> tableInfo : mTables) {
            // data
            @SuppressWarnings("unchecked")
            ArrayList<ArrayList<Object>> table = (ArrayList<ArrayList<Object>>) tableInfo.get("table");
            String title = (String) tableInfo.get("header");
            
            // header cell
            // --------------------------------------------------------------------------------------------------
            {
                // Sections dividers
                TextView sectionDiv = new TextView(this);
                sectionDiv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    
                sectionDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "details_section_div"));
    
                sectionDiv.setTypeface(Typeface.SERIF);
                sectionDiv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * CompatibilityTester.compatibilityRatio);
                sectionDiv.setTextColor(getResources().getColor(R.color.newScrollColor));
                sectionDiv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                sectionDiv.setPadding(pad, pad * 4, pad, pad * 2);
                sectionDiv.setText(title);
                mCellLayout.addView(sectionDiv);
            }
            
            // table cell
            // --------------------------------------------------------------------------------------------------
            {
                // build table
                TableLayout tableView = new TableLayout(this);
                tableView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    
                for (int iRow = 0; iRow < table.size(); ++iRow) {
                    ArrayList<Object> rowData = table.get(iRow);
                    TableRow tableRow = new TableRow(this);
                    tableRow.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    
                    for (int iObj = 0; iObj < rowData.size(); ++iObj) {
                        String obj = rowData.get(iObj).toString();
                        
                        View cell;
                        
                        boolean isGraphic = obj.endsWith(".png") || obj.endsWith(".jpg");
                        if (isGraphic) {
                            ImageView image = new ImageView(this);
                            // The drawable name is cut at the first dot, so "gem.png" gives "gem"
                            // and "gem.big.png" gives "gem" as well.
                            String drawableName = obj.substring(0, obj.indexOf('.'));
                            image.setImageDrawable(ImageManager.getImageDrawable(this, drawableName));
                            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE); // scale down to fit, keeping aspect ratio
                            
                            cell = image;
                        } else {
                            TextView text = new TextView(this);
                            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            text.setTextColor(0xffffffff);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * kScale);
                            text.setText(obj);
                            text.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(180, 0, 0, 0));
                            
                            cell = text;
                        }

                        cell.setPadding(pad, pad*2, pad, pad*2);
                        cell.setBackgroundResource(android.R.drawable.gallery_thumb);
                        
                        // Every cell gets width 0 and the same weight, so the cells in a row split
                        // its width equally whatever their count.
                        tableRow.addView(cell, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));
                    }
                    
                    tableView.addView(tableRow);
                }
                
                // use it in our view
                mCellLayout.addView(tableView);
            }
        }        
    }

	/**
	 * Adds one summary row showing the current value out of 100 with an icon in front of the
	 * number; at the savage level the value is the base influence and a list of competitors
	 * follows, otherwise it is the city's loyalty. The icon switches to the "decrease" variant
	 * whenever the value is below 100.
	 */
	protected void doLoyaltyTable(int pad) {
        String leftText;
        String rightText;
        String iconImageAssetName;
        // Stays 0 when the influence model is missing, which gives "0/100" and the decrease icon.
        Integer baseValue = 0;
        Integer maxValue = 100;
        CityModel city = delegate.getCityModel();
        switch(city.getCivilizationLevel()) {
            case kSavage:
                InfluenceModel influence = (InfluenceModel)city.getProperty("mInfluence");
                if (null != influence)
                {
                    baseValue = (Integer) influence.getProperty("mBaseInfluence");
                }
                leftText = Translator.translate("influence_info_tag");
                iconImageAssetName = (baseValue < 100 ? "influence_decrease_icon" : "influence_icon");
                break;
            default:
                baseValue = (Integer) city.getProperty("mLoyalty");
                leftText = Translator.translate("loyalty_info_tag");
                iconImageAssetName = (baseValue < 100 ? "loyalty_decrease_icon" : "loyalty_icon");
                break;
        }
        rightText = String.format("%d/%d", baseValue, maxValue);

        TextCell influenceTextCell = new TextCell(this);
        influenceTextCell.setLeftText(leftText);
        influenceTextCell.setRightText(rightText);
        influenceTextCell.setFontSize(12f);
        influenceTextCell.setTextColor(getResources().getColor(R.color.newScrollColor));
        influenceTextCell.setTypeface(ValorTypeface.getTrebuchet());
        influenceTextCell.setArrowVisibility(View.GONE);
        influenceTextCell.setPadding(0, pad*2, 0, pad*2);
        ImageView loyaltyIcon = new ImageView(this);
        
        loyaltyIcon.setImageDrawable(ImageManager.getImageDrawable(this, iconImageAssetName));
        
        //Fixing the layout
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        layout.gravity = Gravity.CENTER;
        loyaltyIcon.setLayoutParams(layout);
        
        //Inserting right before the right text
        int rIndex = influenceTextCell.indexOfChild(influenceTextCell.getRightText());
        influenceTextCell.addView(loyaltyIcon, rIndex);
        
        influenceTextCell.setBottomDivider(false);
        mCellLayout.addView(influenceTextCell);
        TextCell lastCell = influenceTextCell;
        // Competitor rows are added only at the savage level; each row is clickable and tagged
        // with the competitor's user id as an Integer.
        switch(delegate.getCityModel().getCivilizationLevel()) {
            case kSavage:
                TextCell contenderTitle = new TextCell(this);
                InfluenceModel influence = (InfluenceModel)city.getProperty("mInfluence");
                rightText = String.format("(%d)", influence.getProperty("mTotalNumCompetitors"));
                contenderTitle.setLeftText(String.format("%s:", Translator.translate("contenders")));
                contenderTitle.setRightText(rightText);
                contenderTitle.setFontSize(ValorFontSize.kSubHeader.mSize);
                contenderTitle.setTextColor(getResources().getColor(R.color.newScrollColor));
                contenderTitle.setTypeface(ValorTypeface.getTrebuchet());
                contenderTitle.setArrowVisibility(View.GONE);
                contenderTitle.setPadding(0, pad*2, 0, pad*2);
                
                mCellLayout.addView(contenderTitle);
                lastCell = contenderTitle;
                
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, Object>> competitors = (ArrayList<HashMap<String, Object>>) influence.getProperty("mCompetitorsInfluence");
                for (HashMap<String, Object> contender : competitors) {
                    if (null == contender) {
                        continue;
                    }
                    // Missing fields fall back to an empty login, an influence of "0" and a user
                    // id of "-1", so each row can still be formatted.
                    String login = (contender.get("login") == null ? "" : contender.get("login").toString());
                    String value = (contender.get("influence") == null ? "0" : contender.get("influence").toString());
                    String user_id = (contender.get("user_id") == null ? "-1" : contender.get("user_id").toString());

                    TextCell contenderText = new TextCell(this);
                    contenderText.setLeftText(String.format("%s's %s:", login, Translator.translate("influence")));
                    // The value is inserted as text and the maximum is fixed at 100, for example
                    // "37/100".
                    contenderText.setRightText(String.format("%s/%d", value, 100));
                    contenderText.setFontSize(ValorFontSize.kBodyText.mSize);
                    contenderText.setTextColor(getResources().getColor(R.color.newScrollColor));
                    contenderText.setTypeface(ValorTypeface.getTrebuchet());
                    contenderText.setPadding(0, pad*2, 0, pad*2);
                    contenderText.setOnClickListener(this);
                    Integer contId = Integer.parseInt(user_id);
                    if (null != contId)
                    {
                        contenderText.setTag(contId);
                    }
                    else
                    {
                        contenderText.setArrowVisibility(View.INVISIBLE);
                    }
                    mCellLayout.addView(contenderText);
                    lastCell = contenderText;
                }
                break;
            default:
                break;
        }
        
        // Whichever row was added last, the summary row if no competitors were shown, loses its
        // bottom divider so the list ends without a trailing line.
        lastCell.setBottomDivider(false);
    }
    
    /**
     * Builds the single protection row whose right text shows the remaining time; the cell is kept
     * in a field so onResume can attach a countdown to that same text view.
     */
    protected void doBeginnersProtectionTable(int pad)
    {
        Date beginnersProtectionEndDate = PMTime.dateFromServer(
                (String) delegate.getCityModel().getProperty("mBeginnersProtectionEndDate"));
        this.mBeginnersProtectionCell = new TextCell(this);
        this.mBeginnersProtectionCell.setLeftText(Translator.translate("loyalty_info_beginners_protection_tag"));
        // Seconds left are converted to milliseconds for display, for example 3600 seconds becomes
        // 3600000 ms.
        this.mBeginnersProtectionCell.setRightText(PMTime.digitalFromTime(1000l * PMTime.secondsLeft(beginnersProtectionEndDate)));
        this.mBeginnersProtectionCell.setFontSize(12f);
        this.mBeginnersProtectionCell.setTextColor(getResources().getColor(R.color.newScrollColor));
        this.mBeginnersProtectionCell.setTypeface(ValorTypeface.getTrebuchet());
        this.mBeginnersProtectionCell.setArrowVisibility(View.GONE);
        this.mBeginnersProtectionCell.setPadding(0, pad*2, 0, pad*2);

        TextView tv = this.mBeginnersProtectionCell.getRightText();
        ImageView beginnersProtectionTimer = new ImageView(this);
        
        beginnersProtectionTimer.setImageDrawable(ImageManager.getImageDrawable(this, "bprotection_icon"));
        
        // Fixing the layout
        LinearLayout.LayoutParams beginnersProtectionTimerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        beginnersProtectionTimerParams.gravity = Gravity.CENTER;
        beginnersProtectionTimer.setLayoutParams(beginnersProtectionTimerParams);
        
        //Inserting right before the right text
        int rIndex = this.mBeginnersProtectionCell.indexOfChild(tv);
        this.mBeginnersProtectionCell.addView(beginnersProtectionTimer, rIndex);
        
        this.mBeginnersProtectionCell.setBottomDivider(false);
        mCellLayout.addView(this.mBeginnersProtectionCell);
    }
    
    @Override
    public void onClick(View view)
    {
        // The base handler runs first; this override only reads a tag when it is an Integer, as
        // set on competitor rows.
        super.onClick(view);
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof Integer) {
                Integer enemyId = (Integer) tag;
            }
        }
    }
    
    // --------------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        
        if (this.mStartingIntro) {
        }
    }
    
    /**
     * Makes sure a request body exists and forces "spin" to the Integer 1 before handing it to the
     * base class. It then queues a background-priority call to the "base_server" "village"
     * endpoint whose results are delivered to mAdapter.
     */
    @Override
    public void refreshAction(HashMap<String, Object> data) {
        if (null == data) {
            data = new HashMap<String, Object>();
        }

        data.put("spin", 1);
        
        super.refreshAction(data);
        
        Connection newcon = 
                new Connection(mAdapter, "base_server", "village", data);

        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, newcon);        
    }
    
    /**
     * Builds one section per table entry: a header strip, then one text row per key of every map
     * in "table", with the key on the left and the value's text on the right. The right text then
     * goes through applyStyle with the whole table entry map as its lookup values, so "#name"
     * tokens resolve against that entry's keys and not against the row's own map.
     */
    protected void doBuildingTables(int pad) {
    	for (HashMap<String,Object> table : mTables) {
    		@SuppressWarnings("unchecked")
            ArrayList<HashMap<String,Object>> values = (ArrayList<HashMap<String,Object>>)table.get("table");
    		String title = (String) table.get("header");

    		{
    			// Sections dividers
    			{
    				TextView sectionDiv = new TextView(this);
    				sectionDiv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    				
    				sectionDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "details_section_div"));
    				sectionDiv.setTypeface(Typeface.SERIF);
    				sectionDiv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * CompatibilityTester.compatibilityRatio);
    				sectionDiv.setTextColor(getResources().getColor(R.color.newScrollColor));
    				sectionDiv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

    				sectionDiv.setPadding(pad, pad*4, pad, pad*2);
    				sectionDiv.setText(title);

    				mCellLayout.addView(sectionDiv);
    			}
    		}

    		for (HashMap<String,Object> value : values) {
                for (String key : value.keySet()) {
                    // Each value is converted with toString, so every map in the row list needs
                    // non-null values.
                    String nval = value.get(key).toString();
                    TextCell text = new TextCell(this);
                    text.setLeftText(key);
                    text.setRightText(nval);
                    text.setFontSize(12f);
                    text.setTextColor(getResources().getColor(R.color.newScrollColor));
                    text.setTypeface(ValorTypeface.getTrebuchet());
                    text.setArrowVisibility(View.GONE);
                    text.setPadding(0, pad*2, 0, pad*2);
                    applyStyle(text.getRightText(), table);
                    mCellLayout.addView(text);
                }
            }
        }
    }
}
