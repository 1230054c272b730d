/*
 * Turns a server response map into parallel lists that the inbox screen reads by index, one group
 * for reports and one for mail. updateData reads the "report_info" section and rebuilds the report
 * lists in the order of "nf_order". It reads the "output" section, whose "newsfeed" array feeds
 * populateMailNewsfeed, and then passes the data to the base adapter. A report counts as read when
 * its id is a key in a per-WID SharedPreferences file, and mail read state comes from each mail's
 * "r" field.
 */
package com.brimevio.valor;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.acra.ErrorReporter;

public class MailReportAdapter extends Adapter {
	private HashMap<String, Object> mReportNewsfeed;
	/**
	 * Ids kept exactly as received from "nf_order", including ids that the loop in updateData
	 * skips.
	 */
	private ArrayList<Object> mReportOrder;
	private ArrayList<String> mReportTitles;
	private ArrayList<Date> mReportDates;
	private ArrayList<HashMap<String, Object>> mReportBody;
	/**
	 * Raw mail entries; removeMail edits this list and populateMailNewsfeed rebuilds the five mail
	 * lists from it.
	 */
	private ArrayList<Object> mMailNewsfeed;
	private ArrayList<String> mMailTitles;
	private ArrayList<String> mSubjects;
	private ArrayList<Date> mMailDates;
	private ArrayList<Boolean> mReportRead;
	private ArrayList<Boolean> mMailRead;
	private ArrayList<String> mMailTags;
	private int mNewMails = 0;
	private int mNewReports = 0;
	private long mTimeOffset;
	
	/**
	 * Public so the activity can record opened reports; only a key's presence is checked, never
	 * its value.
	 */
	public SharedPreferences reportCache;
	
	public MailReportAdapter(PMActivity context) {
		super(context);
		String wid = ValorApplication.getSavedWID();
		String reportCacheKey = String.format("report_cache_" + wid);
		// The cache name carries the saved WID, so each WID keeps its own set of read markers;
		// mode 0 is private.
		reportCache = context.getSharedPreferences(
				reportCacheKey, 0);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> data, boolean connection) {
		HashMap<String, Object> reportInfo = (HashMap<String, Object>) data.get("report_info");
		if(reportInfo != null) {
			// Newsfeed, unread count, offset and fresh report lists change only when the response
			// has a newsfeed; otherwise the earlier ones stay.
			if (reportInfo.containsKey("newsfeed")) {
				mReportNewsfeed = (HashMap<String, Object>) reportInfo.get("newsfeed");
				mNewMails = Integer.parseInt(reportInfo.get("num_mail_unread").toString());
				mTimeOffset = Long.parseLong(reportInfo.get("time_offset").toString());
				mReportTitles = new ArrayList<String>(mReportNewsfeed.size());
				mReportDates = new ArrayList<Date>(mReportNewsfeed.size());
				mReportRead = new ArrayList<Boolean>(mReportNewsfeed.size());
				mReportBody = new ArrayList<HashMap<String,Object>>(mReportNewsfeed.size());
			}
			
			ArrayList<Object> reportOrder = (ArrayList<Object>) reportInfo.get("nf_order");
			if (reportOrder != null) {
				mReportOrder = reportOrder;
				// The four report lists are cleared together so they stay the same length as
				// entries are appended in step.
				mReportBody.clear();
				mReportTitles.clear();
				mReportDates.clear();
				mReportRead.clear();
				for(Object key : mReportOrder) {
					HashMap<String, Object> report =
						(HashMap<String, Object>) mReportNewsfeed.get(key.toString());
					// Ids with no entry in the newsfeed, or entries without a "b" body, add
					// nothing to any list.
					if (report != null) {
						HashMap<String, Object> body =
							(HashMap<String, Object>) report.get("b");
						if (body != null) {
							mReportBody.add(body);
							mReportTitles.add(report.get("s").toString());
							Date d;
							// without a report time, fall back to the offset-adjusted timestamp
							if(body.get("report_time") == null) {
								// Example: offset 3600 and d 1000000 give 1003600 seconds, so
								// Date(1003600000 ms).
								long timestamp = mTimeOffset + Long.parseLong(report.get("d").toString());
								d = new Date(timestamp * 1000);
							}
							else
							{
								d = PMTime.dateFromServer(body.get("report_time").toString());
							}
							mReportDates.add(d);
							mReportRead.add(reportCache.contains(key.toString()));
						}
					}
				}
			}
		}
		HashMap<String, Object> mailOutput =
			(HashMap<String, Object>) data.get("output");
		if (mailOutput != null) {
			// The mail section overwrites the offset and unread count that the report section may
			// have set.
			mTimeOffset = Long.parseLong(mailOutput.get("time_offset").toString());
			mNewMails = Integer.parseInt(mailOutput.get("num_mail_unread").toString());
			mMailNewsfeed =
				(ArrayList<Object>) mailOutput.get("newsfeed");
			populateMailNewsfeed();
		}
		
		super.updateData(data, connection);
	}
	
	/**
	 * Rebuilds all five mail lists from mMailNewsfeed in its order. The casts come before any list
	 * is appended, so an entry that fails one adds nothing; it is reported silently through ACRA
	 * and removed through the iterator.
	 */
	@SuppressWarnings("unchecked")
	protected void populateMailNewsfeed() {
		mMailTitles =
			new ArrayList<String>(mMailNewsfeed.size());
		mSubjects = new ArrayList<String>(mMailNewsfeed.size());
		mMailDates = new ArrayList<Date>(mMailNewsfeed.size());
		mMailRead = new ArrayList<Boolean>(mMailNewsfeed.size());
		mMailTags = new ArrayList<String>(mMailNewsfeed.size());
		for (Iterator<Object> it = mMailNewsfeed.iterator(); it.hasNext();) {
			Object mailObject = it.next();
			try {
				HashMap<String, Object> mail =
					(HashMap<String, Object>) mailObject;
				Object from =
					((HashMap<String, Object>) mail.get("b")).get("from_login");
				// Mail sent from the current user's login shows "To: " plus "tl" when that field
				// exists; all other mail shows "From: " plus the sender, giving "From: null"
				// without from_login.
				if (from != null
						&& from.toString().equals(
								mCallingActivity.delegate.getUser_2()
										.getLogin())
						&& mail.containsKey("tl")) {
					mMailTitles
						.add("To: " + mail.get("tl").toString());
				} else {
					mMailTitles.add("From: " + from);
				}
				mSubjects.add(mail.get("s").toString());
				mMailDates
					.add(new Date(
						(mTimeOffset + Long.parseLong(mail.get("d").toString())) * 1000));
				// "r" equal to 1 means read; any other number means unread.
				mMailRead.add(Integer.parseInt(mail.get("r").toString()) == 1);
				mMailTags.add(mail.get("i").toString());
			} catch (ClassCastException e) {
				ErrorReporter.getInstance().putCustomData(
						"mail_cast_error",
						"Mail Object: " + mailObject);
				ErrorReporter.getInstance().handleSilentException(e);
				it.remove();
			}
		}
	}
	
	public ArrayList<String> getReportTitles() {
		return mReportTitles;
	}
	
	public ArrayList<Date> getReportDates() {
		return mReportDates;
	}
	
	public ArrayList<String> getMailTitles() {
		return mMailTitles;
	}
	public ArrayList<Date> getMailDates() { 
		return mMailDates;
	}
	public ArrayList<String> getSubjects() { return mSubjects;}
	
	public ArrayList<Boolean> getMailRead() { return mMailRead;}
	
	public ArrayList<Boolean> getReportRead() { return mReportRead;}
	
	public int getNewMails() { return mNewMails;}
	
	public int getNewReports() { return mNewReports;}
	
	public ArrayList<String> getMailTags() { return mMailTags; }
	
	public ArrayList<HashMap<String, Object>> getReportBody() {
		return mReportBody;
	}
	
	public ArrayList<Object> getReportOrder() {
		return mReportOrder;
	}

	public void removeMail(String subjectID) {
		// The mail is found by its "i" tag; removing the raw entry and rebuilding shifts every
		// mail list together.
		int index = mMailTags.indexOf(subjectID);
		mMailNewsfeed.remove(index);
		populateMailNewsfeed();
	}
}
