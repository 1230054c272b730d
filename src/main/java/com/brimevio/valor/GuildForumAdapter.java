/*
 * Turns server responses for the guild forum into a GuildForum and tracks which level the screen
 * shows. updateData checks which lists the response holds (Forums, Topics, Posts) and parses each
 * one into entries. It also sets the forum id, topic id, title and paging fields, and lets a
 * display_mode in the body override the level. GuildForumActivity reads these fields in doLayout
 * and makes the adapter the target of its requests, so every reply passes through here before the
 * base class handles it.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GuildForumAdapter extends Adapter {

	/**
	 * Keys of the entry lists in a response; which keys are present decides which level is parsed.
	 */
	public static final String POSTS_KEY = "Posts";
	public static final String FORUMS_KEY = "Forums";
	public static final String TOPICS_KEY = "Topics";

	private boolean mIsThread = false;
	private boolean mIsPost = false;
	private GuildForum mForum;
	private String mForumId;
	private String mTopicId;
	/**
	 * Titles indexed by FORUM_VIEW, THREAD_VIEW and POST_VIEW; the activity writes the thread and
	 * post titles when a cell is tapped.
	 */
	public String[] mTitle = new String[] {"Forum","",""};
	/**
	 * Current post page, counted from 1; reset to 1 when a posts response has no page.
	 */
	int page = 1;
	
	/**
	 * shouldPage and maxPages are set only from a posts response without a page, so later page
	 * responses keep the earlier values.
	 */
	boolean shouldPage = false;
	int maxPages;
	
	public GuildForumAdapter(Context context) {
		super(context);
	}

	@Override
	public void updateData(HashMap<String, Object> data, boolean connection) {
		HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
		// A response without a body goes to the base class untouched.
		if (body != null) {
		
			boolean hasGuildForumData = false;
			if (data.containsKey("Topics") || data.containsKey("Posts") || data.containsKey("Forums")) {
				hasGuildForumData = true;
			}
			// A fresh forum is made when none exists, when the old one is empty, or when a
			// connection response carries any entry list. Otherwise entries are appended to the
			// existing forum.
			if (mForum == null || mForum.isEmpty() || connection && hasGuildForumData ) {
				mForum = new GuildForum();
			}

			if (data.containsKey(FORUMS_KEY)) {
				// The forum list belongs to no forum: the id of a forum visited before must not stay.
				mForumId = body.containsKey("forum_id") ? body.get("forum_id").toString() : null;
				ArrayList<HashMap<String, Object>> entryMaps = (ArrayList<HashMap<String, Object>>) data.get(FORUMS_KEY);
				for (HashMap<String, Object> entryMap : entryMaps) {
					String title, id, desc;

					// Whether an entry counts as touched comes from the guild model, which
					// compares its record for this id with the entry's server update time.
					Date serverTime = PMTime.dateFromServer(entryMap.get("Updated At").toString());
					long updated = serverTime.getTime();
					title = entryMap.get("Title").toString();
					id = entryMap.get("Id").toString();
					desc = entryMap.get("Description").toString();
					boolean locked = entryMap.get("Locked").toString().equals("true");
					
					int subCount = Integer.parseInt(entryMap.get("Topic Count").toString());

					GuildForumEntry entry = new GuildForumEntry(title, id, desc, locked,subCount);
					boolean touched = mCallingActivity.delegate.getUser_2().getGuildModel().hasBeenTouchedSinceUpdated(id, updated);
					
					entry.setTouched(touched);
					
					mForum.addForumEntry(entry);
				}
				mIsThread = false;
				mIsPost = false;
			}

			// A response holding both topics and posts is treated as posts only.
			if (data.containsKey(TOPICS_KEY) && !data.containsKey(POSTS_KEY)) {
				// Unlike the forum list, a missing forum_id keeps the previous id.
				if (body.containsKey("forum_id")) {
					mForumId = body.get("forum_id").toString();
				}
				ArrayList<HashMap<String, Object>> entryMaps = (ArrayList<HashMap<String, Object>>) data.get(TOPICS_KEY);
				for (HashMap<String, Object> entryMap : entryMaps) {
					String title, id;
					boolean self, sticky, locked;
					
					Date serverTime = PMTime.dateFromServer(entryMap.get("Updated At").toString());

					long updated = serverTime.getTime();
					title = entryMap.get("Title").toString();
					
					id = entryMap.get("Topic Id").toString();
					
					self = entryMap.get("Self").toString().equals("true");
					sticky = entryMap.get("Sticky").toString().equals("true");
					locked = entryMap.get("Locked").toString().equals("true");
					int subCount = Integer.parseInt(entryMap.get("Posts").toString());

					GuildForumEntry entry = new GuildForumEntry(self, title, id, sticky, locked, subCount);
					boolean touched = mCallingActivity.delegate.getUser_2().getGuildModel().hasBeenTouchedSinceUpdated(id, updated);
					entry.setTouched(touched);
					
					mForum.addThreadEntry(entry);
				}
				mIsThread = true;
				mIsPost = false;
			}

			if (data.containsKey(POSTS_KEY)) {
				HashMap<String, Object> topic = (HashMap<String, Object>) data.get("Topic");
				ArrayList<HashMap<String, Object>> entryMaps = (ArrayList<HashMap<String, Object>>) data.get(POSTS_KEY);
				
				// Paging is computed only when the response has no page, from Post Count against
				// the posts returned. For example, 45 posts with 20 returned gives shouldPage true
				// and maxPages ceil(2.25) = 3.
				boolean pageSet = body.containsKey("page");
				page = pageSet ? Integer.parseInt(body.get("page").toString()) : 1;
				
				if (topic != null) {
					if (topic.containsKey("Title")) {
						Object title = topic.get("Title");
						mTitle[2] = title.toString();

						if (!pageSet) {
							int postCount = Integer.parseInt(topic.get("Post Count").toString());
							shouldPage = entryMaps != null && postCount > entryMaps.size();
							if (shouldPage) {
								maxPages = (int) Math.ceil(((float)postCount) / (entryMaps.size()));
							}
						}
					}
				}

				Object topicId = body.get("topic_id");
				if (topicId != null) {
					mTopicId = topicId.toString();
				}

				// Posts carry no touched state, and postedAgo is the raw Updated At string.
				for (HashMap<String, Object> entryMap : entryMaps) {
					String desc = entryMap.get("Body").toString();
					String user = entryMap.get("User Name").toString();
					boolean self = entryMap.get("Self").toString().equals("true");
					String id = entryMap.get("Post Id").toString();
					String userId = entryMap.get("User Id").toString();
					String postedAgo = entryMap.get("Updated At").toString();

					GuildForumEntry entry = new GuildForumEntry(desc, user, self, id, userId, postedAgo);
					mForum.addPostEntry(entry);
				}
				mIsPost = true;
				mIsThread = false;
			}

			
			// An explicit display mode in the request overrides the mode derived from the data
			int viewMode = -1;
			// A missing or non-numeric display_mode leaves -1, which matches no case and keeps the
			// flags derived above.
			try {
				viewMode = Integer.parseInt(body.get("display_mode").toString());
			} catch (Exception e) {}
			
			switch (viewMode) {
				case GuildForumActivity.FORUM_VIEW:
					mIsPost = mIsThread = false;
					break;
				case GuildForumActivity.THREAD_VIEW:
					mIsPost = false;
					mIsThread = true;
					break;
				case GuildForumActivity.POST_VIEW:
					mIsPost = true;
					mIsThread = false;
					break;
			}
			
			// The guild model receives the same GuildForum object after every response that has a
			// body.
			mCallingActivity.delegate.getUser_2().getGuildModel().setGuildForum(mForum);
		}
		
		super.updateData(data, connection);

	}
	
	
	protected GuildForum getForum() {
		return mForum;
	}

	protected boolean isThreadView() {
		return mIsThread;
	}

	protected boolean isPostView() {
		return mIsPost;
	}

	protected String getForumId() {
		return mForumId;
	}

	protected String getTopicId() {
		return mTopicId;
	}

}
