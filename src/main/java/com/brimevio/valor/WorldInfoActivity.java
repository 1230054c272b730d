/*
 * Full-screen page showing the details of one world and letting the player abandon it or start it
 * over. The world id and rows come from the launching intent's "extra" map or, failing that, from
 * the "all_worlds_details" entry of the shared datalist, in which case the world is treated as new
 * and no buttons are shown. Each button opens a confirmation dialog, dialogReceiver turns the
 * confirmed choice into a server request answered through WorldInfoAdapter, and that adapter
 * reports back through displayPopupWithError or by storing "start_over_wid", which makes onResume
 * close the page.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class WorldInfoActivity extends PMActivity implements OnClickListener
{
	/**
	 * Created anew for each confirmed dialog and handed to the request sent from there, so
	 * responses reach WorldInfoAdapter.
	 */
	public WorldInfoAdapter mAdapter;
	

	
	/**
	 * Shown in the title and sent as "wid"; replaced by the intent's "worldID" when extras exist.
	 */
	protected String worldId = "1";
	/**
	 * Rows of key/value maps shown as text cells; stays null when neither the intent nor the
	 * datalist supplies them.
	 */
	ArrayList<HashMap<String, Object>> worldData;
	/**
	 * Set when the rows came from the datalist rather than the intent, which keeps the abandon and
	 * start over buttons off the page.
	 */
	private	boolean	newWorld = false;
	private static final String START_OVER_TAG = "BUTTON_START_OVER";
	private static final String ABANDON_TAG = "BUTTON_ABANDON";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When mStartingIntro is set, none of this page's content is built.
		if(!mStartingIntro)
		{
			//figure out which world was clicked
			if(getIntent().getExtras() != null)
			{
				// The extras must hold a serializable HashMap under "extra" with "data" and
				// "worldID"; a missing "worldID" throws on toString.
				HashMap<String,Object> data = (HashMap<String, Object>)getIntent().getExtras().getSerializable("extra");
				worldData = (ArrayList<HashMap<String, Object>>)data.get("data");
				worldId = data.get("worldID").toString();
			}
			// Flags are set before doLayout runs; showSettings passes the same flags, inverted, to
			// SettingsActivity as its hide extras.
			addSystemMenu = false;
			addTopBar = false;
			addChatBar = false;
			addBottomBar = false;
			showTutorialOkay = false;
			doLayout();
		}
	}
	
	public void showSettings()
	{
	    Intent i;
	    i = new Intent(this, SettingsActivity.class);
	    i.putExtra("hide_bottom_bar", !addBottomBar);
	    i.putExtra("hide_top_bar", !addTopBar);
	    i.putExtra("hide_chat_bar", !addChatBar);
	    i.putExtra("hide_system_menu", !addSystemMenu);
        startActivity(i);
	}
	
	@Override
	protected void doLayout()
	{
		super.doLayout();
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
		
		// now add our content
        mTitleBar = new TitleBar(this, "World " + worldId, PMTime.timeDelta);
        mContentView.addView(mTitleBar);
		
		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(titleDiv);
		
		// Fallback lookup by id; once "world" exists, its "all_worlds_details" map must exist too,
		// since get is called on it directly.
		if(worldData == null)
		{
			HashMap<String, Object> dataList=delegate.getDatalist();
			HashMap<String, Object> worldInfo=(HashMap<String,Object>)dataList.get("world");
			if(worldInfo!=null)
			{
				HashMap<String,Object> allWorldInfo=(HashMap<String, Object>)worldInfo.get("all_worlds_details");
				worldData=(ArrayList<HashMap<String,Object>>)allWorldInfo.get(worldId);
				newWorld = true;
			}
		}
		if(worldData!=null)
		{
			// Every pair in every map becomes its own cell, in HashMap iteration order, which is
			// not the order the pairs were added.
			for(HashMap<String,Object> m : worldData)
			{
				for(String keyItems : m.keySet())
				{
					TextCell	textCell;
					
					textCell = new TextCell(this, false, null, false, -1);
					// A pair keyed by the empty string shows its value alone on the left; any
					// other key becomes the left text and its value the right, e.g. {"Speed": 2}
					// shows Speed on the left and 2 on the right.
					if("".equals(keyItems))
					{
						textCell.setLeftText(m.get(keyItems).toString());
					}
					else
					{
						textCell.setLeftText(keyItems);
						textCell.setRightText(m.get(keyItems).toString());
					}
					textCell.setArrowVisibility(View.GONE);
					textCell.setTextColor(0xFF000000);
					mCellLayout.addView(textCell);
				}
			}
		}
		
		// only create the abandon and start over  buttons if the world has already been counted as an existing world
		if(worldData != null && newWorld == false)
		{
			// Three equal-weight empty views around the two columns spread them evenly across the
			// width.
			LinearLayout abandonStartOverBox = new LinearLayout(this);
			abandonStartOverBox.setOrientation(LinearLayout.HORIZONTAL);
			abandonStartOverBox.setPadding(0 , pad, 0 , pad);
			
			// add filler view
			abandonStartOverBox.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
			View abandonColumn = createButtonColumn("Abandon", ABANDON_TAG, "Committing this action will delete this world from your world selection screen and you will no longer be able to enter it.");
			abandonStartOverBox.addView(abandonColumn);
			
			// add filler view
			abandonStartOverBox.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
			View startOverColumn = createButtonColumn("Start Over", START_OVER_TAG, "You will begin anew in this worlds as a primitive city under beginner's protection.");
			abandonStartOverBox.addView(startOverColumn);
			
			// add filler view
			abandonStartOverBox.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
			
			mCellLayout.addView(abandonStartOverBox);
		}
		setLayout();
	}
	
	/**
	 * Builds a vertical column of a pressable button over five lines of text; both columns use the
	 * same start over images, and the tag set here is what onClick switches on.
	 */
	private View createButtonColumn(String buttonText, String buttonTag, String columnText)
	{
		LinearLayout	abandonColumn;
		
		abandonColumn = new LinearLayout(this);
		abandonColumn.setOrientation(LinearLayout.VERTICAL);
		abandonColumn.setPadding(0 , pad, 0 , pad);

		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// first add the button, as is in xml, do the same here;
		Button	aButton;

		aButton = new Button(this);
		StateListDrawable abandonButtonDrawable = new StateListDrawable();

		// The pressed image is added before the wildcard because a StateListDrawable uses the
		// first matching state and the wildcard matches every state.
		abandonButtonDrawable.addState(new int[] {android.R.attr.state_pressed}, ImageManager.getImageDrawable(this, "start_over_btn_d"));

		abandonButtonDrawable.addState(StateSet.WILD_CARD, ImageManager.getImageDrawable(this, "start_over_btn"));
		aButton.setBackgroundDrawable(abandonButtonDrawable);
		aButton.setText(buttonText);
		aButton.setTextColor(0xFF000000);
		aButton.setTag(buttonTag);
		aButton.setOnClickListener(this);
		aButton.setTypeface(ValorTypeface.getTrajan());
		aButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		LinearLayout.LayoutParams ingameButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		ingameButtonParams.setMargins(pad, pad, pad, pad);
		aButton.setLayoutParams(ingameButtonParams);
        abandonColumn.addView(aButton);

		TextView	text;
        // now we add the text below
        text = new TextView(this);
        text.setText(columnText);
        text.setTextColor(0xFF000000);
        text.setTypeface(ValorTypeface.getTrebuchet());
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMargins(pad, pad, pad, pad);
        text.setLayoutParams(textParams);
        // Fixed at five lines so both columns keep the same height whatever their text length.
        text.setLines(5);
        abandonColumn.addView(text);
        
        return(abandonColumn);
	}
	
	@Override
	public void requestAction(HashMap<String, Object> hashMap)
	{
		super.requestAction(hashMap);
	}

	public void onClick(View v)
	{
		if(v != null)
		{
			// Only the two buttons built by createButtonColumn register this listener, so the tag
			// is one of the two constants.
			String tag = v.getTag().toString();
			if(tag.equals(ABANDON_TAG))
			{
				// show popup to confirm abandon decision
				Bundle	args = new	Bundle();
		        args.putString("title", "WARNING");
		        args.putString("body", "You will lose this World forever if you Abandon it!");
		        args.putString("image", "sad");
		        // This label is what dialogReceiver compares to pick the request, so renaming it
		        // means changing that check as well.
		        args.putString("button", "Abandon");
		        showDialog(ValorDialog.CUSTOM, args);
			}
			else if(tag.equals(START_OVER_TAG))
			{
				Bundle	args = new	Bundle();
		        args.putString("title", "WARNING");
		        args.putString("body", "You must have exactly one city and you may not restart again for 14 days.");
		        args.putString("image", "sad");
		        args.putString("button", "Start Over");
		        showDialog(ValorDialog.CUSTOM, args);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(!mStartingIntro)
		{
			HashMap<String, Object> values = delegate.getDatalist();
			// WorldInfoAdapter stores this key when the server says the world can start over, so
			// coming back here afterwards closes the page.
			if(values.containsKey("start_over_wid"))
			{
				finish();
			}
		}
	}
	
	@Override
	public void dialogReceiver(Bundle bundle)
	{
		super.dialogReceiver(bundle);
		// Requests go out only while mDialogCancelled is false.
		if(!mDialogCancelled)
		{
			mAdapter = new WorldInfoAdapter(this);
			if (bundle.getCharSequence("button").equals("Start Over"))
			{
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("wid",worldId);
				data.put("close_on_success", 1);
				// The response's "start_over" block is read by WorldInfoAdapter, which stores
				// start_over_wid when can_start_over is 1 or shows misc_text through
				// displayPopupWithError when it is 0.
				Connection connection = new Connection(mAdapter, "base_server", "village/start_over" , data);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
			else if(bundle.getCharSequence("button").equals("Abandon"))
			{
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("close_on_success", "1");
				data.put("wid", worldId);
				// WorldInfoAdapter removes each id in a returned "worlds_deleted" list from the
				// datalist's all_worlds_details map.
				Connection connection = new Connection(mAdapter, "base_server", "api/delete_world" , data);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
		}
	}
	
	/**
	 * Sends the start over request for this world with a fixed direction
	 */
	protected void callSecondStartOverApi()
	{
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("wid",worldId);
		data.put("close_on_success", "1");
		
		data.put("direction", 4);

		Connection connection = new Connection(mAdapter, "base_server", "api/start_over" , data);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Show a popup with an error message 
	 */
	protected void displayPopupWithError(String errorMessage)
	{
		// Reuses the custom warning dialog with the server's text; its "Ok" label matches neither
		// branch in dialogReceiver.
		Bundle	args = new	Bundle();
        args.putString("title", "WARNING");
        args.putString("body", errorMessage);
        args.putString("image", "sad");
        args.putString("button", "Ok");
        showDialog(ValorDialog.CUSTOM, args);
	}
}
