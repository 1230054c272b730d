/*
 * Shows a form for creating a guild forum: a title field, a Locked checkbox and a Create Forum
 * button, placed under a title bar and a divider. onCreate reads the forum_id extra and builds the
 * adapter, then calls doLayout, which builds the form in getForumCreateView and hands it on
 * through mCellLayout to setLayout. The title and locked state are kept in mTitle and mIsLocked,
 * which the key and click listeners update. Tapping the button copies the field text into mTitle
 * and calls createNewForum, which checks the title and sends the fields through callRequest with
 * the adapter.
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

public class GuildForumCreateActivity extends PMActivity {

	/**
	 * Title sent to the server; set on Enter in the field and replaced by the field's text when
	 * the create button is tapped.
	 */
	private String mTitle;
	/**
	 * Mirrors the checkbox and is sent as 1 or 0.
	 */
	private boolean mIsLocked;
	/**
	 * Passed to callRequest with the create request.
	 */
	private GuildForumAdapter mAdapter;
	/**
	 * Optional forum id from the launching intent; it is added to the request only when it is not
	 * null.
	 */
	private String mForumId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// While mStartingIntro is set, this setup is skipped, so the fields stay null and no form
		// is built here.
		if (!mStartingIntro)
		{
			Intent i = getIntent();
			// getExtras returns null when the intent carries no extras, so the launching intent
			// must supply a bundle; a bundle without forum_id leaves mForumId null.
			Bundle b = i.getExtras();
			
			mForumId = b.getString("forum_id");
			
			mAdapter = new GuildForumAdapter(this);
			
			doLayout();
		}
	}
	
	
	@Override
	protected void doLayout() {

		// Children go into mContentView in this order: title bar, divider, then the form, which
		// reaches setLayout through mCellLayout and is not added here directly.
		super.doLayout();
		
		mTitleBar = new TitleBar(this, Translator.translate("Create Forum"), PMTime.timeDelta);
        mContentView.addView(mTitleBar);   
        
	    mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
	    
	    // setup the content body
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));

		mContentView.addView(div);
		
		// mCellLayout must be assigned before setLayout is called.
		mCellLayout = getForumCreateView();
		
		setLayout();
		
	}

	private LinearLayout getForumCreateView()
	{
		LinearLayout mainLayout = new LinearLayout(this);
		// Weight 1 lets the form take the spare height when its parent is a LinearLayout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mainLayout.setLayoutParams(lp);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		LinearCellView titleRow = new LinearCellView(this);
		titleRow.setOrientation(LinearLayout.VERTICAL);
		titleRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		titleRow.setPadding(0, pad, 0, pad);

		TextView title = new TextView(this);
		title.setText(Translator.translate("Title"));
		title.setTypeface(ValorTypeface.getTrebuchet());
		title.setTextColor(getResources().getColor(R.color.newScrollColor));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		title.setPadding(pad, pad, pad, pad / 2);

		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		title.setLayoutParams(titleParams);
		titleRow.addView(title);


		// Overrides onKey to catch Enter. The base handling runs first and its result is ignored.
		// Only an Enter key-down reports the event as consumed.
		final ValorEditText titleEdit = new ValorEditText(this){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				super.onKey(v, keyCode, event);
				boolean consumed = false;
            	if(event.getAction() == KeyEvent.ACTION_DOWN) {
            		switch (keyCode) {
            		case KeyEvent.KEYCODE_ENTER:
            			// Enter stores the text as mTitle. The create button reads the field again
            			// when tapped.
            			String title = getText().toString();
            			setTitle(title);
            			consumed = true;
            			break;
            		}
            	}
				return consumed;

			}
		};
		LinearLayout.LayoutParams titleEditParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		titleEditParams.setMargins(pad, pad / 2, pad, pad);
		titleEdit.setLayoutParams(titleEditParams);
		titleRow.addView(titleEdit);
		mainLayout.addView(titleRow);


		LinearCellView lockedRow = new LinearCellView(this);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lockedRow.setPadding(0, pad, 0, pad);
		lockedRow.setLayoutParams(rowParams);
		TextView locked = new TextView(this);
		locked.setText(Translator.translate("Locked"));
		locked.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		locked.setTextColor(getResources().getColor(R.color.newScrollColor));
		locked.setTypeface(ValorTypeface.getTrebuchet());

		// Weight 1 on the label and 0 on the checkbox push the checkbox to the right end of the
		// row.
		LinearLayout.LayoutParams lockedParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		lockedParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		lockedParams.setMargins(pad, pad, pad, pad);
		locked.setLayoutParams(lockedParams);
		lockedRow.addView(locked);
		// The new checkbox starts off, so the stored flag starts off with it.
		setLocked(false);
		ImageButton select = new ImageButton(this);
		select.setBackgroundDrawable(null);
		select.setImageDrawable(ImageManager.getImageDrawable(this, "checkbox_off_btn"));
		select.setOnClickListener(new View.OnClickListener() {
			// Each tap flips this listener-local state along with the image. For example: tap, the
			// on image shows and mIsLocked is true; tap again, the off image shows and it is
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
		
		LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		selectParams.setMargins(pad, pad, pad, pad);
		selectParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		select.setLayoutParams(selectParams);
		
		lockedRow.addView(select);
		mainLayout.addView(lockedRow);
		
		
		LinearCellView createForumRow = new LinearCellView(this);
		createForumRow.setBottomDivider(false);
        createForumRow.setPadding(0, pad, 0, pad);
		createForumRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		Button createForum = new Button(this);
		createForum.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		// This label is set without Translator, unlike the title bar and row labels.
		createForum.setText("Create Forum");
		createForum.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		
		// White shadow at alpha 77 of 255, offset one pixel down with a radius of 0.1.
		createForum.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
		final ValorEditText titleEditFinal = titleEdit;
		createForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is always read, so the current text is used as the title.
				mTitle = titleEditFinal.getText().toString();
				createNewForum();
			}
		});
		createForum.setTypeface(ValorTypeface.getTrajan());

		LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		createParams.setMargins(0, pad, 0, pad);
		createForum.setLayoutParams(createParams);
		createForumRow.addView(createForum);
		mainLayout.addView(createForumRow);
		
		
		return mainLayout;
	}
	
	private void setTitle(String title)
	{
		mTitle = title;
	}
	
	private void setLocked(boolean locked)
	{
		mIsLocked = locked; 
	}
	
	private void createNewForum()
	{
		// The parent's click handling runs with a null view before the check, so it runs even when
		// the title is rejected.
		super.onClick(null);
		
		// A null or empty title is rejected here.
		if (mTitle == null || mTitle.length() == 0) {
			Bundle b = new Bundle();
			b.putString("body", "Please add Title");
			// The dialog takes its message from the bundle's body key.
			showDialog(ValorDialog.ERROR, b);
		} 
		else {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put("forum_title", mTitle);
			
			// Locked is sent as an Integer, 1 or 0.
			hash.put("forum_locked", (mIsLocked?1:0));
			if (mForumId != null) {
				hash.put("forum_id", mForumId);
			}
			// The form has no description field, so a fixed string is sent.
			hash.put("forum_description", "iono");
			// group_id comes from the current user's guild model, so a user with a guild model
			// must be present.
			hash.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
			
			hash.put("close_on_success", 1);
			
			// The path forums/create is appended to the base server URL stored in the Settings
			// preferences; mode 0 is MODE_PRIVATE.
			SharedPreferences settings = getSharedPreferences("Settings", 0);
			String baseurl = settings.getString("base_server", "");
			callRequest(baseurl + "forums/create", hash, true, mAdapter);
		}

	}

}
