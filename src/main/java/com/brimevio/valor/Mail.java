package com.brimevio.valor;

import java.io.Serializable;
import java.util.Date;

/**
 * One message of a mail thread: the sender's id and login, the text, the time (epoch seconds)
 * and whether it may be replied to or forwarded.
 */
public class Mail implements Serializable {
	private static final long serialVersionUID = 1L;

	public String uid;
	public String message;
	private String mMessageFrom;
	private long mDate;
	private boolean mCanReply = true;
	private boolean mCanForward = true;

	public void setDate(long seconds) {
		mDate = seconds;
	}

	/**
	 * The time for display, for example "03/14/12 09:26" (GMT, as the report list shows it).
	 */
	public String getDate() {
		Date date = new Date(mDate * 1000);
		return PMTime.getDateFromDate(date) + " " + PMTime.getTimeFromDate(date);
	}

	public void setMessageFrom(String login) {
		mMessageFrom = login;
	}

	public String getMessageFrom() {
		return mMessageFrom;
	}

	public void setCanReply(boolean canReply) {
		mCanReply = canReply;
	}

	public boolean canReply() {
		return mCanReply;
	}

	public void setCanForward(boolean canForward) {
		mCanForward = canForward;
	}

	public boolean canForward() {
		return mCanForward;
	}
}
