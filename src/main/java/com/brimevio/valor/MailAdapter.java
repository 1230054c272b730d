/*
 * Turns a server answer map into the state of a mail thread. The title and subject id come from
 * "body"; the time offset, mails and properties come from "output". Each "mail" entry becomes a
 * Mail. When an output has no mail list but has a "body", the user's own posted message is
 * appended instead. The getters hand this state to the activities.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MailAdapter extends Adapter {

	
	/**
	 * Kept across calls and added to every later mail's server time.
	 */
	private long timeOffset;
	private ArrayList<Mail> mMailArray;
	private String mTitle;
	private String mID;
	private HashMap<String, Object> mProperties;

	public MailAdapter(Context context) {
		super(context);
	}

	
	public void updateData(HashMap<String, Object> datalist, boolean incremental) {
		
		HashMap<String, Object> body = (HashMap<String, Object>) datalist.get("body");
		HashMap<String, Object> output = (HashMap<String, Object>) datalist.get("output");

		if (body != null)
		{
			if (body.containsKey("title"))
				mTitle = body.get("title").toString();
			
			if (body.containsKey("subject_id"))
				mID = body.get("subject_id").toString();
		}
		
		if (output != null)
		{
			if (output.containsKey("time_offset"))
				timeOffset = Long.parseLong(output.get("time_offset").toString());
			
			if (output.containsKey("mail"))
			{
				ArrayList<HashMap<String, Object>> mailArray = (ArrayList<HashMap<String, Object>>)output.get("mail");

				// The list is rebuilt from scratch whatever the incremental flag says.
				mMailArray = new ArrayList<Mail>();
				
				for (HashMap<String, Object> data : mailArray)
				{
					Mail mail = new Mail();
					
					mail.uid = data.get("from_id").toString(); 
					mail.message = data.get("msg").toString();
					// For example, a time of 1000 with an offset of 30 stores 1030.
					mail.setDate(Long.parseLong(data.get("time").toString()) + timeOffset);
					mail.setMessageFrom(data.get("from_login").toString());
					mail.setCanForward(true);
					
					Object o = data.get("no_reply");
					// Only a no_reply value of 1 turns replies off; other values keep the Mail
					// default.
					if(o != null && Integer.parseInt(o.toString()) == 1)
					    mail.setCanReply(false);
					mMailArray.add(mail);				
				}
			} 
			else 
			{
			    // We posted a reply
			    Object body_obj = output.get("body");
			    // The posted text becomes a new mail from the current user, stamped with the
			    // current time in seconds (milliseconds divided by 1000) and no offset. mMailArray
			    // must already exist from an earlier mail list.
			    if (body_obj != null) {
			        Mail mail = new Mail();
		             
		             mail.uid = mCallingActivity.delegate.getUser_2().getUID();
		             
		             mail.message = body_obj.toString();
		             Date d = PMTime.currentTime();
                     mail.setDate(d.getTime()/1000);
                     mail.setMessageFrom(mCallingActivity.delegate.getUser_2().getLogin());
                     mail.setCanForward(true);
		             mMailArray.add(mail);               
		        }
			    
		    }
			if (output.containsKey("properties"))
				mProperties = (HashMap<String, Object>)output.get("properties");
		}

		super.updateData(datalist, incremental);
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public ArrayList<Mail> getMailArray() {
		return mMailArray;
	}


	public String getID() {
		return mID;
	}
	public HashMap<String, Object> getProperties() {
	    return mProperties;
	}
	
}
