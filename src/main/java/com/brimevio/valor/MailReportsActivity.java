/*
 * Inbox screen with two tabs, reports (selection 0) and mail (selection 1). onCreate builds a
 * MailReportAdapter, reads the starting tab from the intent's "extra" map and feeds that same map
 * into the adapter. doLayout then lists the chosen tab's rows from the adapter's parallel lists.
 * Tab switches and refreshes fetch "r/get_all_reports" or "r/get_mail" through ConnectionManager,
 * with the adapter receiving the response. Opening a report marks it read and starts
 * ReportActivity with request 100, opening mail goes through "r/show_mail" with request 101, and
 * onActivityResult applies what those screens return.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class MailReportsActivity extends PMActivity {
	MailReportAdapter mAdapter;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With mStartingIntro set nothing else here runs and mAdapter stays null.
		if (!mStartingIntro) {
			mAdapter = new MailReportAdapter(this);
			super.pmAdapter = mAdapter;
			HashMap<String, Object> data =
				(HashMap<String, Object>) getIntent().getExtras().getSerializable(
						"extra");
			HashMap<String, Object> body = null;
			Object o = null;
			if (data != null) {
				body = (HashMap<String, Object>) data.get("body");
				if (body != null) {
					o = body.get("menu_selection");
				}
			}
			// The tab comes from "menu_selection" in the extra's body; a missing extra, body or
			// key selects reports (0).
			if (body != null && o != null) {
				mMenuSelection = (Integer) o;
			} else {
				mMenuSelection = 0;
			}
			// Opening on reports sets the delegate's "new_report" entry to "0".
			if(mMenuSelection == 0) {
				delegate.getDatalist().put("new_report", "0");
			}
			// The whole extra map goes in, so updateData reads its "report_info" and "output"
			// sections.
			mAdapter
				.updateData(
						(HashMap<String, Object>) this.getIntent()
								.getExtras()
								.getSerializable(
										"extra"),
						false);
		}
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> body) {
		if (body == null) {
			body = new HashMap<String, Object>();
		}
		// Every refresh carries "spin" = "1"; a supplied body is changed in place.
		body.put("spin", "1");
		super.refreshAction(body);
		
		// Tab 1 fetches mail and any other tab fetches reports, at background priority.
		String s = mMenuSelection == 1 ? "r/get_mail" : "r/get_all_reports";
		Connection c = new Connection(mAdapter, "base_server", s, body);
		ConnectionManager
			.getConnectionManager()
			.addConnectionAndLaunch(
					ConnectionManager.BACKGROUND_PRIORITY,
					c);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		mTitleBar =
			new TitleBar(this, Translator.translate("Inbox"),
					PMTime.timeDelta, super.canGoBack, true);
		
		mContentView.addView(mTitleBar);
		MenuButtons m = new MenuButtons(this, 2, mMenuSelection);
		m.setTextSize(12);
		String button_names[];
		String mail, reports;
		reports = "Reports";
		// Example: 3 unread mails label the button "Mail (3)"; none gives plain "Mail".
		if (mAdapter.getNewMails() == 0) {
			mail = "Mail";
		} else {
			mail =
				String.format("Mail (%d)", mAdapter
					.getNewMails());
		}
		button_names = new String[] { reports, mail };
		m.setTexts(button_names);
		mContentView.addView(m);
		MailReportCell mrCell = null;
		boolean isReport = mMenuSelection == 0;
		ArrayList<String> titles;
		ArrayList<Date> dates;
		ArrayList<Boolean> read;
		// All three lists come from the same tab, so index i in each describes the same entry.
		if (isReport) {
			titles = mAdapter.getReportTitles();
		} else {
			titles = mAdapter.getMailTitles();
		}
		if (isReport) {
			dates = mAdapter.getReportDates();
		} else {
			dates = mAdapter.getMailDates();
		}
		if (isReport) {
			read = mAdapter.getReportRead();
		} else {
			read = mAdapter.getMailRead();
		}
		// The mail tab puts a Compose button above the rows; its "compose" tag is handled in
		// onClick.
		if(!isReport) {
			LinearCellView layout;
			layout = new LinearCellView(this);
			layout.setPadding(0, PMActivity.pad, 0, PMActivity.pad);
			Button btn = new Button(this);
			btn.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			btn.setText(Translator.translate("Compose Mail"));
			btn.setOnClickListener(this);
			btn.setTag("compose");
			btn.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 255, 255, 255));
			btn.setBackgroundDrawable(ImageManager.getButtonDrawable(
					this, "long_brown_btn"));
			btn.setTypeface(ValorTypeface.getTrajan());
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * CompatibilityTester.compatibilityRatio);
			layout.addView(btn);
			mCellLayout.addView(layout);
		}
		if (titles != null && !titles.isEmpty()) {
			for (int i = 0; i < titles.size(); i++) {
				mrCell = new MailReportCell(this);
				String title = titles.get(i);
				mrCell.setTitle(title);
				
				if (isReport) {
					mrCell.setTag("to_report");
					// Title, body and report id ride on the row as keyed tags, so onClick can open
					// the report from the view alone.
					mrCell.setTag(R.id.titleItem, title);
					HashMap<String, Object> body =
						mAdapter.getReportBody()
							.get(i);
					mrCell.setRightImage(getReportImageName(body, Integer.parseInt(delegate.getUser_2().getUID())));
					mrCell.setTag(R.id.hashBody, body);
					mrCell.setTag(R.id.assignmentID, mAdapter.getReportOrder().get(i));
					if (body.containsKey("report_type")) {
						// A report type listed in SpotlightConstants.mMap under "ReportCell." plus
						// the type gives the row that view id.
						Integer reportId = SpotlightConstants.mMap.get("ReportCell."+body.get("report_type"));
						if (reportId != null) {
							mrCell.setId(reportId);
						}
					}
				} else {
					mrCell.setTitleColor(Color.WHITE);
					String subject;
					subject = mAdapter.getSubjects().get(i).toString();
					mrCell.setSubject(subject);
					mrCell.setTag("to_mail");
					// The mail's "i" tag is stored for the r/show_mail request.
					mrCell.setTag(R.id.mailItem, mAdapter.getMailTags()
							.get(i));
				}
				Date time = dates.get(i);
				mrCell.setTime(PMTime.getTimeFromDate(time));
				mrCell.setDate(PMTime.getDateFromDate(time));
				mrCell.setRead(read.get(i));
				mrCell.setOnClickListener(this);
				mCellLayout.addView(mrCell);
			}
			// Only the last row drops its bottom divider.
			if (mrCell != null) {
				mrCell.setBottomDivider(false);
			}
		} else {
			// With no entries, a single centered row shows the translated "no_reports" or
			// "no_mail" text.
			LinearCellView lcv = new LinearCellView(this);
			TextView tv = new TextView(this);
			tv.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			int pad = (int) (4 * CompatibilityTester.compatibilityRatio);
			tv.setPadding(pad, pad * 2, pad, pad * 2);
			tv.setTextColor(getResources().getColor(R.color.newScrollColor));
			Typeface defaultFont = ValorTypeface.getTrebuchet(); 
			tv.setTypeface(defaultFont);
			tv.setGravity(Gravity.CENTER);
			tv.setText(Translator.translate(isReport ? "no_reports" : "no_mail"));
			lcv.addView(tv);
			lcv.setBottomDivider(false);
			mCellLayout.addView(lcv);
		}
		setLayout();
	}
	
	/**
	 * Picks the status image for a report as seen by uid. It returns null for a null blob, when
	 * uid matches neither the attacking nor the defending character's user_id, and for "re_gi" and
	 * "re_t". "re_i" and "re_is" give blue and "re_s" gives purple. Any other type compares units
	 * sent with units dead on the viewer's side.
	 */
	@SuppressWarnings("unchecked")
	public static String getReportImageName(HashMap<String, Object> reportBlob, int uid) {
		if(reportBlob == null) {
			return null;
		}
		String ret = null;
		
		Object report_type = reportBlob.get("report_type");
		int rid = -1;
		int aid = -1;
		
		HashMap<String, Object> details;
		details = (HashMap<String, Object>) reportBlob
			.get("attacking_char");
		if (details != null) {
			aid = Integer.parseInt(details.get("user_id").toString());
		}		
		details = (HashMap<String, Object>) reportBlob
			.get("defending_char");
		if (details != null) {
			rid = Integer.parseInt(details.get("user_id").toString());
		}
		
		if(!(uid == aid) && !(uid == rid)) {
			return null;
		}
		
		if("re_gi".equals(report_type) || "re_t".equals(report_type)) {
			ret = null;
		} else if("re_i".equals(report_type) || "re_is".equals(report_type)) {
			ret = "mail_reports_blue_circle_img";
		} else if("re_s".equals(report_type)) {
			ret = "mail_reports_purple_circle_img";
		} else {
			boolean isAttacker = uid == aid;
			
			HashMap<String, Object> attacking_units = 
					(HashMap<String, Object>) reportBlob.get("attacking_units");
			HashMap<String, Object> attacking_units_dead = 
					(HashMap<String, Object>) reportBlob.get("dead_attacking_units");
			HashMap<String, Object> defending_units = 
					(HashMap<String, Object>) reportBlob.get("defending_units");
			HashMap<String, Object> defending_units_dead = 
					(HashMap<String, Object>) reportBlob.get("dead_defending_units");
			// All four unit maps must be present; otherwise ret stays null.
			if (attacking_units != null && attacking_units_dead != null &&
					defending_units != null && defending_units_dead != null) {
				// Surviving attacker scouts come from key "t_sc": 5 sent and 2 dead leave 3, and
				// without "t_sc" in the attacking units the count is 0.
				int scoutsAlive = 0;
				Object val = attacking_units.get("t_sc");
				if(val != null) {
					int scoutsDeployed = Integer.parseInt(val.toString());
					val = attacking_units_dead.get("t_sc");
					
					int scoutsDead = 0;
					if(val != null) {
						scoutsDead = Integer.parseInt(val.toString());
					}
					scoutsAlive = scoutsDeployed - scoutsDead;
				}
				if( isAttacker ) { // we're the attacker
					int sentTroops = 0;
					int aliveTroops = 0;
					
					Set<String> troopTypes = attacking_units.keySet();
					// Unit types missing from the dead map count as no losses. Example: sent
					// {a:10, t_sc:2} and dead {a:10} give sentTroops 12, aliveTroops 2 and
					// scoutsAlive 2, so the scout check below picks blue.
					for(String unitKey : troopTypes) {
						int unitSent = Integer.parseInt(
								attacking_units.get(unitKey).toString());
						int unitLost = 0;
						if(attacking_units_dead.containsKey(unitKey)) {
							unitLost = Integer.parseInt(
									attacking_units_dead.get(unitKey).toString());
						}
						
						sentTroops += unitSent;
						aliveTroops += unitSent - unitLost;
						
					}
					// The scout check runs first, so a raid where only scouts survive shows blue
					// rather than orange.
					if(scoutsAlive > 0 && scoutsAlive == aliveTroops) { // only scouts
						ret = "mail_reports_blue_circle_img";
					} else if (aliveTroops == 0) { // all dead
						ret = "mail_reports_red_circle_img";
					} else if (aliveTroops < sentTroops) { // some dead
						ret = "mail_reports_orange_circle_img";
					} else if (aliveTroops == sentTroops) { // all alive
						ret = "mail_reports_green_circle_img";
					} else if(scoutsAlive > 0) {
						ret = "mail_reports_blue_circle_img";
					}
					
				} else { // we're the defender
					// The defender side sums the defending maps; scoutsAlive still comes from the
					// attacker's units.
					int sentTroops = 0;
					int aliveTroops = 0;
					Set<String> troopTypes = defending_units.keySet();
					for(String unitKey : troopTypes) {
						int unitSent = Integer.parseInt(
								defending_units.get(unitKey).toString());
						int unitLost = 0;
						if(defending_units_dead.containsKey(unitKey)) {
							unitLost = Integer.parseInt( 
									defending_units_dead.get(unitKey).toString());
						}
						
						sentTroops += unitSent;
						aliveTroops += unitSent - unitLost;
					}
					
					if (aliveTroops == 0) { // all dead
						ret = "mail_reports_red_circle_img";
					} else if (aliveTroops < sentTroops) { // some dead
						ret = "mail_reports_orange_circle_img";
					} else if (aliveTroops == sentTroops) { // all alive
						ret = "mail_reports_green_circle_img";
					} else if(scoutsAlive > 0) {
						ret = "mail_reports_blue_circle_img";
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	public void menuButtonAction(int mode) {
		// The new tab is stored before the request, so later layouts and refreshes use it. Mode 1
		// fetches mail and anything else fetches reports, at immediate priority with an empty
		// body.
		mMenuSelection = mode;
		SoundManager.playSound(R.raw.button_generic);
		String s = mode == 1 ? "r/get_mail" : "r/get_all_reports";
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		
		Connection c = new Connection(mAdapter, "base_server",s, data);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v != null) {
			Object tag = v.getTag();
			// Report clicks count only while the reports tab is selected.
			if (mMenuSelection == 0 && "to_report".equals(tag)) {
				Object reportID = v.getTag(R.id.assignmentID);
				if (reportID != null) {
					// Storing true under the report id makes the next updateData mark this report
					// read, since only key presence is checked.
					Editor e = mAdapter.reportCache.edit();
					e.putBoolean(reportID.toString(), true);
					e.commit();
				}
				String title = v.getTag(R.id.titleItem).toString();
				@SuppressWarnings("rawtypes")
				HashMap hashBody = (HashMap) v.getTag(R.id.hashBody);
				Intent i = new Intent(this, ReportActivity.class);
				i.putExtra("title", title);
				i.putExtra("id", reportID.toString());
				i.putExtra("extra", (Serializable) hashBody);
				// Request code 100 pairs with onActivityResult, which reloads the adapter from
				// "new_report_info" when the result code is 4.
				startActivityForResult(i, 100);
				// The marker is hidden at once only when the view's class is exactly
				// MailReportCell.
				if(v.getClass().equals(MailReportCell.class)) {
					((MailReportCell) v).setRead(true);
				}
			} else if ("compose".equals(tag)) {
				Intent i = new Intent(this, MailComposeActivity.class);
				i.putExtra("animate", true);
				startActivity(i);
			} else if ("to_mail".equals(tag)) {
				MailReportCell mrCell = (MailReportCell) v;
				// The request body carries the next activity class, the subject id, the subject as
				// title and request code 101; this activity, not the adapter, receives the
				// response.
				HashMap <String, Object> body = new HashMap<String, Object>();
				body.put("new_intent", MailActivity.class);
				body.put("subject_id", v.getTag(R.id.mailItem));
				body.put("title", mrCell.getSubject());
				body.put("intent_with_result", 101);
				Connection c = new Connection(this, "base_server", "r/show_mail",
						body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 4 from a report only reloads the adapter; from a mail it removes that mail
		// by subject id and rebuilds the layout at once.
		if(requestCode == 100 && resultCode == 4) {
			mAdapter.updateData((HashMap<String, Object>) data.getSerializableExtra("new_report_info"), false);
		} else if(requestCode == 101 && resultCode == 4) {
			String subjectID = data.getStringExtra("subject_id");
			mAdapter.removeMail(subjectID);
			doLayout();
		}
	}
}
