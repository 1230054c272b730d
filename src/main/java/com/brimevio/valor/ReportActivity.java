/*
 * Shows one mail report as a vertical list of cells and lets the user forward or delete it.
 * onCreate reads the title, id and report map from the intent extras and loads them into a
 * ReportAdapter. doLayout turns each of the adapter's ReportCells into views by type, then appends
 * a forward/delete button row and a hidden forward form. Drillable cells open player, guild,
 * village or guild screens through server connections. Button taps show or hide the forward form,
 * send the forward request, or raise a delete prompt whose confirmation in dialogReceiver sends
 * the delete request; requestAction then reacts to a successful delete.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Common;
import com.brimevio.valor_utils.Translator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ReportActivity extends PMActivity {
	public static final int ActivityID = 100;
	/**
	 * Result code passed to setResult after a successful delete, so the calling screen can tell
	 * the report is gone.
	 */
	public static final int ReportDeleted = 4;
	
	String mTitle;
	/**
	 * Key sent in the delete request and also used to remove the report from the adapter's
	 * reportCache.
	 */
	String mReportID;
	
	ReportAdapter mAdapter;
	
	/**
	 * The forward-form views are kept as fields because onClick toggles their visibility long
	 * after doLayout built them.
	 */
	private LinearCellView mForwardToEditBox;
	private ButtonsCellView mForwardButtonRow;
	private ButtonsCellView mSendButtonRow;
	private TextCell mForwardLabel;
	private EditText mForwardToEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extras are read only when the intro is not starting; otherwise mAdapter stays null.
		if (!this.mStartingIntro) {
			Bundle extras = this.getIntent().getExtras();
			mTitle = extras.getString("title");
			mReportID = extras.getString("id");
			// "extra" holds the raw report map that the adapter parses into cells; the cast is
			// unchecked.
			HashMap<String, Object> body = (HashMap<String, Object>) extras.get("extra");
			
			mAdapter = new ReportAdapter(this);
			// The adapter is also registered with the base activity through pmAdapter.
			this.pmAdapter = mAdapter;
			mAdapter.updateData(body, false);
		}
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		// 4 scaled by the device ratio and truncated, e.g. a ratio of 1.5 gives 6 and 1.3 gives 5.
		int pad = (int)(4 * CompatibilityTester.compatibilityRatio);
		int mainTextColor = getResources().getColor(R.color.newScrollColor);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		//Title Bar
		this.mTitleBar = new TitleBar(this, "Report", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		// Report title with its image
		TextImageCell title = new TextImageCell(this, 
				MailReportsActivity.getReportImageName(mAdapter.getReportData(), 
						Integer.parseInt(this.delegate.getUser_2().getUID())), false, true);
		// The image above is chosen by MailReportsActivity from the report data and the current
		// user's UID, which must parse as an int or layout throws NumberFormatException.
		title.setText(mTitle);
		title.setTextColor(Color.WHITE); 
        title.setTextSize(ValorFontSize.kBodyText.mSize);
		this.mCellLayout.addView(title);
		
		div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		this.mCellLayout.addView(div);
		
		TextCell header = new TextCell(this, false);
		header.setLeftText(mAdapter.getReportHeader());
		header.setTextColor(mainTextColor);
	    header.setFontSize(ValorFontSize.kBodyText.mSize);
		this.mCellLayout.addView(header);		
		
		// Records whether the last view added was a divider, so the closing divider after the loop
		// is not doubled.
		boolean lastCellDivider = false;
		// Each cell type builds its own view; TYPE_PROGRESS_BAR and TYPE_SHIELD leave
		// lastCellDivider as it was.
		for (ReportCell cell : mAdapter.getReportCells()) {
			switch(cell.type) {
			case TYPE_DIVIDER: {
				div = new ImageView(this);
				div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
				this.mCellLayout.addView(div);
				lastCellDivider = true;
			} break;
			case TYPE_NORMAL: {
				TextCell textCell = new TextCell(this, cell.header , null, cell.drill, 1);
				textCell.setDividerState(cell.shouldDrawDividers);
				// Drillable cells route taps to onClick: the plain tag carries the drill type
				// ("player", "guild", "village" or "invitation") and the assignmentID tag carries
				// the key that onClick sends to the server.
				if (cell.drill) {
					textCell.setOnClickListener(this);
					textCell.setTag(cell.drillType);
					textCell.setTag(R.id.assignmentID, cell.drillKey);
				} else {
					textCell.setArrowVisibility(View.GONE);
				}
				
				textCell.setLeftText(cell.leftText);
				textCell.setRightText(cell.rightText);
				// A color of 0 means no color was given and falls back to mainTextColor, so fully
				// transparent black cannot be requested.
				if (cell.color != 0) {
					textCell.setTextColor(cell.color);
				} else {
					textCell.setTextColor(mainTextColor);
				}
			    textCell.setFontSize(ValorFontSize.kBodyText.mSize);
			    
			    // Known keys get fixed ids from SpotlightConstants; the map must contain the key,
			    // or intValue throws NullPointerException.
			    if ("influencers".equals(cell.key)) {
			    	textCell.setId(SpotlightConstants.mMap.get("Report.influencers").intValue());
			    }
			    
				this.mCellLayout.addView(textCell);
				lastCellDivider = false;
			} break;
			case TYPE_LUCK_MORALE: {
				LinearLayout layout = new LinearLayout(this);
				layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				// Weight 1 on both halves splits the row evenly; one params object is shared by
				// both.
				LinearLayout.LayoutParams smallLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				
				TextImageCell part = new TextImageCell(this, cell.leftImage, false, true);
				part.setDividerState(cell.shouldDrawDividers);
				part.setText(cell.leftText);
				part.setTextColor(mainTextColor);
				part.setLayoutParams(smallLayout);
		        part.setTextSize(ValorFontSize.kBodyText.mSize);				
				layout.addView(part);
				
				part = new TextImageCell(this, cell.rightImage, false, true);
				part.setDividerState(cell.shouldDrawDividers);
				part.setText(cell.rightText);
				part.setTextColor(mainTextColor);
				part.setLayoutParams(smallLayout);
		        part.setTextSize(ValorFontSize.kBodyText.mSize);
				layout.addView(part);
				
				this.mCellLayout.addView(layout);
				lastCellDivider = false;
			} break;
			case TYPE_TROOPS: {   
				float textSize = ValorFontSize.kSmallText.mSize;
				LinearLayout troopLayout = new LinearLayout(this);
				troopLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				// strArrayTwo marks a sent/losses row (with an optional saved line), which needs a
				// label column on the left; without it only the icon row and a single line of
				// values appear.
				if (cell.strArrayTwo != null) {
					LinearLayout leftSide = new LinearLayout(this);
					leftSide.setOrientation(LinearLayout.VERTICAL);
					ViewGroup.LayoutParams leftSideLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					leftSide.setLayoutParams(leftSideLayout);
					// invisible icon row keeps the row labels aligned with the troop columns
					
					ImagesCellView imCellView = new ImagesCellView(this, new String[] {"small_t_sf"}, 1.0f);
					imCellView.setDividerState(cell.shouldDrawDividers);
					imCellView.setImagesVisible(View.INVISIBLE);
					leftSide.addView(imCellView);
					
					TextCell troopTextCell = new TextCell(this);
					troopTextCell.setDividerState(cell.shouldDrawDividers);
					// Default labels are "Sent" and, in red, "Losses"; a non-null leftText or
					// rightText replaces the label and uses mainTextColor.
					if (cell.leftText != null) {
						troopTextCell.setLeftText(cell.leftText);
						troopTextCell.setTextColor(mainTextColor);
					} else {
						troopTextCell.setLeftText("Sent");
						troopTextCell.setTextColor(mainTextColor);
					}
					troopTextCell.setFontSize(textSize);
					leftSide.addView(troopTextCell);
					
					troopTextCell = new TextCell(this);
					troopTextCell.setDividerState(cell.shouldDrawDividers);
					if (cell.rightText != null) {
						troopTextCell.setLeftText(cell.rightText);
						troopTextCell.setTextColor(mainTextColor);
					} else {
						troopTextCell.setLeftText("Losses");
						troopTextCell.setTextColor(Color.RED);
					}
					troopTextCell.setFontSize(textSize);
					leftSide.addView(troopTextCell);
					
					if (cell.troopsSaved != null) {
						troopTextCell = new TextCell(this);
						troopTextCell.setDividerState(cell.shouldDrawDividers);
						// The saved label also takes rightText when present; otherwise it shows
						// the translated saved text in green.
						if (cell.rightText != null) {
							troopTextCell.setLeftText(cell.rightText);
							troopTextCell.setTextColor(mainTextColor);
						} else {
							troopTextCell.setLeftText(Translator.translate("mail_reports_saved"));
							troopTextCell.setTextColor(Color.GREEN);;
						}
						troopTextCell.setFontSize(textSize);
						leftSide.addView(troopTextCell);						
					}
					
					troopLayout.addView(leftSide);
				}
				
				LinearLayout rightSide = new LinearLayout(this);
				rightSide.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams rightSideLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				rightSide.setLayoutParams(rightSideLayout);
				
				// Nine troop icons head the columns; each value array below is laid out under them
				// in the same order.
				ImagesCellView imCellView = new ImagesCellView(this, new String []{"small_t_sf", "small_t_sw", "small_t_a", 
						"small_t_sc", "small_t_lc", "small_t_hc", "small_t_r", "small_t_c", "small_t_n"}, 1.0f);
				imCellView.setDividerState(cell.shouldDrawDividers);
				rightSide.addView(imCellView);
				
				TextsCellView textsCell = new TextsCellView(this, cell.strArray);
				textsCell.setDividerState(cell.shouldDrawDividers);
				textsCell.setTextsColor(mainTextColor);
				textsCell.setFontSize(textSize);	
				rightSide.addView(textsCell);
				
				if (cell.strArrayTwo != null) {
					textsCell = new TextsCellView(this, cell.strArrayTwo);
					textsCell.setDividerState(cell.shouldDrawDividers);
					// The red set first is overridden by the branch: the net color is
					// mainTextColor when rightText is set and red otherwise.
					textsCell.setTextsColor(Color.RED);
					if (cell.rightText != null) {textsCell.setTextsColor(mainTextColor);} 
					else {textsCell.setTextsColor(Color.RED);}
					textsCell.setFontSize(textSize);	
					rightSide.addView(textsCell);
					
					if (cell.troopsSaved != null) {
						textsCell = new TextsCellView(this, cell.troopsSaved);
						textsCell.setDividerState(cell.shouldDrawDividers);
						// Saved counts are green unless rightText is set, matching the saved label
						// on the left.
						if (cell.rightText != null) {textsCell.setTextsColor(mainTextColor);} 
						else {textsCell.setTextsColor(Color.GREEN);}
						textsCell.setFontSize(textSize);	
						rightSide.addView(textsCell);
					}
				}
						
				troopLayout.addView(rightSide);
				
				// Only a cell keyed "units" gets the spotlight id; other troop rows keep no id.
				if ("units".equals(cell.key)) {
					troopLayout.setId(SpotlightConstants.mMap.get("Report.units").intValue());
				}
				
				this.mCellLayout.addView(troopLayout);
				lastCellDivider = false;
			} break;
			
			case TYPE_RESOURCES: {   
				// Same scaled 4-unit padding as pad, used for the row padding and the vertical
				// margins of both halves.
				int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
	    	    LinearCellView resourceLayout = new LinearCellView(this);
	    	    resourceLayout.setDividerState(cell.shouldDrawDividers);
	    	    resourceLayout.setPadding(padding, padding, padding, padding);
	    	    resourceLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	    
	    	    TextView textHalf = new TextView(this);
	        	textHalf.setTypeface(ValorTypeface.getTrebuchet());        	
	        	textHalf.setText(cell.leftText);  
	        	textHalf.setTextColor(mainTextColor);
	            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so size() is taken as raw pixels here,
	            // unlike the setFontSize calls elsewhere.
	            textHalf.setTextSize(0, ValorFontSize.kBodyText.size());
	        	LinearLayout.LayoutParams textHalfParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	        	textHalfParams.topMargin = padding;
	        	textHalfParams.bottomMargin = padding;
	        	textHalf.setLayoutParams(textHalfParams);
	        	
	        	resourceLayout.addView(textHalf);
	        	
	        	// Three slots, filled from strArray in order as wood, clay and ore amounts to
	        	// match the three images.
	        	ResourceLayout resourceHalf = new ResourceLayout(this, 3);
	        	resourceHalf.setStrings(cell.strArray);	            
	            resourceHalf.setImages(new String[]{"wood_new_img", "clay_new_img", "ore_new_img"});	        
	            // A fixed 12 here rather than a ValorFontSize value.
	            resourceHalf.setTextsSize(12.0f);
	            resourceHalf.setTextsColor(mainTextColor); 
	        	LinearLayout.LayoutParams resourceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        	resourceParams.topMargin = padding;
	        	resourceParams.bottomMargin = padding;
	        	resourceParams.gravity = Gravity.CENTER;
	        	resourceHalf.setLayoutParams(resourceParams);
	        	
	        	resourceLayout.addView(resourceHalf);	    			
				this.mCellLayout.addView(resourceLayout);
				lastCellDivider = false;
			} break;
			
			case TYPE_PROGRESS_BAR: {
				ProgressBarCellView progress = new ProgressBarCellView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Side and bottom padding only, so the bar sits close to the cell above.
				progress.setPadding(pad, 0, pad, pad);
				progress.setLayoutParams(params);
				progress.setDividerState(cell.shouldDrawDividers);
				
				if ("progress".equals(cell.key)) {
					progress.setId(SpotlightConstants.mMap.get("Report.progress").intValue());
				}
				
				mCellLayout.addView(progress);
		        // leftText must hold an integer string, or layout throws NumberFormatException.
		        progress.setProgress(Integer.parseInt(cell.leftText));
			} break;
			
			case TYPE_SHIELD: {
				ShieldCellView shield = new ShieldCellView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				shield.setLayoutParams(params);
				shield.setDividerState(cell.shouldDrawDividers);

				// Unlike the other cell types, the shield always gets its spotlight id, whatever
				// its key.
				shield.setId(SpotlightConstants.mMap.get("Report.shield").intValue());
				mCellLayout.addView(shield);
				// leftText gives the shield value as an integer string and leftImage names its
				// drawable.
				shield.setValue(Integer.parseInt(cell.leftText));
				shield.setImage(ImageManager.getImageDrawable(this, cell.leftImage));
			} break;
			
			}
		}
		
		// closing divider unless the last cell already was one
		if (!lastCellDivider) {
			div = new ImageView(this);
			div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			mCellLayout.addView(div);
		}

		// The label and the edit box start hidden; the "forward" action reveals them and "cancel"
		// hides them again.
		mForwardLabel = new TextCell(this);
		mForwardLabel.setLeftText("Forward To:");
		mForwardLabel.setTextColor(mainTextColor);
		mForwardLabel.setVisibility(View.GONE);
		mCellLayout.addView(mForwardLabel);
		
		mForwardToEditBox = new LinearCellView(this);
		mForwardToEditBox.setPadding(pad,pad,pad,pad);

		this.mForwardToEditText = new EditText(this);
		mForwardToEditText.setSingleLine();
		// Limits the recipient login typed here to 15 characters.
		mForwardToEditText.setFilters(new InputFilter[] {
		        new InputFilter.LengthFilter(15)
		});
		mForwardToEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mForwardToEditBox.addView(mForwardToEditText);
		
		mForwardToEditBox.setVisibility(View.GONE);	
		mCellLayout.addView(mForwardToEditBox);
		
		// onClick treats a view tag of class ReportButtonData as one of these buttons and
		// dispatches on its action string.
		ArrayList<ButtonsCellView.ButtonData> forwardOrDeleteData = new ArrayList<ButtonsCellView.ButtonData>();
		ReportButtonData forwardData = new ReportButtonData();
		forwardData.image = "green_btn";
		forwardData.text = "Forward";
		// report carries the adapter's report id, which the delete prompt stores under "id".
		forwardData.report = mAdapter.getReportId();
		forwardData.action = "forward";
		forwardOrDeleteData.add(forwardData);
		ReportButtonData deleteData = new ReportButtonData();
		deleteData.image = "small_red_btn";
		deleteData.text = "Delete";
		deleteData.report = mAdapter.getReportId();
		deleteData.action = "delete";
		forwardOrDeleteData.add(deleteData);
		mForwardButtonRow = new ButtonsCellView(this, forwardOrDeleteData);
		mCellLayout.addView(mForwardButtonRow);
		
		// Send and cancel set no report; the send action reads the recipient and the report data
		// from the activity instead.
		ArrayList<ButtonsCellView.ButtonData> sendOrCancelData = new ArrayList<ButtonsCellView.ButtonData>();
		ReportButtonData sendData = new ReportButtonData();
		sendData.image = "green_btn";
		sendData.text = "Send";
		sendData.action = "send";
		sendOrCancelData.add(sendData);
		ReportButtonData cancelData = new ReportButtonData();
		cancelData.image = "beige_btn";
		cancelData.text = "Cancel";
		cancelData.action = "cancel";
		sendOrCancelData.add(cancelData);
		mSendButtonRow = new ButtonsCellView(this, sendOrCancelData);
		mSendButtonRow.setVisibility(View.GONE);
		// The send row comes last and is drawn without a bottom divider.
		mSendButtonRow.setBottomDivider(false);
		mCellLayout.addView(mSendButtonRow);
		
		
		
		// The base activity's setLayout is called after all cells are added.
		setLayout();		
	}

	public void dialogReceiver(Bundle extras) {
		super.dialogReceiver(extras);
		
		// Return if the dialog was cancelled
		if (mDialogCancelled) {
			return;
		}
		
		// delete this report?
		if (extras.getString("title").equals(Translator.translate("report_delete_prompt_title"))) {
			// construct a delete request to the server
			HashMap<String, Object> toServer = new HashMap<String, Object>();
			
			// The delete prompt is recognized only by matching its title against the translated
			// title that onClick set; mReportID is sent rather than the bundle's "id".
			toServer.put("report_id", mReportID);
			// requestAction later matches this "delete" action in the response body to confirm the
			// deletion.
			toServer.put("action", "delete");
			toServer.put("close_on_success", 1);
			
			Connection connection = new Connection(this, "base_server", "r/delete_report", toServer);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		}
	}
	
	public void onClick(View view) {
		super.onClick(view);
		
		if (view != null) {
			Object tag = view.getTag();
			// String tags come from drillable cells in doLayout, and the assignmentID tag holds a
			// user id for "player" and a guild id for "guild".
			if ("player".equals(tag)) {
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("new_intent", PlayerDetailsActivity.class);
				body.put("target_uid", view.getTag(R.id.assignmentID));
				// Navigation requests name the next activity in "new_intent" and pass mAdapter to
				// the Connection, while the delete and forward requests pass the activity itself.
				Connection connection = new Connection(this.mAdapter, "base_server", "maps/user", body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			} else if ("guild".equals(tag)) {
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("new_intent", GuildProfileActivity.class);
				body.put("id", view.getTag(R.id.assignmentID));
				Connection connection = new Connection(this.mAdapter, "base_server", "g/profile", body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);				
			} else if ("village".equals(tag)) {
				// For villages the drill key is a map, and both its "id" and "coords" entries are
				// sent.
				HashMap<String, Object> map = (HashMap<String, Object>)view.getTag(R.id.assignmentID);
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("new_intent", CityDetailsActivity.class);
				body.put("target_vid", map.get("id"));
				body.put("coords", map.get("coords"));
				Connection connection = new Connection(this.mAdapter, "base_server", "maps/village", body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);						
			} else if ("invitation".equals(tag)) {
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("new_intent", GuildActivity.class);
				// An invitation sends no id; it just opens the guild screen.
				Connection connection = new Connection(this.mAdapter, "base_server", "g/show_logic", body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);						
			} else if (ReportButtonData.class.isInstance(tag)) {
				// Button tags carry their action string, which selects delete, forward, cancel or
				// send below.
				final ReportButtonData reportData = (ReportButtonData)tag;
				
				if ("delete".equals(reportData.action)) {
					Bundle b = new Bundle();
					
					b.putString("body", Translator.translate("report_delete_prompt_body"));
					b.putString("title", Translator.translate("report_delete_prompt_title"));
					b.putString("button", Translator.translate("Yes"));
					b.putSerializable("id", reportData.report);				
					b.putString("image", "happy");
					// The deletion happens only after the user confirms this dialog, through
					// dialogReceiver.
					showDialog(ValorDialog.CUSTOM, b);					
				} else if ("forward".equals(reportData.action)) {
					// Forward swaps the forward/delete row for the send/cancel row and reveals the
					// recipient form; the scroll is posted so it runs after the newly visible
					// views are laid out and getBottom takes them into account.
					mForwardLabel.setVisibility(View.VISIBLE);
					mForwardToEditBox.setVisibility(View.VISIBLE);
					mForwardButtonRow.setVisibility(View.GONE);
					mSendButtonRow.setVisibility(View.VISIBLE);
					mSendButtonRow.post(new Runnable() {
						@Override
						public void run() {
							mScrollView.scrollTo(0, mScrollView.getBottom());							
						}						
					});
				} else if ("cancel".equals(reportData.action)) {
					// Cancel restores the starting state by hiding the form and the send row and
					// showing the forward/delete row again.
					mForwardLabel.setVisibility(View.GONE);
					mForwardToEditBox.setVisibility(View.GONE);
					mSendButtonRow.setVisibility(View.GONE);
					mForwardButtonRow.setVisibility(View.VISIBLE);
				} else if ("send".equals(reportData.action)) {
					HashMap<String, Object> toServer = new HashMap<String, Object>();
					// The recipient is sent as typed; the only local limit is the 15-character
					// filter.
					toServer.put("recipient_login", mForwardToEditText.getText().toString());
					// The subject prefixes the title, e.g. "Battle" becomes "FW: Battle".
					toServer.put("report_subject", String.format("FW: %s", mTitle));
					
					// The whole report map is converted to JSON and sent as the forwarded body.
					JSONObject jsonObject = Common.mapHashMapToJson(mAdapter.getReportData());
					toServer.put("report_body", jsonObject);
					toServer.put("action", "send");
					toServer.put("close_on_success", 1);			
	
					Connection connection = new Connection(this, "base_server", "r/forward_report", toServer);
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
				}				
			}
		}
	}
	
	@Override
	public void requestAction(HashMap<String, Object> data) {
		HashMap<String, Object> body = (HashMap<String, Object>)data.get("body");
		// Only a response whose echoed body has action "delete" and which contains a "Success" key
		// counts as a completed delete.
		if (body != null && body.containsKey("action") && "delete".equals(body.get("action")) && data.containsKey("Success")) {
			SharedPreferences.Editor cache = mAdapter.reportCache.edit();
			cache.remove(mReportID);
			// commit writes the removal synchronously, so the cached report is gone before the
			// result is set.
			cache.commit();

			Intent newReportOrder = new Intent();
			newReportOrder.putExtra("new_report_info", data);
			// The full response data rides along in "new_report_info" with the ReportDeleted
			// result code.
			setResult(ReportDeleted, newReportOrder);
		}
		
		// super runs for every response, after any delete result has already been set.
		super.requestAction(data);
	}
	
	/**
	 * Button data that also carries the report id; its custom serialization writes the base fields
	 * and then report, and reads them back in the same order, which must stay matched.
	 */
	private static class ReportButtonData extends ButtonsCellView.ButtonData {
		private static final long serialVersionUID = -2561532438585903229L;
		public Serializable report;

		public ReportButtonData() {
			super();
		}
		
		
		@Override
		protected void writeObject(ObjectOutputStream out) throws IOException {
			super.writeObject(out);
			out.writeObject(report);
		}


		@SuppressWarnings("unchecked")
		@Override
		protected void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			super.readObject(in);
			// Read after the base fields, in the order writeObject wrote them.
			report = (Serializable)in.readObject();
		}
	}
}
