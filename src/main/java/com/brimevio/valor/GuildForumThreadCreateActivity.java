/*
 * Shows a form for starting a thread in a guild forum. It has title and description fields, Locked
 * and Sticky checkboxes, and a row with a Create Thread button and BBButtons bound to the
 * description field. onCreate reads the forum_id extra, creates the adapter and loads it with the
 * delegate's data list. doLayout adds the title bar and divider and passes the form through
 * mCellLayout to setLayout. getStringOptionView builds each text row with a field tagged
 * edit_text, which getForumCreateView finds again by that tag. getBooleanOptionView builds each
 * checkbox row around a listener from the caller. Tapping the button reads both fields and calls
 * createNewThread, which checks them and posts the fields to topics/create.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildForumThreadCreateActivity extends PMActivity {

	/**
	 * Set on Enter in their fields; createNewThread replaces both with the fields' current text.
	 */
	private String mTitle;
	private String mDesc;
	/**
	 * Mirror the checkboxes through the row listeners and are sent as the strings "1" or "0".
	 */
	private boolean mIsLocked;
	private boolean mIsSticky;
	/**
	 * Typed as Adapter and given the delegate's data list in onCreate; callRequest takes it as its
	 * first argument.
	 */
	private Adapter mAdapter;
	private String mForumId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// While mStartingIntro is set, this setup is skipped and the fields stay null.
		if (!mStartingIntro) {
			Intent i = getIntent();
			Bundle b = i.getExtras();
			mForumId = b.getString("forum_id");

			mAdapter = new GuildForumAdapter(this);
			mAdapter.updateData(delegate.getDatalist(), false);
		}

	}

	@Override
	protected void doLayout() {

		// Children go into mContentView in this order: title bar, divider, then the form, which
		// reaches setLayout through mCellLayout.
		super.doLayout();

		mTitleBar = new TitleBar(this, Translator.translate("Create Thread"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

		// setup the content body
		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));

		mContentView.addView(titleDiv);

		mCellLayout = getForumCreateView();

		setLayout();
	}

	/**
	 * Builds a vertical cell with a label over an edit field. text fills in the field only when it
	 * is not null. Each cell holds one field tagged edit_text, so findViewWithTag on the returned
	 * cell finds that field.
	 */
	private LinearLayout getStringOptionView(String labelText, String text) {
		final LinearCellView ret = new LinearCellView(this);
		ret.setOrientation(LinearLayout.VERTICAL);
		ret.setPadding(0, pad, 0, pad);

		TextView label = new TextView(this);
		label.setText(labelText);
		label.setTypeface(ValorTypeface.getTrebuchet());
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		label.setTextColor(getResources().getColor(R.color.newScrollColor));

		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		label.setPadding(pad, pad, pad, pad / 2);
		label.setLayoutParams(titleParams);
		ret.addView(label);

		final ValorEditText textEdit = new ValorEditText(this);
		if (null!=text)
		{
			textEdit.setText(text);
		}
		
		LinearLayout.LayoutParams titleEditParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleEditParams.setMargins(pad, pad / 2, pad, pad);
		textEdit.setLayoutParams(titleEditParams);
		// getForumCreateView reaches the field only through this tag; changing it makes those
		// lookups return null.
		textEdit.setTag("edit_text");
		ret.addView(textEdit);

		return ret;
	}
	
	/**
	 * Builds a row with a label on the left and a checkbox showing the off image on the right. The
	 * caller's listener owns the checked state and must swap the image itself.
	 */
	private LinearLayout getBooleanOptionView(String text, View.OnClickListener listener)
	{
		final LinearCellView ret = new LinearCellView(this);
		ret.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams lockedRowParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ret.setLayoutParams(lockedRowParams);

		TextView textTV = new TextView(this);
		textTV.setText(text);
		textTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		textTV.setTypeface(ValorTypeface.getTrebuchet());
		textTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		textViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		textTV.setLayoutParams(textViewParams);
		ret.addView(textTV);

		ImageButton checkboxButton = new ImageButton(this);
		checkboxButton.setBackgroundDrawable(null);
		checkboxButton.setImageDrawable(ImageManager.getImageDrawable(this, "checkbox_off_btn"));

		checkboxButton.setOnClickListener(listener);

		LinearLayout.LayoutParams lockedParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		lockedParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		lockedParams.bottomMargin = pad;
		lockedParams.topMargin = pad;
		checkboxButton.setLayoutParams(lockedParams);
		ret.addView(checkboxButton);
		return ret;
	}

	private LinearLayout getForumCreateView() {
		final LinearLayout mainLayout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1);
		mainLayout.setLayoutParams(params);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// The field starts with mTitle's text when mTitle is not null.
		final LinearLayout titleRow = getStringOptionView(Translator.translate("Title"), mTitle);
		ValorEditText v = (ValorEditText) titleRow.findViewWithTag("edit_text");
		// This is a plain OnKeyListener, so it calls the shared ValorEditText.onKeyImpl itself
		// first. An Enter key-down stores the text and is consumed; other keys are not.
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				ValorEditText.onKeyImpl(v.getContext(), (TextView)v, keyCode, event);
				boolean consumed = false;
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						String title = ((TextView)v).getText().toString();
						setTitle(title);
						consumed = true;
						break;
					}
				}
				return consumed;
			}
		});
		mainLayout.addView(titleRow);
		
		// The new checkboxes start off, so the stored flags start off with them.
		setLocked(false);
		setSticky(false);
		final LinearLayout lockedRow = getBooleanOptionView(Translator.translate("Locked"), new View.OnClickListener() {
			// Each listener keeps its own boxOn, so the Locked and Sticky boxes toggle
			// independently. For example, two taps leave the off image showing and mIsLocked
			// false.
			boolean boxOn = false;
			@Override
			public void onClick(View v) {
				if (!boxOn) {
					((ImageButton) v).setImageDrawable(ImageManager.getImageDrawable(v.getContext(),
							"checkbox_on_btn"));
					boxOn = true;
					setLocked(true);
				}
				else {
					((ImageButton) v).setImageDrawable(ImageManager.getImageDrawable(v.getContext(),
							"checkbox_off_btn"));
					boxOn = false;
					setLocked(false);
				}
			}
		});
		mainLayout.addView(lockedRow);

		
		final LinearLayout stickyRow = getBooleanOptionView(Translator.translate("Sticky"), new View.OnClickListener() {
			boolean boxOn = false;
			@Override
			public void onClick(View v) {
				if (!boxOn) {
					((ImageButton) v).setImageDrawable(ImageManager.getImageDrawable(v.getContext(),
							"checkbox_on_btn"));
					boxOn = true;
					setSticky(true);
				}
				else {
					((ImageButton) v).setImageDrawable(ImageManager.getImageDrawable(v.getContext(),
							"checkbox_off_btn"));
					boxOn = false;
					setSticky(false);
				}
			}
		});
		mainLayout.addView(stickyRow);
		
		
		// The description field starts with mDesc's text when mDesc is not null, and Enter stores
		// its text through setDesc.
		final LinearLayout descRow = getStringOptionView(Translator.translate("Description"), mDesc);
		ValorEditText descEdit = (ValorEditText) descRow.findViewWithTag("edit_text");
		descEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				ValorEditText.onKeyImpl(v.getContext(), (TextView)v, keyCode, event);
				boolean consumed = false;
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						String desc = ((TextView)v).getText().toString();
						setDesc(desc);
						consumed = true;
						break;
					}
				}
				return consumed;
			}
		});
		mainLayout.addView(descRow);


		// button row: create thread button plus bb buttons
		final LinearCellView buttonRow = new LinearCellView(this);

		buttonRow.setBottomDivider(false);
		buttonRow.setPadding(0, pad, 0, pad);

		LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
		buttonRow.setLayoutParams(buttonRowParams);

		Button createThread = new Button(this);
		createThread.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mid_brown_btn"));
		createThread.setText("Create Thread");
		createThread.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		createThread.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
		createThread.setTypeface(ValorTypeface.getTrajan());
		// The title field is fetched again by tag into a final local that the click listener can
		// capture.
		final ValorEditText titleEdit = (ValorEditText) titleRow.findViewWithTag("edit_text");
		final ValorEditText descEditFinal = descEdit;
		createThread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are read at tap time, so text typed without pressing Enter is still
				// sent.
				createNewThread(titleEdit.getText().toString(), descEditFinal.getText().toString());
			}
		});

		LinearLayout.LayoutParams createThreadParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		createThreadParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		createThreadParams.leftMargin = pad;
		createThread.setLayoutParams(createThreadParams);
		buttonRow.addView(createThread);
		// push bb buttons to right side
		View pusher = new View(this);
		// Width pad plus weight 1: the spacer takes all spare width, and at least pad, between the
		// button and the BBButtons.
		LinearLayout.LayoutParams pusherParams = new LinearLayout.LayoutParams(pad, LayoutParams.FILL_PARENT, 1);
		buttonRow.addView(pusher, pusherParams);
		
		// BBButtons is given the description field, not the title field.
		final BBButtons bbButtons = new BBButtons(this, descEdit);
		LinearLayout.LayoutParams bbButtonsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bbButtonsParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		bbButtonsParams.rightMargin = pad;
		bbButtons.setLayoutParams(bbButtonsParams);
		buttonRow.addView(bbButtons);
		mainLayout.addView(buttonRow);

		return mainLayout;
	}

	private void setTitle(String title) {
		mTitle = title;
	}

	private void setDesc(String desc) {
		mDesc = desc;
	}

	private void setLocked(boolean locked) {
		mIsLocked = locked;
	}

	private void setSticky(boolean sticky) {
		mIsSticky = sticky;
	}

	private void createNewThread(String title, String description) {

		// The parent's click handling runs with a null view before the checks, so it runs even
		// when a check fails.
		super.onClick(null);

		// The passed text replaces whatever Enter had stored.
		mTitle = title;
		mDesc = description;

		// The title is checked first, so with both fields empty only the title error shows. Text
		// made only of spaces passes either check.
		if (mTitle == null || mTitle.length()==0) {
			Bundle b = new Bundle();
			b.putString("body", "Please add Title");
			showDialog(ValorDialog.ERROR, b);
		} 
		else if (mDesc == null ||mDesc.length()==0) {
			Bundle b = new Bundle();
			b.putString("body", "Please add Description");
			showDialog(ValorDialog.ERROR, b);
		} 
		else {
			
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put("title", mTitle);
			hash.put("body", mDesc);
			// Locked and sticky are sent as the strings "1" or "0", while close_on_success below
			// is the Integer 1.
			hash.put("locked", (mIsLocked ? "1" : "0"));
			hash.put("sticky", (mIsSticky ? "1" : "0"));

			if (mForumId != null) {
				hash.put("forum_id", mForumId);
			}
			hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
			// group_id and login come from the current user, so a user with a guild model must be
			// present.
			hash.put("login", delegate.getUser_2().getLogin());
			hash.put("close_on_success", 1);

			// The path topics/create is appended to the base server URL stored in the Settings
			// preferences.
			SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
			String baseurl = settings.getString("base_server", "");

			callRequest(mAdapter, baseurl + "topics/create", hash, true);
		}

	}

}
