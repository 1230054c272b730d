/*
 * Shows a paged world picker: one page per world in a DragableSpace, with the joined worlds first
 * and then worlds the user has not joined. A header shows the name, number and population of the
 * current page, and a bottom button either returns to a joined world or starts a new one.
 * setupLayout builds every view and availableWorlds in the same order, so page index i and list
 * index i describe the same world; it then posts a task that moves to the default page and calls
 * setLayout, which reads the current page. The compass overlay picks a start direction, and
 * requestAction moves on to the village screen when the server answers.
 */
package com.brimevio.valor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Common;
import com.brimevio.valor_utils.FlagManager;
import com.brimevio.valor_utils.SettingsManager;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.acra.ErrorReporter;

/**
 * The fields mFrame, delegate, pmAdapter, contentWidth, borderLimit, pad, canGoBack, addSystemMenu
 * and mStartingIntro are used here without being declared in this class, so they are inherited
 * state from PMActivity.
 */
public class WorldsActivity extends PMActivity
{
    /**
     * Built in onCreate and put into pmAdapter there and again before a return-button request; it
     * is handed to every Connection this screen opens.
     */
    Adapter mAdapter;
	private ImageView leftArrow;
	private ImageView rightArrow;
	/**
	 * Pager of world pages; setupLayout adds exactly one page per availableWorlds entry, in list
	 * order, so getCurrentScreen() can index that list directly.
	 */
	private DragableSpace worlds;
	private ImageView chooseLocation;
	
	private ImageView gears;
	/**
	 * Index of the gear frame shown while dragging; setupLayout resets it to 0 and scrolledBy
	 * keeps it in the range 0..7.
	 */
	private int gearFrame;
	
	private FrameLayout enterButtonLayout;
	private ImageView enterButton;
	private ImageView enterText;
	/**
	 * Link of the current announcement; when it is null the announcement button gets the same tag
	 * as the close button.
	 */
	private String mUrl;
	
	/**
	 * Rebuilt by every setupLayout: entries with isNewWorld false come first, followed by entries
	 * for worlds the user has not joined.
	 */
	ArrayList<WorldData> availableWorlds;
	
	private ImageView infoButton;
	
	/**
	 * Entry for the page on screen, set by setLayout; the arrow checks in onClick compare it by
	 * identity with the first and last list entries.
	 */
	private WorldData currentWorldData;
	
	/**
	 * Number of pages built, equal to availableWorlds.size() once setupLayout has finished;
	 * updateArrows uses it to find the last page.
	 */
	int numberOfWorlds;
	private TextView worldNumber;
	private TextView popNumber;
	private TextView worldName;

	/**
	 * Border image of the announcement panel, hidden by onBackPressed.
	 */
	private ImageView border;
	
	/**
	 * True while the compass overlay is shown; it stops setLayout from making the arrows visible
	 * again, and onBackPressed clears it.
	 */
	private boolean inCompassLayout;
	/**
	 * Task that selects the default page; onDestroy removes it from the pager's queue so it cannot
	 * run once teardown has started.
	 */
	private Runnable mRunnable;
	
	private FrameLayout announcementFrame;
	/**
	 * Set by onResume when the datalist holds start_over_wid; it makes setupLayout open the
	 * compass right away and makes enterNewWorld call api/start_over for that world.
	 */
	private boolean mDoCompassLayoutForStartOver = false;
	/**
	 * Read from the starting intent; when true, setupLayout replaces the saved-world default with
	 * a randomly chosen page.
	 */
	private boolean mFocusOnRandomDefaultWorld = false;
	
	/**
	 * Codes sent as "direction" in the enter-world request; onClick maps the compass tags nw, ne,
	 * sw, se and random onto them.
	 */
	protected static final int DIRECTION_NW = 0;
	protected static final int DIRECTION_NE = 1;
	protected static final int DIRECTION_SW = 2;
	protected static final int DIRECTION_SE = 3;
	protected static final int DIRECTION_RANDOM = 4;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{		
        super.onCreate(savedInstanceState);
        
        // While the intro is running, setup stops here and leaves mAdapter and mFrame null;
        // onResume and onDestroy test the same flag before they touch them.
        if (mStartingIntro) {return;}
        
        if (getIntent().getExtras() != null)
        {
	        // getBoolean yields false when the key is absent, so only an explicit true turns on
	        // the random focus.
	        mFocusOnRandomDefaultWorld = getIntent().getExtras().getBoolean("focus_on_random_default_world");
        }
        
        // Create our Adapter.
        mAdapter = new Adapter(this);
        pmAdapter = mAdapter;
        
        // creating Frame, which sits over contentView and contains border pieces
        mFrame = new FrameLayout(this);
        // mFrame is the root view; each setupLayout empties it, refills it and installs it as the
        // content view.
        mFrame.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    
    @Override
    public void onResume() 
    {
    	super.onResume(); 
    	if (mStartingIntro) {return;}
    	
    	// Only the presence of the key matters here; enterNewWorld later reads its value as the
    	// world id.
    	if (delegate.getDatalist().containsKey("start_over_wid"))
    	{
    		mDoCompassLayoutForStartOver = true;
    	}
    	
    	// Pages and views are rebuilt on every resume, so coming back from the info or alias
    	// screens re-reads the world lists from the datalist.
    	setupLayout();
    }
    
    @Override
	public void doLayout() 
    {
    	// The close button calls this after removing "prompts", so the rebuild finds no
    	// announcement to draw.
    	setLayout();
    }

    
	@Override
    protected void onDestroy() 
	{
		super.onDestroy();
		
        if (mStartingIntro) {return;}
        
		if (mFrame != null)
		{
			unbindDrawables(mFrame);
		}
        
        worlds.removeCallbacks(mRunnable);
        
		System.gc();
	}
	
    /**
     * Walks the tree depth first, detaching each background drawable's callback so it no longer
     * points at its view, and then empties each group once its children are done.
     */
    private void unbindDrawables(View view) 
    {
        if (view.getBackground() != null)
        {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) 
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
    /**
     * Populates fields with the dynamic information from user and game data.
     */
    @Override
    protected void setLayout() 
    {
    	// Only the first prompt in the list is used, and only when its preset is "announcement";
    	// title, text and image are read with toString() and no null checks, so each must be
    	// present.
    	if (delegate.getDatalist().get("prompts") != null)
    	{
    		ArrayList<HashMap<String,Object>> array = (ArrayList) delegate.getDatalist().get("prompts");
    		float width, height;
    		String buttonText = "Ok";
    		if (array.size() > 0)
    		{
    			HashMap<String,Object> dataInfo = (HashMap) array.get(0);
    			if (dataInfo.containsKey("preset") && "announcement".equals(dataInfo.get("preset").toString()))
    			{	
    				String alertTitle = dataInfo.get("title").toString();
    				String alertDescription = dataInfo.get("text").toString();
    				String alertImage = dataInfo.get("image").toString();
    				if (dataInfo.get("url") != null)
    				{
    					mUrl = dataInfo.get("url").toString();
    				}
    				if (dataInfo.get("button_text") != null)
    				{
    					buttonText = dataInfo.get("button_text").toString();
    				}
    				Drawable image;
    				boolean isHD = false;
	    			// Sizes at or above ImageManager.large fetch the high-resolution asset path
	    			// first.
	    			if (ImageManager.image_sizer >= ImageManager.large)
	    			{
	    				isHD = true;
	    			}
	    			if (isHD)
	    			{
		    			image = ImageManager.createDrawableFromUrl("http://assets.example/images_hd/" + alertImage);
	    			}
	    			else
	    			{
	    				image = ImageManager.createDrawableFromUrl("http://assets.example/images/" + alertImage);
	    			}
	    			// The fallbacks run in order: the HD URL, then the SD URL, then the bundled
	    			// transparent image, so a failed download still leaves a picture slot in the
	    			// panel.
	    			if ((image == null) && isHD)
	    			{
	    				//if not able to grab HD image, grab SD image
		    			image = ImageManager.createDrawableFromUrl("http://assets.example/images/" + alertImage);
	    			}
	    			if (image == null)
	    			{
	    				//fall back to a transparent placeholder
	    				image = ImageManager.getImageDrawable(this, "npc_transparent_img");
	    			}
	    			
	    			Drawable borderDrawable = ImageManager.getImageDrawable(this, "announcement_border_bg");
	    			width = borderDrawable.getIntrinsicWidth();
	    			height = borderDrawable.getIntrinsicHeight();

	    			DisplayMetrics dm = getResources().getDisplayMetrics();
	    			int screen_width = dm.widthPixels;
	    			// The panel is shrunk to the screen width and keeps its aspect ratio; for
	    			// example a 800x600 border on a 480 px screen gives height 600*480/800 = 360
	    			// and width 480.
	    			if (width > screen_width)
	    			{
	    				height *= (float) screen_width/width;
	    				width = screen_width;
	    			}
	    			
	    			// Insets are scaled by compatibilityRatio, 90 across and 110 down; at ratio
	    			// 1.0 the 480x360 panel above leaves a 390x250 area for the background and the
	    			// text column, so they stay inside the border.
	    			int margin = 45 * 2;
	    			int margin_side = (int) (margin * CompatibilityTester.compatibilityRatio);
	    			margin = 50 + 60;
	    			int margin_top = (int) (margin * CompatibilityTester.compatibilityRatio);
	    			width -= margin_side;
	    			height -= margin_top;
	    			
	    			// Removing the previous panel first keeps repeated setLayout calls from
	    			// stacking copies of the announcement.
	    			if (announcementFrame != null)
	    			{
	    				mFrame.removeView(announcementFrame);
	    			}
	    			announcementFrame = new FrameLayout(this);
	    			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    			layout.gravity = Gravity.CENTER;
	    			announcementFrame.setLayoutParams(layout);
	    			mFrame.addView(announcementFrame);
	    			
	    			border = new ImageView(this);
	    			border.setImageDrawable(borderDrawable);
	    			FrameLayout.LayoutParams layout1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	    			layout1.gravity = Gravity.CENTER;
	    			border.setLayoutParams(layout1);
	    			
	    			ImageView background = new ImageView(this);
	    			background.setImageDrawable(ImageManager.getImageDrawable(this, "announcement_bg"));
	    			
	    			FrameLayout.LayoutParams layout4 = new FrameLayout.LayoutParams((int) width, (int) height);
	    			layout4.gravity = Gravity.CENTER;
	    			background.setLayoutParams(layout4);
	    			
	    			ImageView xButton = new ImageView(this);
	    			xButton.setImageDrawable(ImageManager.getImageDrawable(this, "prompt_x_btn"));
	    			FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    			layout2.gravity = Gravity.TOP;
	    			int lm = 75;
	    			layout2.topMargin = (int) (lm * CompatibilityTester.compatibilityRatio);
	    			lm = 25;
	    			layout2.leftMargin = (int) (lm * CompatibilityTester.compatibilityRatio);
	    			xButton.setLayoutParams(layout2);
	    			xButton.setTag("x_button");
	    			xButton.setOnClickListener(this);
	    			// FrameLayout draws its children in the order they were added, so the border
	    			// lies over the background and the close button lies over both.
	    			announcementFrame.addView(background);
	    			announcementFrame.addView(border);
	    			announcementFrame.addView(xButton);
	    			
	    			LinearLayout linearLayout = new LinearLayout(this);
	    			FrameLayout.LayoutParams layout3 = new FrameLayout.LayoutParams((int) width, (int) height);
	    			layout3.gravity = Gravity.CENTER;
	    			linearLayout.setLayoutParams(layout3);
	    			linearLayout.setOrientation(LinearLayout.VERTICAL);
	    			
	    			TextView title = new TextView(this);
	    			title.setText(alertTitle);
	    			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
	    			title.setTextColor(Color.BLACK);
	    			title.setGravity(Gravity.CENTER);
	    			title.setTypeface(ValorTypeface.getTrajan());
	    			title.setPadding(0, pad * 4, 0, pad * 2);
	    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    			title.setLayoutParams(params);
	    			linearLayout.addView(title);
	    			
	    			ImageView image1 = new ImageView(this);
	    			image1.setImageDrawable(ImageManager.getButtonDrawable(this, "q_gray_div"));
	    			image1.setPadding(pad * 4, 0, pad * 4, pad * 2);
	    			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    			image1.setLayoutParams(params);
	    			linearLayout.addView(image1);
	    			
	    			ImageView image2 = new ImageView(this);
	    			image2.setImageDrawable(image);
	    			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    			params.gravity = Gravity.CENTER;
	    			params.bottomMargin = pad * 2;
	    			params.topMargin = pad * 2;
	    			image2.setLayoutParams(params);
	    			linearLayout.addView(image2);
	    			
	    			TextView body = new TextView(this);
	    			body.setText(alertDescription);
	    			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
	    			body.setTextColor(Color.BLACK);
	    			body.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    			body.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
	    			body.setTypeface(ValorTypeface.getTrajan());
	    			// Weight 1.0 gives the body all the height the other rows leave, which pushes
	    			// the button to the bottom of the column.
	    			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
	    			body.setLayoutParams(params);
	    			linearLayout.addView(body);

	    			Button button = new Button(this);
	    			button.setText(buttonText);
	    			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
	    			button.setTextColor(Color.WHITE);
	    			button.setTypeface(ValorTypeface.getTrajan());
	    			button.setBackgroundDrawable(ImageManager.getImageDrawable(this, "announcement_btn"));
	    			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    			params.bottomMargin = pad * 5;
	    			params.leftMargin = pad * 8;
	    			params.rightMargin = pad * 8;
	    			params.gravity = Gravity.CENTER_HORIZONTAL;
	    			button.setLayoutParams(params);
	    			button.setOnClickListener(this);
	    			// Without a link the button only closes the panel, the same as the x button;
	    			// with a link, onClick opens it in a browser.
	    			if (mUrl == null)
	    			{
	    				button.setTag("x_button");
	    			}
	    			else
	    			{
	    				button.setTag("announcement_button");
	    			}
	    			linearLayout.addView(button);
	    			
	    			announcementFrame.addView(linearLayout);
	    		}
    		}
    	}
    	
    	// availableWorlds is null until setupLayout has run once, and this guard skips the world
    	// fields until then.
    	if (availableWorlds != null)
    	{
	    	// With no worlds there are no pages, so screen 0 fails this test and the header stays
	    	// empty.
	    	if (worlds.getCurrentScreen() < availableWorlds.size())
	    	{
				currentWorldData = availableWorlds.get(worlds.getCurrentScreen());
				worldName.setText(currentWorldData.worldName);
				// The name also goes into delegate.getWorld(), so the delegate's world object
				// follows the page on screen.
				delegate.getWorld().name = currentWorldData.worldName;
				worldNumber.setText(String.format("World %s", currentWorldData.whichWorld));
				String population = "-"; 
				if (currentWorldData.worldData != null)
				{
				// Takes the value from the first map that has a "Population" key; "-" is shown
				// when worldData is null or no map has the key.
				for (HashMap<String,Object> currentPopInfo: currentWorldData.worldData)
				{
					if (currentPopInfo.containsKey("Population"))
					{
						population = currentPopInfo.get("Population").toString();
						break;
					}
				}
				}
				popNumber.setText("Population: " + population);
				
				// The pressed state is added before the wildcard because a StateListDrawable uses
				// the first state that matches; a wildcard added first would match every state,
				// and the pressed image would never show.
				StateListDrawable stateListDrawable = new StateListDrawable();
	
				// New worlds show the enter art and the location chooser; joined worlds show the
				// return art and hide the chooser.
				if (currentWorldData.isNewWorld)
				{
					stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, ImageManager.getImageDrawable(this, "portal_enter_btn_d"));
					stateListDrawable.addState(StateSet.WILD_CARD, ImageManager.getImageDrawable(this, "portal_enter_btn"));
					enterText.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_enter_anim_0"));
					chooseLocation.setVisibility(View.VISIBLE);
				}
				else
				{
					stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, ImageManager.getImageDrawable(this, "portal_return_btn_d"));
					stateListDrawable.addState(StateSet.WILD_CARD, ImageManager.getImageDrawable(this, "portal_return_btn"));
					enterText.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_return_anim_0"));
					chooseLocation.setVisibility(View.GONE);
				}
				enterButton.setBackgroundDrawable(stateListDrawable);

				// In compass mode the arrows must stay hidden, so they are not recomputed.
				if (!inCompassLayout)
				{
					updateArrows();
				}
	    	}
    	}
    }
    
    /**
     * Shows the left arrow on every page but the first and the right arrow on every page but the
     * last; for example, with 3 worlds on page 2, left is visible and right is invisible.
     * INVISIBLE keeps the space the arrow takes.
     */
    private void updateArrows()
    {
    	int which = worlds.getCurrentScreen();
    	leftArrow.setVisibility(which > 0 ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(which < (numberOfWorlds - 1) ? View.VISIBLE : View.INVISIBLE);
    }
    
    @Override
    public void onClick(View v) 
    {
    	super.onClick(v);
    
    	if (v != null)
    	{
    		Object tag = v.getTag();
    		// The emptiness test comes before get() so an empty list cannot throw; at the last
    		// entry the right arrow does nothing.
    		if ("right_arrow".equals(tag) && !availableWorlds.isEmpty() && (currentWorldData != availableWorlds.get(availableWorlds.size() - 1)))
    		{
    			worlds.turnPage(1);
    			gears.setBackgroundDrawable(ImageManager.getImageDrawable(this, "gear_animation_right"));
    			// The cast assumes the gear asset is an AnimationDrawable; stopping before
    			// starting restarts it from its first frame even if a turn is already playing.
    			AnimationDrawable frameAnimation = (AnimationDrawable) gears.getBackground();
    			if (frameAnimation != null)
    			{
    				frameAnimation.stop();
    				frameAnimation.start();
    			}
    		}
    		else if ("left_arrow".equals(tag) && !availableWorlds.isEmpty() && (currentWorldData != availableWorlds.get(0)))
    		{
    			worlds.turnPage(-1);
    			gears.setBackgroundDrawable(ImageManager.getImageDrawable(this, "gear_animation_left"));
    			AnimationDrawable frameAnimation = (AnimationDrawable) gears.getBackground();
    			if (frameAnimation != null)
    			{
    				frameAnimation.stop();
    				frameAnimation.start();
    			}
    		}
    		else if ("choose_button".equals(tag))
    		{
    			doCompassLayout();
    		}
    		else if ("random".equals(tag))
    		{
    			enterNewWorld(DIRECTION_RANDOM);
    		}
    		else if ("nw".equals(tag))
    		{
    			enterNewWorld(DIRECTION_NW);
    		}
    		else if ("ne".equals(tag))
    		{
    			enterNewWorld(DIRECTION_NE);
    		}
    		else if ("se".equals(tag))
    		{
    			enterNewWorld(DIRECTION_SE);
    		}
    		else if ("sw".equals(tag))
    		{
    			enterNewWorld(DIRECTION_SW);
    		}
    		else if ("info_button".equals(tag) || "galaxy_button".equals(tag))
    		{
    			// The info screen gets the world's detail list and id inside one HashMap extra
    			// named "extra".
    			Intent info = new Intent(this, WorldInfoActivity.class);
				HashMap<String,Object> data = new HashMap<String,Object>();
    			data.put("data", currentWorldData.worldData);
    			data.put("worldID", currentWorldData.whichWorld);
	    		info.putExtra("extra", data);
	    		startActivity(info);
    		}
    		else if ("player_button".equals(tag))
    		{
    			Intent gotoEditAlias = new Intent(this, EditAliasActivity.class);
    			gotoEditAlias.putExtra("hide_top_bar", true);
    			gotoEditAlias.putExtra("hide_bottom_bar", true);
    			gotoEditAlias.putExtra("hide_chat_bar", true);
    			gotoEditAlias.putExtra("hide_system_menu", true);
    			// Opened for a result with request code 1, with every bar and the system menu
    			// hidden.
    			startActivityForResult(gotoEditAlias, 1);
    		}
    		else if ("return_button".equals(tag))
    		{
    			pmAdapter = mAdapter;
    			delegate.changeWorld(currentWorldData.whichWorld);
    			// Tags later crash reports sent through ACRA with the id of the world being
    			// entered.
    			ErrorReporter.getInstance().putCustomData("wid", currentWorldData.whichWorld);
    			HashMap<String,Object> connectionData = new HashMap<String,Object>();
    			connectionData.put("ENTER_VILLAGE", 1);

        		// A lastWorld of "0" never matches, so the shortcut runs only when the chosen
        		// world is the one last visited: it opens GCOActivity with no request and closes
        		// this screen.
        		if ((delegate.lastWorld.equals("0") == false) && delegate.lastWorld.equals(currentWorldData.whichWorld))
        		{
        			Intent intent = new Intent(this, GCOActivity.class);
        		    intent.putExtra("in_animation", android.R.anim.fade_in);
    				intent.putExtra("out_animation", android.R.anim.fade_out);
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(intent);
    				delegate.inWorld = true;
    				finish();
        		}
        		else
        		{
	        		// Any other world first leaves the current one, then either starts the new
	        		// world in a random direction or asks the server for the village of a joined
	        		// world.
	        		delegate.onLeaveWorld();
	        		
        			if (currentWorldData.isNewWorld)
	    			{
	    				enterNewWorld(DIRECTION_RANDOM);
	    			}
	        		else
	        		{
	    				// The request asks for the first overview page; requestAction handles the
	    				// reply, because ENTER_VILLAGE is set above.
	    				connectionData.put("overviews_page", 0);
	        		    connectionData.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				Connection conn = new Connection(mAdapter, "base_server", "village/get", connectionData);
	    				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	    	    		delegate.onEnterWorld();
	        		}
        		}
    		}
    		else if ("announcement_button".equals(tag))
    		{
    			// If no installed app can open the link, the exception is caught and the panel
    			// stays open.
    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					// No installed app opens this link; the panel stays.
				}
    		}
    		else if ("x_button".equals(tag))
    		{
    			if (announcementFrame != null)
    			{
    				announcementFrame.setVisibility(View.GONE);
    				// The prompt is removed from the datalist so that doLayout, and any later
    				// setupLayout, does not draw it again.
    				delegate.getDatalist().remove("prompts");
    				doLayout();
    			}
    		}
    	}
    }
    
    /**
     * Builds the enter-world request for the current page's world in the given direction. In
     * start-over mode the call and the world id are replaced by the saved start-over values, and
     * the flag and key are cleared so this happens only once. After the request is queued,
     * delegate.onEnterWorld() is called; the reply arrives in requestAction.
     */
    private void enterNewWorld(int direction)
    {
    	HashMap<String,Object> connectionData = new HashMap<String,Object>();
    	connectionData.put("ENTER_VILLAGE", 1);
		String init_world_call = "api/init_world";

		connectionData.put("direction", direction);
		connectionData.put("wid", currentWorldData.whichWorld);
	    connectionData.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (mDoCompassLayoutForStartOver)
		{
			init_world_call = "api/start_over";
			connectionData.put("wid", delegate.getDatalist().get("start_over_wid"));
			delegate.getDatalist().remove("start_over_wid");
			mDoCompassLayoutForStartOver = false;
		}
		// The world saved is the one the request goes to.
		delegate.changeWorld(connectionData.get("wid").toString());
		
		Connection conn = new Connection(mAdapter, "base_server", init_world_call, connectionData);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		delegate.onEnterWorld();
    }
    
    /**
     * Hides the enter, info, chooser and arrow controls and blocks dragging of the pager. It then
     * adds a compass and five direction buttons straight into mFrame, outside the content view.
     * Since setupLayout empties mFrame, onBackPressed removes them by rebuilding.
     */
    private void doCompassLayout()
    {
    	enterButtonLayout.setVisibility(View.GONE);
    	infoButton.setVisibility(View.GONE);
    	chooseLocation.setVisibility(View.GONE);
    	leftArrow.setVisibility(View.GONE);
    	rightArrow.setVisibility(View.GONE);
    	inCompassLayout = true;
		canGoBack = true;
		
		worlds.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true consumes every touch, so the pager cannot be swiped while the
				// compass is up.
				return true;
			}
		});
		
    	// Base distance of the four direction buttons from the centre; at ratio 1.5 it is 105 px.
    	int directionOffset = 70;
		directionOffset = (int) (directionOffset * CompatibilityTester.compatibilityRatio);
		
    	ImageView compass = new ImageView(this);
    	compass.setImageDrawable(ImageManager.getImageDrawable(this, "portal_location_compass_img"));

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.CENTER;
		compass.setLayoutParams(layout);
    	
		ImageView randomButton = new ImageView(this);
		randomButton.setImageDrawable(ImageManager.getImageDrawable(this, "portal_random_btn"));

		FrameLayout.LayoutParams layout1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout1.gravity = Gravity.CENTER;
		int topMargin = 2;
		topMargin = (int) (topMargin * CompatibilityTester.compatibilityRatio);
		layout1.setMargins(0, topMargin, 0, 0);
		randomButton.setLayoutParams(layout1);
		randomButton.setTag("random");
		randomButton.setOnClickListener(this);
		
		ImageView nw = new ImageView(this);
		nw.setImageDrawable(ImageManager.getImageDrawable(this, "portal_nw_btn"));

		FrameLayout.LayoutParams layout4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout4.gravity = Gravity.CENTER;
		topMargin = 1;
		topMargin = (int) (topMargin * CompatibilityTester.compatibilityRatio);
		// With CENTER gravity a FrameLayout moves a child by leftMargin minus rightMargin across
		// and by topMargin minus bottomMargin down; at ratio 1.0, nw ends up 70 px left and 69 px
		// up from the centre.
		layout4.setMargins(0, topMargin, directionOffset, directionOffset);
		nw.setLayoutParams(layout4);
		nw.setTag("nw");
		nw.setOnClickListener(this);
		
		ImageView sw = new ImageView(this);
		sw.setImageDrawable(ImageManager.getImageDrawable(this, "portal_sw_btn"));

		FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout2.gravity = Gravity.CENTER;
		topMargin = 1;
		topMargin = (int) (topMargin * CompatibilityTester.compatibilityRatio);
		int bottomMargin = (int) (2 * CompatibilityTester.compatibilityRatio);
		// At ratio 1.0 this puts sw 71 px left and 68 px down from the centre.
		layout2.setMargins(0, directionOffset, directionOffset + topMargin, bottomMargin);
		sw.setLayoutParams(layout2);
		sw.setTag("sw");
		sw.setOnClickListener(this);

		ImageView ne = new ImageView(this);
		ne.setImageDrawable(ImageManager.getImageDrawable(this, "portal_ne_btn"));

		FrameLayout.LayoutParams layout3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout3.gravity = Gravity.CENTER;
		int sideMargin = (int) (2 * CompatibilityTester.compatibilityRatio);
		topMargin = 1;
		topMargin = (int) (topMargin * CompatibilityTester.compatibilityRatio);
		// At ratio 1.0 this puts ne 72 px right and 69 px up from the centre.
		layout3.setMargins(directionOffset + sideMargin, topMargin, 0, directionOffset);
		ne.setLayoutParams(layout3);
		ne.setTag("ne");
		ne.setOnClickListener(this);

		ImageView se = new ImageView(this);
		se.setImageDrawable(ImageManager.getImageDrawable(this, "portal_se_btn"));

		FrameLayout.LayoutParams layout5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout5.gravity = Gravity.CENTER;
		topMargin = 1;
		topMargin = (int) (topMargin * CompatibilityTester.compatibilityRatio);
		// At ratio 1.0 this puts se 70 px right and 69 px down from the centre.
		layout5.setMargins(directionOffset, directionOffset, 0, topMargin);
		se.setLayoutParams(layout5);
		se.setTag("se");
		se.setOnClickListener(this);

		// The compass is added first so that every button is drawn above it.
		mFrame.addView(compass);
		mFrame.addView(randomButton);
		mFrame.addView(nw);
		mFrame.addView(ne);
		mFrame.addView(sw);
		mFrame.addView(se);
		
		leftArrow.setVisibility(View.GONE);
		rightArrow.setVisibility(View.GONE);
    }
    
    /**
     * Handles server replies after the base class has seen them. Any "error" or "Error" key stops
     * it here. A body with ENTER_VILLAGE and no process_id, is_rimmed or is_closed marks a
     * finished enter: with more than one village it opens PortalActivity, otherwise GCOActivity.
     * It may start the core tutorial before this screen finishes.
     */
    @Override
    public void requestAction(HashMap<String, Object> dataInfo) 
    {
    	super.requestAction(dataInfo);
    	HashMap<String, Object> data = (HashMap<String, Object>) dataInfo.get("body");
    	
    	boolean err = false;
    	if ((dataInfo.get("error") != null) || (dataInfo.get("Error") != null))
    	{
    		err = true;
    	}
    	if (err) {}
		else if ((data != null) && ((data.get("ENTER_VILLAGE") != null) && dataInfo.get("process_id") == null && dataInfo.get("is_rimmed") == null && dataInfo.get("is_closed") == null))
    	{
    		boolean showPortal = false;
    		// The cast assumes "villages" holds an ArrayList; a missing key or a single village
    		// leads to GCOActivity.
    		if (dataInfo.containsKey("villages") && ((ArrayList) dataInfo.get("villages")).size() > 1)
    		{
    			showPortal = true;
    		}
    		Intent intent = new Intent(this, showPortal ? PortalActivity.class : GCOActivity.class);
    		intent.putExtra("in_animation", android.R.anim.fade_in);
    		intent.putExtra("update_gco", 1);
    		intent.putExtra("out_animation", android.R.anim.fade_out);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		delegate.inWorld = true;
    		
    		if (delegate.getDataSource().showCoreTutorial)
    		{
    			delegate.getTutorialManager().startTutorial("core");
    		}
    		
    		finish();
    	}
    }
    
 	/**
 	 * Each nonzero drag moves the gear by exactly one frame, whatever its size: forward drags step
 	 * back and backward drags step ahead. For example, frame 0 with change +5 gives -1, which
 	 * wraps to 7; frame 7 with change -3 gives 8, which wraps to 0.
 	 */
 	@Override
 	public void scrolledBy(int change)
 	{
 		if (change != 0)
 		{
 			gearFrame += change > 0 ? -1 : 1;
 			if (gearFrame < 0)
 			{
 				gearFrame += 8;
 			}
 			else
 			{
 				gearFrame %= 8;
 			}
 			gears.setBackgroundDrawable(ImageManager.getImageDrawable(this, String.format("portal_gears_anim_%d", gearFrame)));
 		}
 	}
 	
	/**
	 * Rebuilds the whole screen from the datalist: optional corner frames, a header, the pager
	 * with one page per world, arrows, bottom controls and gears. Because it replaces every view
	 * and the availableWorlds list, any references to views from the last build are dropped. It
	 * ends by posting mRunnable, which selects the default page and fills in the header.
	 */
	private void setupLayout()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mFrame.removeAllViews();
		contentWidth = dm.widthPixels;
		addSystemMenu = false;
		
		// Check for borders
		boolean drawBorder = false;
		// Wide screens are narrowed to a multiple of 320; for example 1080 px gives content 960
		// and a 60 px border on each side. Screens from 481 to 640 px get 480, so 600 px leaves 60
		// px per side, and narrower screens keep the full width.
		if (contentWidth > 640)
		{
			// Don't fill the whole screen with the content
			int contentSize = contentWidth;
			contentWidth = (contentWidth / 320) * 320;
			borderLimit = (contentSize - contentWidth) / 2;
			drawBorder = true;
		}
		else if (contentWidth > 480.0f)
		{
			// Don't fill the whole screen with the content
			int contentSize = contentWidth;
			contentWidth = 480;
			borderLimit = (contentSize - contentWidth) / 2;
			drawBorder = true;
		}

		float borderLandscapeSize = (float) borderLimit / (float) dm.heightPixels;
		// Corner pieces are drawn only when the side gap, as a fraction of the screen height, is
		// larger than the fixed threshold; without them the content is still narrowed.
		if (drawBorder && (borderLandscapeSize > 0.04694836F))
		{
			FrameLayout.LayoutParams params = null;
			
			// Top Left Border
			params = new FrameLayout.LayoutParams(borderLimit, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			FrameLayout.LayoutParams bot_left = new FrameLayout.LayoutParams(borderLimit, FrameLayout.LayoutParams.WRAP_CONTENT);
			bot_left.gravity = Gravity.BOTTOM | Gravity.LEFT;
			FrameLayout.LayoutParams top_right = new FrameLayout.LayoutParams(borderLimit, FrameLayout.LayoutParams.WRAP_CONTENT);
			top_right.gravity = Gravity.TOP | Gravity.RIGHT;
			FrameLayout.LayoutParams bot_right = new FrameLayout.LayoutParams(borderLimit, FrameLayout.LayoutParams.WRAP_CONTENT);
			bot_right.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			
			ImageView bleft = new ImageView(this);
			bleft.setImageDrawable(ImageManager.getImageDrawable(this, "frame_bot_left"));
			bleft.setScaleType(ScaleType.FIT_END);
			bleft.setLayoutParams(bot_left);
			mFrame.addView(bleft);
			
			ImageView bright = new ImageView(this);
			bright.setImageDrawable(ImageManager.getImageDrawable(this, "frame_bot_right"));
			bright.setScaleType(ScaleType.FIT_END);
			bright.setLayoutParams(bot_right);
			mFrame.addView(bright);
			
			ImageView topleft = new ImageView(this);
			topleft.setImageDrawable(ImageManager.getImageDrawable(this, "frame_top_left"));
			topleft.setScaleType(ScaleType.FIT_START);
			topleft.setLayoutParams(params);
			mFrame.addView(topleft);
			
			ImageView topright = new ImageView(this);
			topright.setImageDrawable(ImageManager.getImageDrawable(this, "frame_top_right"));
			topright.setScaleType(ScaleType.FIT_START);
			topright.setLayoutParams(top_right);
			mFrame.addView(topright);
		}
		int spaceBetween = (int) (4 * CompatibilityTester.compatibilityRatio);

		FrameLayout contentView = new FrameLayout(this);

		// With borders the content gets the narrowed width and is centred in the gap between them;
		// otherwise it fills the frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(drawBorder ? contentWidth : LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		contentView.setLayoutParams(params);
		
		// TOP

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-1, -2);
		layout.gravity = Gravity.TOP;
		LinearLayout top = new LinearLayout(this);
		top.setOrientation(LinearLayout.VERTICAL);
		top.setLayoutParams(layout);
		
		// HEADER

		FrameLayout header = new FrameLayout(this);
		header.setBackgroundDrawable(ImageManager.getImageDrawable(this, "portal_header_bg"));
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(params1);

		ImageView leftImage = null;
		leftImage = new ImageView(this);
		leftImage.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_galaxy_btn"));
		
		layout = new FrameLayout.LayoutParams(-2, -2);
		layout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		layout.setMargins(spaceBetween, spaceBetween, spaceBetween, spaceBetween);
		leftImage.setTag("galaxy_button");
		leftImage.setOnClickListener(this);
		leftImage.setLayoutParams(layout);
		header.addView(leftImage);

		ImageView rightImage = null;
		rightImage = new ImageView(this);
		rightImage.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_player_btn"));
		
		layout = new FrameLayout.LayoutParams(-2, -2);
		layout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layout.setMargins(spaceBetween, spaceBetween, spaceBetween, spaceBetween);
		rightImage.setTag("player_button");
		rightImage.setOnClickListener(this);
		rightImage.setLayoutParams(layout);
		header.addView(rightImage);

		top.addView(header);

		FrameLayout.LayoutParams txtParams = new FrameLayout.LayoutParams(-1, -2);
		txtParams.gravity = Gravity.CENTER;
		txtParams.setMargins(0, spaceBetween, 0, spaceBetween);
		
		//space to display current name of world
		FrameLayout rowFrame = new FrameLayout(this);
        rowFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		worldName = new TextView(this);
		worldName.setLayoutParams(txtParams);
		worldName.setTextColor(Color.WHITE);
		worldName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24.0f * CompatibilityTester.compatibilityRatio);
		worldName.setGravity(Gravity.CENTER);
		worldName.setTypeface(ValorTypeface.getTrajan());
		rowFrame.addView(worldName);
		
		top.addView(rowFrame);

		//space to display current number of world
		ViewGroup.LayoutParams numberParams = new ViewGroup.LayoutParams(-1, -2);
		worldNumber = new TextView(this);
		worldNumber.setLayoutParams(numberParams);
		worldNumber.setTextColor(Color.WHITE);
		worldNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
		worldNumber.setGravity(Gravity.CENTER);
		worldNumber.setTypeface(ValorTypeface.getTrajan());
		top.addView(worldNumber);
		
		//space to display population
		ViewGroup.LayoutParams popParams = new ViewGroup.LayoutParams(-1, -2);
		popNumber = new TextView(this);
		popNumber.setLayoutParams(popParams);
		popNumber.setTextColor(Color.WHITE);
		popNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
		popNumber.setGravity(Gravity.CENTER);
		popNumber.setTypeface(ValorTypeface.getTrajan());
		top.addView(popNumber);

		// MIDDLE
		
		worlds = new DragableSpace(this);
        worlds.setBackgroundDrawable(ImageManager.getImageDrawable(this, "portal_bg"));
		// The page width matches the width of each page frame below, so one turn moves exactly one
		// world.
		worlds.pageWidth = contentWidth;
        
		//image
		ImageView image = null;
		params = new FrameLayout.LayoutParams(-2, -2);
		params.gravity = Gravity.CENTER;
		
			// config.world_names maps world ids to display names; an id with no entry is shown as
			// the translated word "World" followed by the id.
			HashMap<String,Object> config = (HashMap<String,Object>) delegate.getDatalist().get("config");
			HashMap<String,Object> worldMap = null;
            if (config != null)
            {
            	worldMap = (HashMap<String,Object>) config.get("world_names");
            }
            
            int defaultWorld = -1;
        	int count = 0;
        	// The saved world id picks the default page when it matches one of the joined worlds.
        	String defaultString = ValorApplication.getSavedWID();

        	availableWorlds = new ArrayList<WorldData>();
        	
        	HashMap<String,Object> worldList = (HashMap<String,Object>) delegate.getDatalist().get("world");
            if (worldList != null)
            {
            	HashMap<String,Object> fullWorldData = (HashMap<String,Object>) worldList.get("all_worlds_details");
            	ArrayList<Object> allWorlds = Common.getStandardWorlds(worldList, "worlds_in_v2");
            	
            	if (allWorlds != null)
            	{
	            	for (Object currentWorld: allWorlds)
	            	{
	            		WorldData newWorldData = new WorldData();
	            		newWorldData.isNewWorld = false;
	            		String currentWorldString = currentWorld.toString();
	            		newWorldData.whichWorld = currentWorldString;
	            		
	            		if (fullWorldData != null)
	            		{
	            			newWorldData.worldData = (ArrayList<HashMap<String,Object>>) fullWorldData.get(currentWorldString);
	            		}
	            		
	                    // count is the index this entry is about to get, so defaultWorld points at
	                    // the matching page.
	                    if (defaultString.equals(newWorldData.whichWorld))
	                    {
	                    	defaultWorld = count;
	                    }
	            		
	                    newWorldData.worldName = worldMap != null && worldMap.containsKey(currentWorldString) ? worldMap.get(currentWorldString).toString() : String.format(Translator.translate("World") + " " + currentWorldString);
	            		
		            	availableWorlds.add(newWorldData);

		                count++;
	            	}
	                if (mFocusOnRandomDefaultWorld)
	                {
	                	// The default is replaced with the result of
	                	// Common.getDifferentRandomNumber, given the current default, the number
	                	// of joined worlds and a try count read from FlagManager.
	                	int numTries = FlagManager.intForKey("num_tries_for_random_world");
	                	defaultWorld = Common.getDifferentRandomNumber(defaultWorld, availableWorlds.size(), numTries);
	                }
            	}
            	//get all unviewed worlds
            	allWorlds = Common.getStandardWorlds(worldList, "worlds_not_in_v2");
            	if (count == 0) //no joined worlds: offer only the latest unjoined world, if it is still open
            	{
        			ArrayList<Object> tempArray = Common.getStandardWorlds(worldList, "worlds_not_in");
                	if ((tempArray != null) && tempArray.size() > 0)
                	{
    					// The list's last entry is kept alone only if it also appears in
    					// worlds_not_in_v2; otherwise every unjoined world stays in the list.
    					Object object = tempArray.get(tempArray.size() - 1);
    					if ((allWorlds != null) && allWorlds.contains(object))
    					{
    						allWorlds = new ArrayList<Object>();
    						allWorlds.add(object);
    					}
                	}
            	}
            	else if (defaultWorld < 0)
            	{
            		//default to the last joined world
            		defaultWorld = count - 1;
            	}
            	if (allWorlds != null)
            	{
            		// The stored list of new worlds the user has already seen, pruned to the ones
            		// still offered.
            		ArrayList<Object> viewedNewWorldsList = getViewedNewWorldsList(allWorlds);
					for (Object object: allWorlds)
					{
		            	//focus the first new world the user hasn't seen yet
    					if ((defaultWorld < 0) && !viewedNewWorldsList.contains(object))
    					{
    						// Only the first unseen world is focused, because defaultWorld is no
    						// longer negative after this; recording it means a later build focuses
    						// a different unseen world.
    						defaultWorld = count;
    						saveViewedNewWorldsList(viewedNewWorldsList, object);
    					}
	            		WorldData newWorldData = new WorldData();
	            		newWorldData.isNewWorld = true;
	            		String currentWorldString = object.toString();
	            		newWorldData.whichWorld = currentWorldString;
	            		
	            		newWorldData.worldName = worldMap != null && worldMap.containsKey(currentWorldString) ? worldMap.get(currentWorldString).toString() : String.format(Translator.translate("World") + " " + currentWorldString);
	            		
		            	availableWorlds.add(newWorldData);
		            	
		                count++;
					}
            	}
            }

        	// count now covers both joined and unjoined entries, which is the number of pages
        	// built below.
        	numberOfWorlds = count;
        	
        	// Falls back to the first page when nothing chose a default, which includes the case
        	// of no worlds at all.
        	if (defaultWorld < 0)
            {
                defaultWorld = 0;
            }
            
        	// A final copy is needed so the anonymous Runnable below can capture it.
        	final int defWorld = defaultWorld;
        	
        	Drawable worldDrawable = ImageManager.getImageDrawable(this, "portal_world_explored_img");
			// Every page shares the same drawable and layout params, and its image carries the
			// return_button tag, so tapping the world acts like the enter button.
			for (int currentWorld = 0; currentWorld < numberOfWorlds; currentWorld++)
			{
				FrameLayout rowFrame1 = new FrameLayout(this);
				
				rowFrame1.setLayoutParams(new LayoutParams(contentWidth, -2));
				
				image = new ImageView(this);
				image.setBackgroundDrawable(worldDrawable);
				image.setLayoutParams(params);
				image.setTag("return_button");
				image.setOnClickListener(this);
				rowFrame1.addView(image);
				
				worlds.addView(rowFrame1);
			}
		// The pager is added before the header so the header text is drawn on top of it.
		contentView.addView(worlds);
		contentView.addView(top);
		
		// LEFT ARROW

		leftArrow = new ImageView(this);
		leftArrow.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_arrow_btn_left"));
		
		layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		layout.setMargins(spaceBetween, 0, 0, 0);
		leftArrow.setLayoutParams(layout);
		leftArrow.setTag("left_arrow");
		leftArrow.setOnClickListener(this);

		contentView.addView(leftArrow);

		// RIGHT ARROW

		rightArrow = new ImageView(this);
		rightArrow.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_arrow_btn"));
		
		layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layout.setMargins(0, 0, spaceBetween, 0);
		rightArrow.setLayoutParams(layout);
		rightArrow.setTag("right_arrow");
		rightArrow.setOnClickListener(this);

		contentView.addView(rightArrow);

		// BOTTOM

		LinearLayout bottom = new LinearLayout(this);
		bottom.setOrientation(LinearLayout.VERTICAL);
		layout = new FrameLayout.LayoutParams(-1, -2);
		layout.gravity = Gravity.BOTTOM;
		bottom.setLayoutParams(layout);
		
		// ENTER WORLD BUTTON

		enterButtonLayout = new FrameLayout(this);
		LinearLayout.LayoutParams row1 = new LinearLayout.LayoutParams(-1, -2);
		row1.setMargins(0, 0, 0, 10);
		enterButtonLayout.setLayoutParams(row1);

		FrameLayout.LayoutParams layoutFrame = new FrameLayout.LayoutParams(-2, -2);
		layoutFrame.gravity = Gravity.CENTER;
		// Three layers share a centre: a fixed background, enterButton, which gets its
		// pressed-state art in setLayout, and enterText, which gets its label art there. All three
		// carry the return_button tag, but enterText gets no click listener of its own.
		ImageView tempEnterButton = new ImageView(this);
		tempEnterButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "portal_enter_btn_bg"));
		tempEnterButton.setTag("return_button");
		tempEnterButton.setOnClickListener(this);
		tempEnterButton.setLayoutParams(layoutFrame);
		enterButtonLayout.addView(tempEnterButton);
		
		layoutFrame = new FrameLayout.LayoutParams(-2, -2);
		layoutFrame.gravity = Gravity.CENTER;
			enterButton = new ImageView(this);
			enterButton.setLayoutParams(layoutFrame);
			enterButton.setTag("return_button");
			enterButton.setOnClickListener(this);
			enterButtonLayout.addView(enterButton);
			
			layoutFrame = new FrameLayout.LayoutParams(-2, -2);
			layoutFrame.gravity = Gravity.CENTER;
			enterText = new ImageView(this);
			enterText.setLayoutParams(layoutFrame);
			enterButtonLayout.addView(enterText);
			
			enterText.setTag("return_button");

		bottom.addView(enterButtonLayout);

		// INFO
		
		LinearLayout row2 = new LinearLayout(this);
		row2.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		row2.setGravity(Gravity.CENTER_HORIZONTAL);
		row2.setOrientation(LinearLayout.HORIZONTAL);

		infoButton = new ImageView(this);
		infoButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_info_btn"));
		
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayout.setMargins(spaceBetween, spaceBetween, spaceBetween, spaceBetween);
		infoButton.setLayoutParams(buttonLayout);
		infoButton.setOnClickListener(this);
		infoButton.setTag("info_button");
		row2.addView(infoButton);
		
		chooseLocation = new ImageView(this);
		chooseLocation.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_location_btn"));
		
		buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayout.setMargins(spaceBetween, spaceBetween, spaceBetween, spaceBetween);
		chooseLocation.setLayoutParams(buttonLayout);
		chooseLocation.setOnClickListener(this);
		chooseLocation.setTag("choose_button");
		row2.addView(chooseLocation);

		bottom.addView(row2);

		// GEARS
		
		gearFrame = 0;
		gears = new ImageView(this);
		Drawable animation = ImageManager.getImageDrawable(this, "gear_animation_right");
		gears.setBackgroundDrawable(animation);

		int height = animation.getIntrinsicHeight();
		if ((ImageManager.image_sizer == ImageManager.x_large) && !ImageManager.doNotUpscale && !ImageManager.defaultToLD)
		{
			// On x_large assets that are allowed to upscale, the height scales by ratio/1.5; for
			// example 60 px at ratio 2.25 becomes 90 px.
			height = (int) (height * CompatibilityTester.compatibilityRatio / 1.5f);
		}
		
		gears.setLayoutParams(new ViewGroup.LayoutParams(-1, height));
		bottom.addView(gears);
		
		contentView.addView(bottom);

		mFrame.addView(contentView);
		setContentView(mFrame);
        
        mRunnable = new Runnable()
        {
        	@Override
			public void run() 
        	{  
                // Posted rather than run at once, so the page change happens after this method
                // returns and the new views are in place; setLayout then reads the page it moved
                // to.
                worlds.setToScreen(defWorld);
                setLayout();
            }
        };
        worlds.post(mRunnable);
        
        // countStart is a one-shot flag: the rating check runs once and the flag is cleared so
        // later rebuilds skip it.
        if (delegate.countStart)
        {
        	delegate.countStart = false;
            AppRater.app_launched(this);
        }
        
        // In start-over mode the compass appears straight away, because a direction is needed
        // before api/start_over can be called.
        if (mDoCompassLayoutForStartOver)
    	{	
    		doCompassLayout();
    	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Every key event is reported as handled, and only Back does anything: it plays the click
		// sound and runs onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
			SoundManager.playSound(R.raw.button_generic);
			onBackPressed();
	    }
		
	    return true;
	}
	
	/**
	 * Never calls super, so Back never closes this screen; it leaves compass and start-over mode
	 * and rebuilds. setupLayout empties mFrame, which removes the compass and the announcement,
	 * and setLayout redraws the announcement if prompts are still in the datalist.
	 */
	@Override
	public void onBackPressed()
	{
		if (border != null)
		{
			border.setVisibility(View.GONE);
		}
		
		if (inCompassLayout)
		{
			inCompassLayout = false;
		}
		
		if (mDoCompassLayoutForStartOver)
    	{
			mDoCompassLayoutForStartOver = false;
			delegate.getDatalist().remove("start_over_wid");
    	}
		
		setupLayout();
		setLayout();
	}
	
	/**
	 * Reads the stored ids of new worlds already seen, treats a missing list as empty and drops
	 * every id no longer in allWorlds; the pruned list is written back only through
	 * saveViewedNewWorldsList.
	 */
	public static ArrayList<Object> getViewedNewWorldsList(ArrayList<Object> allWorlds)
	{
		ArrayList<Object> viewedNewWorldsList = SettingsManager.listForKey("user_viewed_new_worlds");
		
		if (viewedNewWorldsList == null)
    	{
			viewedNewWorldsList = new ArrayList<Object>();
    	}
		
		if (allWorlds != null)
		{
			Object standardWorldFile;
			Iterator<Object> iterator = viewedNewWorldsList.iterator();
			while (iterator.hasNext())
			{
				standardWorldFile = iterator.next();
				if (!allWorlds.contains(standardWorldFile))
				{
					iterator.remove();
				}
			}
		}

		return viewedNewWorldsList;
	}
	
	/**
	 * Appends the world and stores the whole list under the same key; it does nothing when either
	 * argument is null and does not check for duplicates.
	 */
	public static void saveViewedNewWorldsList(ArrayList<Object> viewedNewWorldsList, Object newlyViewedWorld)
	{

		if ((viewedNewWorldsList != null) && (newlyViewedWorld != null))
    	{
			viewedNewWorldsList.add(newlyViewedWorld);
			SettingsManager.setObject("user_viewed_new_worlds", viewedNewWorldsList);
    	}
	}
	
	// VO C L A S S

	private class WorldData
	{
		/**
		 * False for worlds the user has joined; setLayout and the return button use it to choose
		 * between the enter and return paths.
		 */
		public boolean isNewWorld;
		/**
		 * World id as given by toString() of the list element; it is sent as "wid" and passed to
		 * delegate.changeWorld.
		 */
		public String whichWorld;
		public String worldName = "";
		/**
		 * Detail maps from all_worlds_details for this id; they are only filled for joined worlds,
		 * so new worlds leave this null.
		 */
		public ArrayList<HashMap<String,Object>> worldData;
	}
}
