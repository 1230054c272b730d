/*
 * Shows a guild's forum as a three-level browser (forums, the threads of a forum, the posts of a
 * thread) inside one activity, and redraws the same screen for each level rather than starting a
 * new one. GuildForumAdapter turns server responses into a GuildForum and flags which level is
 * current. doLayout reads those flags and entries to build the title, create button, cells and
 * pager. Navigation, posting, paging and refresh each send a Connection whose callback target is
 * the adapter, so every reply passes through updateData before the screen is redrawn. Child create
 * and edit screens report success through onActivityResult, which makes the next onResume reload
 * the current level.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildForumActivity extends PMActivity {
	
	/**
	 * Parses each forum response and holds the current level, ids, titles and paging state that
	 * doLayout reads.
	 */
	private GuildForumAdapter mAdapter;
	/**
	 * Set by onActivityResult when a child screen returns RESULT_OK; onResume consumes it once to
	 * reload the current level from the server.
	 */
	private boolean mEditForumResume = false;
	/**
	 * Checked before mEditForumResume in onResume; when set, the layout is rebuilt from the
	 * adapter's current data with no server request.
	 */
	private boolean mCreateForumResume = false;
	/**
	 * Collects the post cells built by doLayout, so the last one can serve as the reply target and
	 * each one gets its reply listener.
	 */
	private ArrayList<ForumPostCell> mPostCells;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult treats all three alike.
	 */
	private static final int CREATE_FORUM = 22;
	private static final int EDIT_FORUM = 11;
	private static final int CREATE_THREAD = 33;

	/**
	 * Display levels. They also index mAdapter.mTitle and are sent as display_mode, so the adapter
	 * can force the level of a response.
	 */
	public static final int FORUM_VIEW = 0;
	public static final int THREAD_VIEW = 1;
	public static final int POST_VIEW = 2;

	/**
	 * Last post cell on the current page. The reply button and GO_TO_REPLY responses open its
	 * reply box, and it is cleared when backing out of a level.
	 */
	ForumPostCell lastCell;
	HashMap<String, Object> mData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While mStartingIntro is set, none of the forum setup runs.
		if (!mStartingIntro) {
			SharedPreferences settings = getSharedPreferences("Settings", 0);
			// Stores the read time under a key that includes the world id, so each world keeps its
			// own value.
			settings.edit().putString("guild_forum_read" + ValorApplication.getSavedWID(), PMTime.currentTime().toGMTString()).commit();
			mAdapter = new GuildForumAdapter(this);
			pmAdapter = mAdapter;
			mPostCells = new ArrayList<ForumPostCell>();
			// The launching intent must carry the first server response under "extra". It goes to
			// the adapter with connection false; mForum is still null at this point, so a new
			// forum is made.
			mData = (HashMap<String, Object>) getIntent().getExtras().getSerializable("extra");
			mAdapter.updateData(mData, false);
			// Closes the screen when the character has no guild: a negative char_gid, no guild
			// model, or a guild id that parses to zero or less.
			if ((Integer) delegate.getDatalist().get("char_gid") < 0 || delegate.getUser_2().getGuildModel() == null || Integer.parseInt(delegate.getUser_2().getGuildModel().getGuildId()) <= 0) {
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!mStartingIntro) {
			// At most one reload happens per resume, and the create flag takes precedence if both
			// flags are set.
			if (mCreateForumResume) {
				doLayout();
				mCreateForumResume = false;
			} else if (mEditForumResume) {
				resetLayout();
				mEditForumResume = false;
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (!mStartingIntro) {
			// Turns off the exit animation.
			overridePendingTransition(0, 0);
			String worldId = ValorApplication.getSavedWID();
			String serial = getSharedPreferences("Settings", 0).getString("serial", "");
			// Saves the touched timestamps to disk under the world id joined with the stored
			// serial.
			delegate.getUser_2().getGuildModel().writeTouchedMapToDisk(this, worldId + serial);
		}
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		// Marks the top level as visited now, under the fixed id "000000".
		delegate.getUser_2().getGuildModel().addTouchedTS("000000", System.currentTimeMillis());
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

		// The thread and post titles come from mTitle, which is set when a cell is tapped or, for
		// posts, from the response's topic title.
		if (mAdapter.isPostView()) {
			String titleText = Translator.translate(mAdapter.mTitle[POST_VIEW]);
			mTitleBar = new TitleBar(this, titleText, PMTime.timeDelta, "stone_back_arrow_btn", null);
		} else if (mAdapter.isThreadView()) {
			String titleText = Translator.translate(mAdapter.mTitle[THREAD_VIEW]);
			mTitleBar = new TitleBar(this, titleText, PMTime.timeDelta, "stone_back_arrow_btn", null);
		} else {
			String titleText = Translator.translate("guild_forum");
			mTitleBar = new TitleBar(this, titleText, PMTime.timeDelta, "stone_back_arrow_btn", null);
		}
		mContentView.addView(mTitleBar);
		
		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(titleDiv);

		GuildModel guild = delegate.getUser_2().getGuildModel();

		// Admin here means guild level 0. Any other level, or no guild, leaves the Edit and Create
		// Forum controls off.
		boolean isAdmin = false;

		if (guild == null) {
			isAdmin = false;
		} else if (guild.getLevel() == 0) {
			isAdmin = true;
		}

		LinearCellView createBox = new LinearCellView(this);
		createBox.setPadding(0, pad, 0, pad);
		createBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button create = new Button(this);
		create.setTypeface(ValorTypeface.getTrajan());
		create.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		create.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));

		create.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		createParams.setMargins(0, pad, 0, pad);
		createParams.gravity = Gravity.CENTER;

		create.setLayoutParams(createParams);
		// The thread level always offers Create Thread, the forum list offers Create Forum only to
		// admins, and the post level gets no create button.
		if (mAdapter.isThreadView()) {
			create.setText(Translator.translate("Create Thread"));
			create.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doCreateThreadActivity();
				}
			});
			mCellLayout.addView(create);
		} else if (!mAdapter.isPostView() && isAdmin) {
			create.setText(Translator.translate("Create Forum"));
			create.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doCreateForumActivity();
				}
			});
			mCellLayout.addView(create);
		}

		// Entries come from the list that matches the current level, which the adapter fills from
		// the latest response.
		GuildForumEntry[] entries;
		if (mAdapter.isThreadView()) {
			entries = mAdapter.getForum().getThreadEntries();
		} else if (mAdapter.isPostView()) {
			entries = mAdapter.getForum().getPostEntries();
		} else { // forum view
			entries = mAdapter.getForum().getForumEntries();
		}

		for (final GuildForumEntry entry : entries) {
			if (!mAdapter.isPostView()) {
				ForumCellView cell = new ForumCellView(this, entry.getTitle(), entry.getSubCount(), isAdmin, "Edit", entry.isLocked(), entry.isSticky(), getEditClickListener(entry), entry.getTouched());
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a forum opens its threads and tapping a thread opens its posts.
						// The tapped title becomes the next level's title, and the entry is marked
						// touched before the request goes out.
						int view;
						if (mAdapter.isThreadView()) {
							view = POST_VIEW;
							mAdapter.mTitle[view] = entry.getTitle();
						} else {
							view = THREAD_VIEW;
							mAdapter.mTitle[view] = entry.getTitle();
						}
						delegate.getUser_2().getGuildModel().addTouchedTS(entry.getId(), System.currentTimeMillis());
						resetLayout(entry.getId(), view);
					}
				});
				mCellLayout.addView(cell);
			} else {
				ForumPostCell cell = new ForumPostCell(this, entry.getUserName(), entry.getDescription(), entry.getPostedAgo(), entry.getId(), entry.getUserId());
				mPostCells.add(cell);
				mCellLayout.addView(cell);
			}
		}

		// An empty cell 2 pixels high closes the list at the forum and thread levels.
		if (!mAdapter.isPostView()) {
			LinearCellView bottom = new LinearCellView(this);
			mCellLayout.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
		}

		
		if (mAdapter.isPostView()) {
			// The last cell added to mPostCells becomes the reply target.
			lastCell = mPostCells.get(mPostCells.size() - 1);
			
			for (ForumPostCell cell: mPostCells) {
				cell.setUpReplyButtonListener(this);
			}
			
			// The pager shows page/total. First and previous are disabled on page 1 or below, and
			// next on the last page; for example, page 3 of 3 enables only first and previous.
			if (mAdapter.shouldPage) {
				PaginationView pager = new PaginationView(this, "%d/%d");
				
				pager.mTotalPages = mAdapter.maxPages;
				pager.mPage = mAdapter.page;
				pager.updateText();
				
				pager.enableGotoFirst();
				pager.enableGotoPrev();
				pager.enableGotoNext();

				if (pager.mPage <= 1) {
					pager.disableGotoFirst();
					pager.disableGotoPrev();
				}
				
				if (pager.mPage >= pager.mTotalPages) {
					pager.disableGotoNext();
				}

				// Pager button clicks reach this activity's onClick with tags that start with
				// PAGINATION.
				pager.setOnClickListenerForButtons(this);
				
				mCellLayout.addView(pager);
			}
		}
		
		setLayout();
	}

	/**
	 * Reloads the current level from the server using the adapter's forum id. At the post level
	 * neither branch matches, so only onClick(null) runs.
	 */
	private void resetLayout() {
		onClick(null);
		if (!mAdapter.isPostView() && !mAdapter.isThreadView()) {
			resetLayout(mAdapter.getForumId(), FORUM_VIEW);
		} else if (!mAdapter.isPostView() && mAdapter.isThreadView()) {
			resetLayout(mAdapter.getForumId(), THREAD_VIEW);
		}
	}

	/**
	 * threadId is a forum id for THREAD_VIEW and a topic id for POST_VIEW, and it is ignored for
	 * FORUM_VIEW. The adapter reads display_mode from the response body to set the level.
	 */
	private void resetLayout(String threadId, int view) {
		onClick(null);
		HashMap<String, Object> hash = new HashMap<String, Object>();
		String url = "";
		
		if (view == THREAD_VIEW) {
			hash.put("forum_id", threadId);
			hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
			url = "topics";
		} else if (view == POST_VIEW) {
			hash.put("topic_id", threadId);
			hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
			url = "topics/show";
		} else if (view == FORUM_VIEW) {
			hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
			hash.put("game_id", 5000);
			url = "forums/sub_forums";
		}
		hash.put("display_mode", view);
		// The adapter is the callback, so the response runs through GuildForumAdapter.updateData.
		Connection connection = new Connection(mAdapter, "base_server", url, hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Posts the reply text to the topic the adapter last loaded.
	 */
	private void sendMessage(String message, String cellId) {
		onClick(null);
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("topic_id", mAdapter.getTopicId());
		hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		hash.put("body", message);
		String url = "posts/create";
		Connection connection = new Connection(mAdapter, "base_server", url, hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	protected void scrollToBottom() {
		// Posted to the scroll view's queue so the scroll runs after pending layout, once the new
		// content height is known.
		mScrollView.post(new Runnable() {
			public void run() {
				((ScrollView) mScrollView).fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
	
	/**
	 * Gives post cells a listener that sends their reply text through sendMessage.
	 */
	protected SendClickListener getSendClickListener(ForumPostCell cell) {
		return new SendClickListener(cell);
	}

	protected EditClickListener getEditClickListener(GuildForumEntry entry) {
		return new EditClickListener(entry);
	}
	
	/**
	 * Requests the user's map data with PlayerDetailsActivity as new_intent. Here the activity,
	 * not the adapter, receives the response.
	 */
	protected void drillToUser(String userId) {
		onClick(null);
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("target_uid", userId);
		hash.put("new_intent", PlayerDetailsActivity.class);

		String url = "maps/user";
		Connection connection = new Connection(this, "base_server", url, hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	/**
	 * Opens the create-forum screen for the current forum id; a RESULT_OK return triggers a reload
	 * on resume.
	 */
	private void doCreateForumActivity() {
		onClick(null);
		Bundle extras = new Bundle();
		extras.putString("forum_id", mAdapter.getForumId());
		Intent forumActivity = new Intent(this, GuildForumCreateActivity.class);
		forumActivity.putExtras(extras);
		startActivityForResult(forumActivity, CREATE_FORUM);
	}

	private void doCreateThreadActivity() {
		onClick(null);
		Bundle extras = new Bundle();
		extras.putString("forum_id", mAdapter.getForumId());
		Intent threadActivity = new Intent(this, GuildForumThreadCreateActivity.class);
		threadActivity.putExtras(extras);
		startActivityForResult(threadActivity, CREATE_THREAD);
	}

	/**
	 * At the forum-list level the adapter has no forum id, so the entry's own id is sent as
	 * forum_id. is_edit_thread tells the edit screen whether it is editing a thread or a forum.
	 */
	private void editForumEntry(GuildForumEntry entry) {
		onClick(null);
		String desc = entry.getDescription();
		String title = entry.getTitle();

		Bundle extras = new Bundle();
		extras.putString("title", title);
		extras.putString("body", desc);
		String forumId = mAdapter.getForumId();
		if (forumId == null) {
			forumId = entry.getId();
		}
		extras.putString("forum_id", forumId);
		extras.putBoolean("locked", entry.isLocked());
		extras.putBoolean("sticky", entry.isSticky());
		extras.putString("topic_id", entry.getId());
		extras.putBoolean("is_edit_thread", mAdapter.isThreadView());
		extras.putString("group_id", delegate.getUser_2().getGuildModel().getGuildId());

		Intent editForum = new Intent(this, GuildEditForumActivity.class);
		editForum.putExtras(extras);
		startActivityForResult(editForum, EDIT_FORUM);
	}

	@Override
	public void onBackPressed() {
		// Back steps up one level: posts to threads (1), threads to forums (0), and the forum list
		// closes the screen. entryId is the forum id, so leaving the posts reloads that forum's
		// threads.
		if (mAdapter != null) {
			String entryId = mAdapter.getForumId();
			this.lastCell = null;
			
			if (mAdapter.isPostView()) {
				resetLayout(entryId, 1);
			} else if (mAdapter.isThreadView()) {
				resetLayout(entryId, 0);
			} else {
				SoundManager.playSound(R.raw.button_generic);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * When the response body holds GO_TO_REPLY, which shouldPageToIndex sends when a reply needs
	 * the last page, the reply box on the last cell opens from the cell's queue, after the new
	 * page is laid out.
	 */
	public void requestAction(HashMap<String, Object> data) {
		super.requestAction(data);
		
		HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
		if (body == null) return;
		
		if (body.containsKey("GO_TO_REPLY")) {
			lastCell.post(new Runnable() {
				public void run() {
					lastCell.replying(true);
					scrollToBottom();
				}
			});
		}
		
	}
	
	/**
	 * A null view, passed by many methods here, runs only the base click handling and skips all
	 * tag logic.
	 */
	public void onClick(View v) {
		if (v == null) {
			super.onClick(v);
		} else {
			Object tag = v.getTag();
			
			if ("title_bar_left_button".equals(tag)) {
				onBackPressed();
			} else {
				super.onClick(v);
				if ("reply".equals(tag) && lastCell != null) {
					// Replies go on the last page. If the topic is paged and the user is on an
					// earlier page, the last page is loaded first with GO_TO_REPLY; otherwise the
					// reply box opens at once.
					if (mAdapter.shouldPage && mAdapter.page < mAdapter.maxPages) {
						shouldPageToIndex(mAdapter.maxPages, true);
					} else {
						lastCell.replying(true);
						scrollToBottom();
					}
				} else if (tag != null && tag.toString().startsWith("PAGINATION")) {
					// For example, on page 2 GOTO_PREV requests page 1 and GOTO_NEXT requests page
					// 3, while any other PAGINATION tag does nothing. Staying within bounds
					// depends on the pager disabling its buttons.
					int page = mAdapter.page;
					String tagger = tag.toString();
					
					if (tagger.endsWith("GOTO_FIRST")) {
						page = 1;
					} else if (tagger.endsWith("GOTO_PREV")) {
						page -= 1;
					} else if (tagger.endsWith("GOTO_NEXT")) {
						page += 1;
					} else return;
					shouldPageToIndex(page, false);
				}
			}
			
		}
	}

	/**
	 * Loads the given page of the current topic through the adapter; reply asks for the reply box
	 * to open once the page arrives.
	 */
	private void shouldPageToIndex(int page, boolean reply) {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("page", page);
		hash.put("topic_id", mAdapter.getTopicId());
		hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		if (reply) {
			hash.put("GO_TO_REPLY", 1);
		}
		Connection connection = new Connection(mAdapter, "base_server", "topics/show", hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three child screens lead to the same refetch through the edit flag, and any other
		// result changes nothing.
		boolean isActivity = ((requestCode == EDIT_FORUM) || (requestCode == CREATE_FORUM) || (requestCode == CREATE_THREAD));
		if (isActivity && resultCode == RESULT_OK) {
			mEditForumResume = true;
		}
	}
	
	/**
	 * Binds an entry to its Edit button, so a click opens the edit screen for that entry.
	 */
	private class EditClickListener implements View.OnClickListener {
		GuildForumEntry mEntry;

		public EditClickListener(GuildForumEntry entry) {
			mEntry = entry;
		}

		@Override
		public void onClick(View v) {
			editForumEntry(mEntry);
		}
	}
	
	/**
	 * Reads the cell's reply text and id at click time, not when the listener is created.
	 */
	class SendClickListener implements View.OnClickListener {
		ForumPostCell mCell;
		public SendClickListener(ForumPostCell cell) {
			mCell = cell;
		}
		
		@Override
		public void onClick(View v) {
			String message = mCell.getReply();
			String cellId = mCell.getCellId();
			sendMessage(message,cellId);
		}
	}
	
}
