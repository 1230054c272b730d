/*
 * Holds one guild forum list record. Three constructors each fill a different set of fields and
 * leave the rest at Java defaults (null, false or 0). Values are read through protected getters.
 * The touched flag is the only field that can change after construction, through setTouched.
 */
package com.brimevio.valor;

public class GuildForumEntry {
	
	private String mId;
	private String mTitle;
	private String mDescription;
	private boolean mLocked;
	private boolean mSticky;
	private int mSubCount;
	private String mPostedAgo;
	private String mUserId;
	private String mUserName;
	private boolean mTouched;

	public GuildForumEntry(String title, String id, String description, boolean locked, int subcount)
	{
		mTouched = false;
		mSticky = false;
		mTitle = title;
		mId = id;
		mLocked = locked;
		mDescription = description;
		mSubCount = subcount;
	}
	
	/**
	 * Fills in description, user name, id, user id and posted-ago text. Title stays null, locked
	 * false and subcount 0.
	 */
	public GuildForumEntry(String desc, String user, boolean self, String id, String userId, String postedAgo)
	{
		mTouched = false;
		mSticky = false;
		mDescription = desc;
		mUserName = user;
		mId = id;
		mUserId = userId;
		mPostedAgo = postedAgo;
	}
	
	/**
	 * Like the first constructor, but it takes a sticky flag and no description, which stays null.
	 */
	public GuildForumEntry(boolean self, String title, String id, boolean sticky, boolean locked, int subcount)
	{
		mTouched = false;
		mSticky = false;
		mTitle = title;
		mId = id;
		mLocked = locked;
		mSubCount = subcount;
		mSticky = sticky;
	}
	
	
	
	protected String getTitle() {
		return mTitle;
	}
	
	protected String getId() {
		return mId;
	}
	
	protected boolean isLocked() {
		return mLocked;
	}
	
	protected boolean isSticky() {
		return mSticky;
	}
	
	protected String getDescription() {
		return mDescription;
	}
	
	protected int getSubCount() {
		return mSubCount;
	}
	
	protected String getUserName() {
		return mUserName;
	}
	
	protected String getUserId() {
		return mUserId;
	}
	
	protected String getPostedAgo() {
		return mPostedAgo;
	}
	
	protected boolean getTouched() {
		return mTouched;
	}
	
	protected void setTouched(boolean touched) 
	{
		mTouched = touched;
	}
	
	/**
	 * Debug text with each field except the touched flag, one per line.
	 */
	@Override
	public String toString()
	{
		return "title: " + mTitle + "\n" +
				"mId: " + mId + "\n" +
				"mLocked: " + mLocked + "\n" +
				"mDescription: " + mDescription + "\n" +
				"mSubCount: " + mSubCount + "\n" +
				"mPostedAgo: " + mPostedAgo + "\n" +
				"mSticky: " + mSticky + "\n" +
				"mUserId: " + mUserId + "\n" +
				"mUserName: " + mUserName + "\n";
	}
	
}
