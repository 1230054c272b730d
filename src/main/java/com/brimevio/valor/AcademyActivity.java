/*
 * Builds and drives the academy screen, which has two tabs chosen by mMenuSelection. The basic tab
 * shows the training queue, a scholarship purchase cell, a scholar education cell and detail
 * tables. The advanced tab offers three mass-scholarship purchases: for all cities, for the
 * selected cities, or up to a per-resource buffer. Data comes from the delegate's datalist in
 * onResume and from "village/academy" in refreshAction, both going through mAdapter, and doLayout
 * rebuilds every view from the adapter's state. Clicks are routed by view tag to server endpoints,
 * and requestAction redraws the screen when a response comes back. The selected-city list is kept
 * as a JSON object in the "Settings" preferences under one key per world.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button it builds, so onClick tells the buttons apart only
 * by the string tags assigned in doLayout.
 */
public class AcademyActivity extends PMActivity implements View.OnClickListener {
    /**
     * Created in onCreate only when the intro is not starting, so it is null while mStartingIntro
     * is true. Every lifecycle method shown here checks that flag before using it.
     */
    AcademyAdapter mAdapter;
    /**
     * Kept as a field so onClick can read the quantity the user picked when "SCHOLARSHIP_BUTTON"
     * is tapped.
     */
    AcademyCellView scholarshipCell;
    /**
     * Null until the basic tab is laid out with a non-empty queue. It is kept so its timers can be
     * cancelled in onPause and before it is replaced.
     */
    private QueueView queueView;
    /**
     * One input row per entry of mIcons, in the same order. It survives relayouts so typed amounts
     * can be carried over, and onClick reads it for "max_to_buffer".
     */
    private MarketSendCommandsCellView[] mResourceCells;

    /**
     * The order fixes the resource index used everywhere: 0 is wood, 1 is clay and 2 is ore.
     * onClick maps these to the keys r_w, r_c and r_i.
     */
    public static String[] mIcons = { "wood_prod_icon",
								 "clay_prod_icon", "ore_prod_icon" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mStartingIntro) {
            // The same adapter is also stored in the inherited pmAdapter, so the base class and
            // this class work on one object.
            mAdapter = new AcademyAdapter(this);
            pmAdapter = mAdapter;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!mStartingIntro) {
            // Loads the delegate's current datalist into the adapter each time the screen returns
            // to the foreground.
            mAdapter.updateData(delegate.getDatalist(),false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mStartingIntro) {
            // queueView can still be null here if the basic tab never showed a queue.
            if (queueView != null) {
                queueView.cancelTimers();
            }
        }
    }

    @Override
    public void refreshAction(HashMap<String, Object> body) {
        // A null body becomes an empty map so the "spin" flag can always be added.
        if (body == null)
            body = new HashMap<String, Object>();

        // The flag goes in before the super call, so the base class sees it in the same map that
        // is then sent to "village/academy".
        body.put("spin", "1");
        super.refreshAction(body);
        // mAdapter is the connection's handler, so the reply goes through the adapter. The
        // background priority keeps this refresh behind the immediate-priority actions sent from
        // onClick.
        Connection connection = new Connection(mAdapter, "base_server", "village/academy", body);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        // Scales 4 px by the device ratio, and the int cast truncates. For example, a ratio of 1.5
        // gives 6 and a ratio of 1.3 gives 5.
        final int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
		final Resources res = getResources();
        // Runs before any cell is built, so the adapter is updated before the later cells read
        // from it.
        mAdapter.setScholarsAvailToEducate();

        mTitleBar = new TitleBar(this, "Academy", PMTime.timeDelta);
        mContentView.addView(mTitleBar);

        MenuButtons menu = new MenuButtons(this, 2, mMenuSelection);
        menu.setTextSize(12.0f);
        String[] s = new String[2];
		s[0] = Translator.translate("academy_tab_basic");
        s[1] = Translator.translate("academy_tab_advanced");
        menu.setTexts(s);
        mContentView.addView(menu);

		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        mCellLayout.setLayoutParams(params);
        // Advanced tab: three blocks, each made of a description, a control and a button whose tag
        // starts with "max_".
        if (mMenuSelection==1) {
			LinearCellView ll = new LinearCellView(this);
			TextView tv = new TextView(this);
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			tvParams.setMargins(padding, padding*2, padding, padding*2);
			tv.setLayoutParams(tvParams);
			tv.setText(Translator.translate("mass_scholarship_description"));
			tv.setTextColor(res.getColor(R.color.newScrollColor));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			tv.setTypeface(ValorTypeface.getTrebuchet());
			ll.setBottomDivider(false);
			ll.addView(tv);
			mCellLayout.addView(ll);
		
			// The tag "max_all" is sent unchanged as purchase_type by onClick's "max_" branch,
			// with no extra parameters.
			Button maxButton = new Button(this);
			maxButton.setTag("max_all");
			maxButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "long_brown_btn"));
			maxButton.setText(Translator.translate("mass_scholarship_button"));
			maxButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());		
			maxButton.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
			maxButton.setTypeface(ValorTypeface.getTrajan());
			
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			buttonParams.setMargins(0, pad, 0, pad);
			maxButton.setLayoutParams(buttonParams);
			
			maxButton.setOnClickListener(this);
			mCellLayout.addView(maxButton);
			ImageView div = new ImageView(this);
			div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			mCellLayout.addView(div);

			LinearCellView selectedLayout = new LinearCellView(this);
			TextView selectedText = new TextView(this);
			LinearLayout.LayoutParams selectedTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			selectedTextParams.setMargins(padding, padding*2, padding, padding*2);
			selectedText.setLayoutParams(selectedTextParams);
			selectedText.setText(Translator.translate("mass_selected_description"));
			selectedText.setTextColor(res.getColor(R.color.newScrollColor));
			selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			selectedText.setTypeface(ValorTypeface.getTrebuchet());
			selectedLayout.setBottomDivider(false);
			selectedLayout.addView(selectedText);
			mCellLayout.addView(selectedLayout);
		
			// The preference key is built per world, so each world keeps its own list. For
			// example, a world id of "3" gives the key "scholarship_cities_w3".
			String wid = ValorApplication.getSavedWID();
			String vid = (String)delegate.getCityModel().getProperty("mVID");
			String listName = "scholarship_cities_w" + wid;
			boolean selectedCity = false;
			try {
				JSONObject list;
				String previousList = getSharedPreferences("Settings", 0).getString(listName, "");
				if (previousList.length()>0)
					list = new JSONObject(previousList);
				else
					list = new JSONObject();
					
				// The city counts as selected only when its id is a key in the stored object; the
				// stored values are never read.
				selectedCity = list.has(vid);
			} catch (Exception e) {
				// This can throw an exception if our list is corrupt
				// If that's the case, we instead fall back to false above
			}
			// The row and its checkbox both carry the tag "select_city", so a tap on either one
			// toggles the stored entry in onClick.
			SettingsRowLayout selectedCell = new SettingsRowLayout(this, selectedCity);
			selectedCell.setText(Translator.translate("mass_selected_toggle"));
			selectedCell.getTextView().setTextColor(res.getColor(R.color.newScrollColor));
			selectedCell.setTag("select_city");
			selectedCell.setOnClickListener(this);
			selectedCell.getCheckbox().setTag("select_city");
			selectedCell.getCheckbox().setOnClickListener(this);
			selectedCell.setTopDivider(false);
			selectedCell.setBottomDivider(false);
			mCellLayout.addView(selectedCell);

			Button selectedMaxButton = new Button(this);
			// The tag "max_selected" makes onClick attach the ids of the stored cities as
			// village_list.
			selectedMaxButton.setTag("max_selected");
			selectedMaxButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "long_brown_btn"));
			selectedMaxButton.setText(Translator.translate("mass_selected_button"));
			selectedMaxButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());		
			selectedMaxButton.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
			selectedMaxButton.setTypeface(ValorTypeface.getTrajan());
			
			LinearLayout.LayoutParams selectedButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			selectedButtonParams.setMargins(0, pad, 0, pad);
			selectedMaxButton.setLayoutParams(selectedButtonParams);
			
			selectedMaxButton.setOnClickListener(this);
			mCellLayout.addView(selectedMaxButton);
			ImageView selectedDivider = new ImageView(this);
			selectedDivider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			mCellLayout.addView(selectedDivider);

			LinearCellView bufferLayout = new LinearCellView(this);
			TextView bufferText = new TextView(this);
			LinearLayout.LayoutParams bufferTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			bufferTextParams.setMargins(padding, padding*2, padding, padding*2);
			bufferText.setLayoutParams(bufferTextParams);
			bufferText.setText(Translator.translate("mass_buffer_description"));
			bufferText.setTextColor(res.getColor(R.color.newScrollColor));
			bufferText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			bufferText.setTypeface(ValorTypeface.getTrebuchet());
			bufferLayout.setBottomDivider(false);
			bufferLayout.addView(bufferText);
			mCellLayout.addView(bufferLayout);

			LinearCellView resourceRows = new LinearCellView(this);
			resourceRows.setTopDivider(false);
			resourceRows.setBottomDivider(false);
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			resourceRows.setLayoutParams(llp);
			
			resourceRows.setOrientation(LinearLayout.VERTICAL);

            // The previous rows are kept for one pass so that amounts the user typed survive the
            // rebuild.
            MarketSendCommandsCellView[] oldResourceCells = null;

			if (mResourceCells!=null)
                oldResourceCells = mResourceCells;
                
			// The array is sized from mIcons, so adding an icon adds a row. onClick reads only
			// indices 0 to 2.
			mResourceCells = new MarketSendCommandsCellView[mIcons.length];

			for (int i=0; i<mIcons.length; i++) {				
				MarketSendCommandsCellView sendCommand = new MarketSendCommandsCellView(this, true);

				// Each row gets the adapter's market resources and its own index, which select the
				// resource it shows and controls.
				sendCommand.setAvailable(mAdapter.getMarketResources(), i);
				sendCommand.setIcon(i);
				
				sendCommand.setListeners(i, mAdapter.getMarketResources());

                // An old amount is restored only when a matching old row exists and its text is
                // not empty. In all other cases the new row keeps its default.
                if (oldResourceCells!=null && oldResourceCells.length>i) {
                    String oldResourceText = oldResourceCells[i].getEditText();
					
                    if (oldResourceText!=null && oldResourceText.length()!=0)
						sendCommand.selectAll(Integer.parseInt(oldResourceText));
				}
				sendCommand.setTopDivider(false);
				sendCommand.setBottomDivider(false);
				resourceRows.addView(sendCommand);
				mResourceCells[i] = sendCommand;
			}
			mCellLayout.addView(resourceRows);
			 
			Button bufferMaxButton = new Button(this);
			// The tag "max_to_buffer" makes onClick read the three rows' "send_quantity" fields
			// into resource_buffer.
			bufferMaxButton.setTag("max_to_buffer");
			bufferMaxButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "long_brown_btn"));
			bufferMaxButton.setText(Translator.translate("mass_buffer_button"));
			bufferMaxButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());		
			bufferMaxButton.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
			bufferMaxButton.setTypeface(ValorTypeface.getTrajan());
			
			LinearLayout.LayoutParams bufferButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			bufferButtonParams.setMargins(0, pad, 0, pad);
			bufferMaxButton.setLayoutParams(bufferButtonParams);
			
			bufferMaxButton.setOnClickListener(this);
			mCellLayout.addView(bufferMaxButton);
		} else {
            // Basic tab. The queue block is added only when the adapter has a non-empty queue.
            Queue queue = mAdapter.getQueue();
            if ( queue != null && !queue.isEmpty() ) {
                if (queueView != null) {
                    // Cancels the old view's timers before it is replaced, so they do not keep
                    // running for a view that is no longer shown.
                    queueView.cancelTimers();
                }
                queueView = new QueueView(this, queue, "Educating Scholars", "Complete In");
                mCellLayout.addView(queueView.getLayout());
            }

            LinearLayout ll = new LinearCellView(this);
            TextView tv = new TextView(this);
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvParams.setMargins(padding, padding*2, padding, padding*2);
            tv.setLayoutParams(tvParams);
            tv.setText(Translator.translate("academy_description"));
            tv.setTextColor(res.getColor(R.color.newScrollColor));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
            tv.setTypeface(ValorTypeface.getTrebuchet());
            ll.addView(tv);
            mCellLayout.addView(ll);
            ll.setFocusableInTouchMode(true);

            scholarshipCell = new AcademyCellView(this);
            scholarshipCell.setName(mAdapter.mScholarshipObject.title);
            scholarshipCell.setValue(mAdapter.mScholarshipObject.subtitle);
            scholarshipCell.setImage("academy_scholarship_img");
            String[] resources = new String[3];
            resources[0] = TextFormatting.addCommaForThousands(Integer.toString(mAdapter.mScholarshipObject.r_w));
            resources[1] = TextFormatting.addCommaForThousands(Integer.toString(mAdapter.mScholarshipObject.r_c));
            resources[2] = TextFormatting.addCommaForThousands(Integer.toString(mAdapter.mScholarshipObject.r_i));
            scholarshipCell.setResources(resources);
            scholarshipCell.setPopTime(null);
			// Shared by both cells below. For each cell it holds how many units the city can
			// afford.
			int maxScholarships;

            // When the academy requirement is not met, both cells show the requirement text
            // instead of an action.
            if (mAdapter.doesUserMeetAcademyRequirement ) {
			     // The last argument is the population cost, which is 0 for scholarships. Only the
			     // three resource costs limit the count.
			     maxScholarships = delegate.getCityModel().canBuildObjectWithCost(
                                    mAdapter.mScholarshipObject.r_w,
                                    mAdapter.mScholarshipObject.r_c,
                                    mAdapter.mScholarshipObject.r_i,
                                    0);
                if (maxScholarships <= 0) {
					scholarshipCell.button.setText(Translator.translate("Not enough resources"));
                    scholarshipCell.button.setTextColor(Color.WHITE);
                    scholarshipCell.button.setTypeface(ValorTypeface.getTrebuchet());
                    // Any "ACADEMY_REQUIRED" button has no listener, and onClick has no branch for
                    // this tag.
                    scholarshipCell.button.setTag("ACADEMY_REQUIRED");
                    scholarshipCell.button.setBackgroundResource(R.drawable.not_upgradeable_btn);
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					cellParams.setMargins(pad, pad, pad, pad);
                    scholarshipCell.button.setLayoutParams(cellParams);
                    scholarshipCell.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
					scholarshipCell.setScholarshipMaxNumber(0);
					scholarshipCell.setScholarshipNumber(0);
				} else {
                    scholarshipCell.button.setOnClickListener(this);
                    scholarshipCell.button.setText("Purchase");
                    scholarshipCell.button.setTag("SCHOLARSHIP_BUTTON");
                    scholarshipCell.button.setTypeface(ValorTypeface.getTrajan());
                    scholarshipCell.button.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
				}
				// Runs in both sub-cases. For example, when the city can afford 5 scholarships the
				// selector range goes up to 5 and starts at 1.
				scholarshipCell.setScholarshipMaxNumber(maxScholarships);
				scholarshipCell.setScholarshipNumber(maxScholarships > 0 ? 1 : 0);
			} else {
				scholarshipCell.button.setText(Translator.translate("req_level1_academy"));
				scholarshipCell.button.setTextColor(Color.WHITE);
				scholarshipCell.button.setTypeface(ValorTypeface.getTrebuchet());
				scholarshipCell.button.setTag("ACADEMY_REQUIRED");
				scholarshipCell.button.setBackgroundResource(R.drawable.not_upgradeable_btn);
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				cellParams.setMargins(pad, pad, pad, pad);
				scholarshipCell.button.setLayoutParams(cellParams);
				scholarshipCell.setScholarshipMaxNumber(0);
				scholarshipCell.setScholarshipNumber(0);
			}
			mCellLayout.addView(scholarshipCell);

            AcademyCellView cell = new AcademyCellView(this);
            cell.setName(mAdapter.mScholarObject.title);
            cell.setValue(mAdapter.mScholarObject.subtitle);
            cell.setImage("academy_scholar_img");
            String[] res2 = new String[3];
            res2[0] = TextFormatting.addCommaForThousands(Integer.toString(mAdapter.mScholarObject.r_w));
            res2[1] = TextFormatting.addCommaForThousands(Integer.toString(mAdapter.mScholarObject.r_c));
            res2[2] = TextFormatting.addCommaForThousands(Integer.toString(mAdapter.mScholarObject.r_i));
            cell.setResources(res2);
            String[] popTime = new String[2];
            popTime[0] = TextFormatting.addCommaForThousands(Integer.toString(mAdapter.mScholarObject.pop)); 
            popTime[1] = mAdapter.mScholarObject.time;
            cell.setPopTime(popTime);

            if (mAdapter.doesUserMeetAcademyRequirement) {
                // Scholars also pass their population cost, so both population space and resources
                // limit the result.
                maxScholarships = delegate.getCityModel().canBuildObjectWithCost(
                        mAdapter.mScholarObject.r_w,
                        mAdapter.mScholarObject.r_c,
                        mAdapter.mScholarObject.r_i,
                        mAdapter.mScholarObject.pop);

                // canEducateScholar() is tested before resources. A city short of scholarships
                // therefore sees that message even when it also lacks resources.
                if (mAdapter.canEducateScholar() &&
                    maxScholarships > 0) {
                    cell.button.setTag("SCHOLAR_BUTTON");
                    cell.button.setTypeface(ValorTypeface.getTrajan());
                    cell.button.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
                    cell.button.setText("Educate");
                    cell.button.setOnClickListener(this);
                } else if (!mAdapter.canEducateScholar()) {
					cell.button.setText(Translator.translate("Additional scholarships required"));
					cell.button.setTextColor(Color.WHITE);
					cell.button.setTypeface(ValorTypeface.getTrebuchet());
					cell.button.setTag("ACADEMY_REQUIRED");
					cell.button.setBackgroundResource(R.drawable.not_upgradeable_btn);
					LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					cellParams.setMargins(pad, pad, pad, pad);
					cell.button.setLayoutParams(cellParams);
					cell.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				} else {
					cell.button.setText(Translator.translate("Not enough resources or population space"));
					cell.button.setTextColor(Color.WHITE);
					cell.button.setTypeface(ValorTypeface.getTrebuchet());
					cell.button.setTag("ACADEMY_REQUIRED");
					cell.button.setBackgroundResource(R.drawable.not_upgradeable_btn);
					LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					cellParams.setMargins(pad, pad, pad, pad);
					cell.button.setLayoutParams(cellParams);
					cell.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				}
			} else {
				cell.button.setText(Translator.translate("req_level1_academy"));
				cell.button.setTextColor(Color.WHITE);
				cell.button.setTypeface(ValorTypeface.getTrebuchet());
				cell.button.setTag("ACADEMY_REQUIRED");
				cell.button.setBackgroundResource(R.drawable.not_upgradeable_btn);
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				cellParams.setMargins(pad, pad, pad, pad);
				cell.button.setLayoutParams(cellParams);
				cell.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			}
			// The quantity selector is hidden because the "SCHOLAR_BUTTON" request always asks for
			// exactly one scholar.
			cell.setNumberScrollerVisible(false);
            mCellLayout.addView(cell);
			
			// Each entry holds a "header" string and a "content" list. Each content item has "key"
			// and "value" and is coloured red whenever a "highlight" key is present, whatever its
			// value.
			for (HashMap<String, Object> details : mAdapter.mDetails) {
				TextCell tc = new TextCell(this, true);
				tc.setTextColor(Color.WHITE);
				tc.setTypeface(ValorTypeface.getTrajan());
				tc.setLeftText(details.get("header").toString());
				mCellLayout.addView(tc);
				ArrayList<HashMap<String, Object>> content = (ArrayList<HashMap<String, Object>>)details.get("content");
				for (HashMap<String, Object> detail : content) {
					TextCell txtc = new TextCell(this);
					txtc.setTextColor(detail.containsKey("highlight") ? Color.RED
											: res.getColor(R.color.newScrollColor));
					txtc.setLeftText(detail.get("key").toString());
					txtc.setRightText(detail.get("value").toString());
					txtc.setArrowVisibility(View.GONE);
					mCellLayout.addView(txtc);
				}
			}
		}
        
        // Called only after every view has been added to mCellLayout, on both tabs.
        setLayout();
    }

    @Override
    protected int buildErrorDialog(HashMap<String, Object> data, Bundle b) {
        // Starts from the base class's dialog choice and replaces it only for the mass-scholarship
        // case.
        int ret = super.buildErrorDialog(data, b);
        if (data.containsKey("mass_scholar_unsubscribed")) {
            ret = ValorDialog.MASS_SCHOLARSHIPS;
            // The flag in the bundle is what dialogReceiver checks to know this dialog was the
            // mass-scholarship one.
            b.putBoolean("mass_scholar_unsubscribed", true);
        }
        return ret;
    }

    @Override
    public void dialogReceiver(Bundle b) {
        super.dialogReceiver(b);
        // Unless the dialog was cancelled, this opens store item "10". skipNextMusicResume is set
        // before startActivity.
        if (!mDialogCancelled && b!=null && b.containsKey("mass_scholar_unsubscribed")) {
            Intent detailIntent = new Intent(this, StoreDetailActivity.class);
            detailIntent.putExtra("store_item_id", "10");
            skipNextMusicResume = true;
            startActivity(detailIntent);
        }
    }

    @Override
    public void requestAction(HashMap<String, Object> data) {
        // Uses the platform call that finishes an activity this one started for result with
        // request code 0. The screen is then rebuilt from the adapter's updated state, whatever
        // the response data holds.
        finishActivity(0);
        doLayout();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, and only then are this screen's tags checked.
        super.onClick(v);

        if (v == null)
            return;

        // Each branch below matches a tag set in doLayout. Tags with no matching branch, such as
        // "ACADEMY_REQUIRED", do nothing here.
        String tag = v.getTag().toString();

        if ("SCHOLARSHIP_BUTTON".equals(tag)) {
            HashMap<String, Object> hash = new HashMap<String, Object>();
            // The quantity comes from the scholarship cell's selector, whose range was capped at
            // the affordable count in doLayout.
            hash.put("quantity", new Integer(scholarshipCell.getScholarshipCount()));
            Connection connection = new Connection(mAdapter, "base_server", "api/create_scholarship", hash);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
        } else if ("SCHOLAR_BUTTON".equals(tag)) {
            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("num_scholars", new Integer(1));
            Connection connection = new Connection(mAdapter, "base_server", "api/educate_scholar", hash);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
        } else if ("cancel_button".equals(tag)) { // cancel queued training
            HashMap<String, Object> hash = new HashMap<String, Object>();
			// The assignment id is read from the view's keyed tag, not from its plain tag, and is
			// sent together with the academy's building key "b_a".
			hash.put("assignment_id", v.getTag(R.id.assignmentID));
            hash.put("troop_building_key", "b_a");
            Connection connection = new Connection(mAdapter, "base_server", "api/cancel_recruit", hash);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
        } else if ("select_city".equals(tag)) {
			String wid = ValorApplication.getSavedWID();
			String vid = (String)delegate.getCityModel().getProperty("mVID");
			String listName = "scholarship_cities_w" + wid;
			try {
				JSONObject list;
				String previousList = getSharedPreferences("Settings", 0).getString(listName, "");
				if (previousList.length()>0)
					list = new JSONObject(previousList);
				else
					list = new JSONObject();
					
				if (list.has(vid))
					list.remove(vid);
				else
					list.put(vid, 1);

				SharedPreferences.Editor editor = getSharedPreferences("Settings", 0).edit();
				// commit writes the preference synchronously, so the "max_selected" branch and the
				// next layout read the updated list. If the JSON fails, the stored list stays as
				// it was.
				editor.putString(listName, list.toString()).commit();
			} catch (JSONException e) {
			}
		} else if (tag.startsWith("max_")) {
            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("purchase_type", tag);
			if ("max_to_buffer".equals(tag)) {
				try {
					// Rows 0, 1 and 2 follow the mIcons order, so they are wood, clay and iron.
					// Each amount field is found by the tag "send_quantity".
					ValorEditText wood = (ValorEditText)mResourceCells[0].findViewWithTag("send_quantity");
					ValorEditText clay = (ValorEditText)mResourceCells[1].findViewWithTag("send_quantity");
					ValorEditText iron = (ValorEditText)mResourceCells[2].findViewWithTag("send_quantity");
					JSONObject buffer = new JSONObject();
					// Empty fields are left out. For example, wood "500", clay "" and iron "200"
					// give {"r_w":500,"r_i":200}.
					if (wood.getText().length()>0) {
						buffer.put("r_w", Integer.valueOf(wood.getText().toString()));
					}
					if (clay.getText().length()>0) {
						buffer.put("r_c", Integer.valueOf(clay.getText().toString()));
					}
					if (iron.getText().length()>0) {
						buffer.put("r_i", Integer.valueOf(iron.getText().toString()));
					}
					// If anything in this block throws, resource_buffer is left out, but the
					// request below is still sent.
					hash.put("resource_buffer", buffer);
				} catch (Exception e) {
				}
			} else if ("max_selected".equals(tag)) {
				String wid = ValorApplication.getSavedWID();
				String listName = "scholarship_cities_w" + wid;
				JSONArray vids = new JSONArray();
				try {
					JSONObject list;
					String previousList = getSharedPreferences("Settings", 0).getString(listName, "");
					if (previousList.length()>0)
						list = new JSONObject(previousList);
					else
						list = new JSONObject();

					// Turns each stored city key into an integer id. For example, {"12":1,"40":1}
					// becomes [12,40], in the order the keys iterator yields them.
					Iterator<?> keys = list.keys();
					while (keys.hasNext()) {
						String key = (String)keys.next();
						vids.put(Integer.valueOf(key));
					}
				} catch (Exception e) {
				}
				// Whatever was collected before any exception is sent, and that can be an empty
				// array.
				hash.put("village_list", vids);
			}
            // All three mass purchases share this endpoint and differ only in purchase_type and
            // the optional extra fields.
            Connection connection = new Connection(mAdapter, "base_server", "api/create_mass_scholarships", hash);
            ConnectionManager.getConnectionManager().
                addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
        }
    }
}
