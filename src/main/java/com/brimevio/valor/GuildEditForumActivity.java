/*
 * Shows an edit screen for a guild forum or, when the is_edit_thread extra is set, for a single
 * thread. The screen has a title field, a Locked checkbox, a Sticky checkbox (threads only), and
 * edit and delete buttons. onCreate copies the intent extras into fields, loads the two checkbox
 * images, and then builds the view through doLayout and getForumEditView. The widgets write back
 * into the shared fields mTitle, mIsLocked and mIsSticky. The button handlers read those fields to
 * build a request map, which is queued at immediate priority to the topics or forums update or
 * destroy path. After a delete, mFinished makes the next onResume close the screen.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildEditForumActivity extends PMActivity
{
	private String mForumId;
	private String mTopicId;
	private String mTitle;
	/**
	 * Current checkbox states, seeded from the extras and flipped by the checkbox listeners, then
	 * sent as "1" or "0".
	 */
	private boolean mIsLocked;
	private boolean mIsSticky;
	/**
	 * Set only by deleteThreadOrForum; onResume checks it to close the screen and clears it before
	 * finishing.
	 */
	private boolean mFinished = false;
	/**
	 * Chooses thread mode (Sticky row, topic endpoints, thread labels) over forum mode; it is set
	 * once in onCreate.
	 */
	private boolean mIsEditThread = false;
	
	/**
	 * Shared by both checkbox rows; they must be loaded before doLayout, since the initial images
	 * and the click listeners both use them.
	 */
	private BitmapDrawable mCheckboxOff;
	private BitmapDrawable mCheckboxOn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// While the intro is starting, no extras are read and no layout is built; onResume makes
		// the same check.
		if(mStartingIntro)
		{
			return;
		}
		
		// Expects the starting intent to carry extras; a missing string key leaves its field null
		// and a missing boolean key gives false.
		Bundle bundle = this.getIntent().getExtras();
		mForumId = bundle.getString("forum_id");
		mTopicId = bundle.getString("topic_id");
		mTitle = bundle.getString("title");
		mIsLocked = bundle.getBoolean("locked");
		mIsSticky = bundle.getBoolean("sticky");
		
		mIsEditThread = bundle.getBoolean("is_edit_thread");

		mCheckboxOn = (BitmapDrawable)ImageManager.getImageDrawable(this, "checkbox_on_btn");
		mCheckboxOff = (BitmapDrawable)ImageManager.getImageDrawable(this, "checkbox_off_btn");

		this.doLayout();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(!mStartingIntro)
		{
			if(mFinished)
			{
				mFinished = false;
				this.finish();
				
				this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}
	}

	@Override
	protected void doLayout()
	{
		super.doLayout();
		
		String title;
		if(mIsEditThread)
		{
			title = "Edit Thread";
		}
		else
		{
			title = "Edit Forum";
		}
		
		mTitleBar = new TitleBar(this, Translator.translate(title), PMTime.timeDelta);
		mContentView.addView(mTitleBar);			

		mContentView.setBackgroundDrawable(this.getDefaultBackgroundDrawable());

		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		// The form is stored in mCellLayout after the title bar and divider are added to
		// mContentView, and before setLayout is called.
		mCellLayout = getForumEditView();
		this.setLayout();
	}
	
	private LinearLayout getForumEditView()
	{
		// Stacks the rows top to bottom: title label, title field, Locked row, the optional Sticky
		// row, the edit button and the delete button.
		LinearLayout mainLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams;
		mainLayout.setPadding(0, pad, 0, pad);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView tempLabel = new TextView(this);
		tempLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
		tempLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tempLabel.setText(Translator.translate("Title"));
		tempLabel.setTypeface(ValorTypeface.getTrebuchet());
		tempLabel.setPadding(pad, pad, pad, pad/2);
		
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		
		tempLabel.setLayoutParams(layoutParams);
		
		mainLayout.addView(tempLabel);
		
		// Enter only copies the text into mTitle and consumes the key; any other key returns
		// false. The edit button reads the field's text directly, so pressing Enter is not needed
		// before submitting.
		ValorEditText titleEdit = new ValorEditText(this)
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				super.onKey(v, keyCode, event);
				boolean b = false;
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					b = true;
					String title = getText().toString();
					// With a String argument this resolves to the private setTitle(String) below,
					// which only stores the text and does not set the window title.
					GuildEditForumActivity.this.setTitle(title);
				}
				
				return b;
			}
		};
		// Prefills the field with the title from the extras; it stays empty when none was given.
		if(mTitle != null)
		{
			titleEdit.setText(mTitle);
		}
		
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(pad, pad/2, pad, 2*pad);
		
		titleEdit.setLayoutParams(layoutParams);
		
		mainLayout.addView(titleEdit);
		
		////////////////////////////////////////////////
		// Check the box for lock forum
		
		LinearCellView lockedBox = new LinearCellView(this);
		lockedBox.setPadding(0, pad, 0, pad);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lockedBox.setLayoutParams(layoutParams);
		
		TextView lockedMarker = new TextView(this);
		lockedMarker.setText(Translator.translate("Locked"));
		lockedMarker.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		lockedMarker.setTypeface(ValorTypeface.getTrebuchet());
		lockedMarker.setTextColor(getResources().getColor(R.color.newScrollColor));
		lockedMarker.setTypeface(ValorTypeface.getTrebuchet());
		lockedMarker.setPadding(pad, pad, pad, pad);
		
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		lockedMarker.setLayoutParams(layoutParams);
			
		lockedBox.addView(lockedMarker);

		// A zero-width spacer with weight 1 takes the leftover space between the label and the
		// checkbox image.
		View emptyLockedSpaceForLock = new View(this);
		layoutParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		lockedBox.addView(emptyLockedSpaceForLock, layoutParams);

		ImageView lockedBtn = new ImageView(this);
		lockedBtn.setScaleType(ImageView.ScaleType.CENTER);
		
		// The first image shown reflects the locked flag from the extras.
		if(mIsLocked)
		{
			lockedBtn.setImageDrawable(mCheckboxOn);
		}
		else
		{
			lockedBtn.setImageDrawable(mCheckboxOff);
		}
		lockedBtn.setOnClickListener(new View.OnClickListener()
		{
			// boxOn starts false but is forced to true whenever mIsLocked is set, so the activity
			// field decides each toggle. For example, if the forum starts locked, the first tap
			// shows off and sets false; the second tap finds false, shows on and sets true.
			boolean boxOn = false;
			public void onClick(View v)
			{
				if(mIsLocked)
				{
					boxOn = true;
				}
				
				if(boxOn == true)
				{
					((ImageView)v).setImageDrawable(mCheckboxOff);
					boxOn = false;
					GuildEditForumActivity.this.setLocked(false);
				}
				else
				{
					((ImageView)v).setImageDrawable(mCheckboxOn);
					boxOn = true;
					GuildEditForumActivity.this.setLocked(true);
				}
			}
		});
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(pad, pad, pad, pad);
		lockedBtn.setLayoutParams(layoutParams);
		lockedBox.addView(lockedBtn);

		mainLayout.addView(lockedBox);
		
		
		////////////////////////////////////////////////
		// Check the box for sticky thread
		
		if(mIsEditThread)
		{
			// Reuses the Locked row's variables for a Sticky row that is added only in thread
			// mode; in forum mode mIsSticky keeps its extras value and is never sent.
			lockedBox = new LinearCellView(this);
			lockedBox.setPadding(0, pad, 0, pad);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			lockedBox.setLayoutParams(layoutParams);
			
			lockedMarker = new TextView(this);
			lockedMarker.setText(Translator.translate("Sticky"));
			lockedMarker.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			lockedMarker.setTypeface(ValorTypeface.getTrebuchet());
			lockedMarker.setTextColor(getResources().getColor(R.color.newScrollColor));
			lockedMarker.setTypeface(ValorTypeface.getTrebuchet());
			
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
			layoutParams.setMargins(pad, pad, pad, pad);
			layoutParams.gravity = Gravity.CENTER;
			lockedMarker.setLayoutParams(layoutParams);
				
			lockedBox.addView(lockedMarker);

			emptyLockedSpaceForLock = new View(this);
			layoutParams = new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
			lockedBox.addView(emptyLockedSpaceForLock, layoutParams);

			lockedBtn = new ImageView(this);
			lockedBtn.setScaleType(ImageView.ScaleType.CENTER);
			
			if(mIsSticky)
			{
				lockedBtn.setImageDrawable(mCheckboxOn);
			}
			else
			{
				lockedBtn.setImageDrawable(mCheckboxOff);
			}
			
			lockedBtn.setOnClickListener(new View.OnClickListener()
			{
				// Same toggle as the Locked box, driven by mIsSticky instead of mIsLocked.
				boolean boxOn = false;
				public void onClick(View v)
				{
					if(mIsSticky)
					{
						boxOn = true;
					}
					
					if(boxOn == true)
					{
						((ImageView)v).setImageDrawable(mCheckboxOff);
						boxOn = false;
						GuildEditForumActivity.this.setSticky(false);
					}
					else
					{
						((ImageView)v).setImageDrawable(mCheckboxOn);
						boxOn = true;
						GuildEditForumActivity.this.setSticky(true);
					}
				}
			});
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.setMargins(pad, pad, pad, pad);
			lockedBtn.setLayoutParams(layoutParams);
			lockedBox.addView(lockedBtn);

			mainLayout.addView(lockedBox);
		}
		
		// Create button for editing thread/forum
		
		LinearCellView editThreadBox = new LinearCellView(this);

		editThreadBox.setPadding(0, pad, 0, pad);
		
		Button editThread = new Button(this);
		editThread.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		editThread.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		
		if(mIsEditThread)
		{
			editThread.setText(Translator.translate("Edit Thread"));
		}
		else
		{
			editThread.setText(Translator.translate("Edit Forum"));
		}
		
		// Reads the title field at click time and routes to the thread or the forum update,
		// depending on the mode.
		editThread.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(mIsEditThread)
				{
					editThread(((TextView)titleEdit).getText().toString());
				}
				else
				{
					editForum(((TextView)titleEdit).getText().toString());
				}
			}
		});
		editThread.setTypeface(ValorTypeface.getTrajan());
		editThread.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(pad, pad, pad, pad);
		editThread.setLayoutParams(layoutParams);

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		editThreadBox.setLayoutParams(layoutParams);

		editThreadBox.addView(editThread);
		mainLayout.addView(editThreadBox);
		
		////////////////////////////////////////////////
		// delete
		
		LinearCellView deleteThreadBox = new LinearCellView(this);
		deleteThreadBox.setBottomDivider(false);

		deleteThreadBox.setPadding(0, pad, 0, pad);
		
		Button deleteThread = new Button(this);
		deleteThread.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		deleteThread.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
		// Bottom padding is 2 pixels scaled by CompatibilityTester.compatibilityRatio, cast down
		// to an int.
		deleteThread.setPadding(0, 0, 0, (int)(2 * CompatibilityTester.compatibilityRatio));
		
		if(mIsEditThread)
		{
			deleteThread.setText(Translator.translate("Delete Thread"));
		}
		else
		{
			deleteThread.setText(Translator.translate("Delete Forum"));
		}
		
		// The delete request is sent on the first tap; this class has no confirmation step.
		deleteThread.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				deleteThreadOrForum();
			}
		});
		deleteThread.setTypeface(ValorTypeface.getTrajan());
		deleteThread.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
		
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(pad, pad, pad, pad);
		deleteThread.setLayoutParams(layoutParams);

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		deleteThreadBox.setLayoutParams(layoutParams);

		deleteThreadBox.addView(deleteThread);
		mainLayout.addView(deleteThreadBox);
		
		
		return mainLayout;
	}
	
	private void setTitle(String title)
	{
		mTitle = title;
	}
	
	/**
	 * Called by the Locked checkbox listener, so mIsLocked always matches the image shown.
	 */
	private void setLocked(boolean locked)
	{
		mIsLocked = locked;
	}
	
	private void setSticky(boolean sticky)
	{
		mIsSticky = sticky;
	}
	
	private void editThread(String titleText)
	{
		mTitle = titleText;
		
		// A null or empty title gets an error dialog and nothing is sent, though the typed text
		// has already replaced mTitle.
		if (mTitle == null || mTitle.length() == 0) 
		{
			Bundle bundle = new Bundle();
			bundle.putString("body", "Please add Title");
			this.showDialog(ValorDialog.ERROR, bundle);
		}
		else 
		{	
			HashMap<String,Object> hash = new HashMap<String,Object>();
			hash.put("title", mTitle);
			hash.put("locked", (mIsLocked ? "1" : "0"));
			hash.put("sticky", (mIsSticky ? "1" : "0"));
			hash.put("topic_id", mTopicId);
			hash.put("forum_id", mForumId);
			// The guild id comes from the current user's guild model, so a user with a guild must
			// be available here.
			hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
			
			// close_on_success and new_intent (the forum list activity class) go in the same map
			// as the request fields and are passed to Connection with them.
			hash.put("close_on_success", true);

			hash.put("new_intent", GuildForumActivity.class);
			
			Connection c = new Connection(this, "base_server", "topics/update", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,c);
		}
	}
	
	private void editForum(String forumText)
	{
		mTitle = forumText;
		
		if (mTitle == null || mTitle.length() == 0) 
		{
			Bundle bundle = new Bundle();
			bundle.putString("body", "Please add Title");
			this.showDialog(ValorDialog.ERROR, bundle);
		}
		else 
		{	
			HashMap<String,Object> hash = new HashMap<String,Object>();

			// Forum updates use forum_-prefixed keys and send a fixed description, since the
			// screen has no description field. They also add the user's login, and unlike thread
			// updates they send no sticky flag and no close_on_success.
			hash.put("forum_title", mTitle);
			hash.put("forum_description", "nada");
			hash.put("forum_locked", (mIsLocked ? "1" : "0"));
			
			hash.put("forum_id", mForumId);
			hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
			
			hash.put("new_intent", GuildForumActivity.class);
			hash.put("login", delegate.getUser_2().getLogin());
			
			Connection c = new Connection(this, "base_server", "forums/update", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
		}		
	}
	
	private void deleteThreadOrForum()
	{
		HashMap<String,Object> hash = new HashMap();
		
		// The target id key differs by mode: topic_id for a thread, id for a forum; both modes
		// then add the guild id and login.
		if (mIsEditThread)
		{
			hash.put("topic_id", mTopicId);
		}
		else
		{
			hash.put("id", mForumId);
		}
		
		hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		hash.put("login", delegate.getUser_2().getLogin());
	
		
		Connection c;	
		
		if (mIsEditThread)
		{
			c = new Connection(this, "base_server", "topics/destroy", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
		}
		else
		{
			c = new Connection(this, "base_server", "forums/destroy", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
		}
		
		// The result and mFinished are set right after the request is queued, without waiting for
		// the server's reply; the screen closes on its next onResume.
		this.setResult(RESULT_OK);
		mFinished = true;
	}
}
