/*
 * Builds and drives a four-tab rally point screen whose content is rebuilt from scratch by
 * doLayout, which the toggles and result handling call again. Server data reaches the screen
 * through RallyPointAdapter: onCreate and onResume feed it the delegate's cached data list, while
 * refreshAction replaces the adapter and asks the server again. The tab builders read troop counts
 * from that adapter. The commands tab shares the typed target in mCoordinates and the per-type
 * cells in mTroopCells with the send path. Clicks on simulator, queue and command views are
 * matched by tag in onClick, and actions such as sending, cancelling or simulating end in a
 * Connection queued on ConnectionManager or an activity started for a result.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Relies on inherited state it reads and writes, among them pmAdapter, mContentView, mCellLayout,
 * mScrollView, mMenuSelection, pad and contentWidth; setLayout shows whatever the builder left in
 * mCellLayout.
 */
public class RallyPointActivity extends PMActivity
{
	/**
	 * Names the first three tabs, and a constant's ordinal is the tab index used by mMenuSelection
	 * and doLayout: kTroops is 0, kCommands 1 and kMovements 2. The simulator tab, index 3, has no
	 * constant, so reordering these changes which tab a name selects.
	 */
	public static enum ERallyPointMenus
	{
		kTroops,
		kCommands,
		kMovements,
	}

	/**
	 * Tag of the view that offers to reveal an incoming attack; onClick matches it and opens the
	 * purchase screen with request code 35.
	 */
	private static final String REVEAL_INCOMING = "reveal_incoming";
	
	/**
	 * Tags on the simulator's two prefill buttons and its calculate button; onClick compares each
	 * clicked view's tag to them with equals.
	 */
	private static final String SIMULATOR_ATTACKER_SELECT_ALL = "Simulator_Attacker_SelectAll";
	private static final String SIMULATOR_DEFENDER_SELECT_ALL = "Simulator_Defender_SelectAll";
	private static final String SIMULATOR_CALCULATE_BATTLE = "Simulator_Calculate_Battle";
	
	// Define types of movement
	protected static final String OUTGOING_ATTACK = "oa";
	protected static final String OUTGOING_SUPPORT = "os";
	protected static final String RETURNING_ATTACK = "ora";
	protected static final String RETURNING_SUPPORT = "orp";
	protected static final String INCOMING_ATTACK = "ia";
	
	/**
	 * Sent as intent_with_result together with AttackSupportDetailsActivity when an attack or
	 * support request goes out.
	 */
	protected static final int ATTACK_SUPPORT_DETAILS = 33;

	/**
	 * View ids for the two coordinate fields; the x field names the y id as its next focus to the
	 * right and down.
	 */
	private static final int XCOORD_ID = 100;
	private static final int YCOORD_ID = 101;

	/**
	 * Receives server replies and holds the troop and queue data the tab builders read.
	 * refreshAction swaps in a new instance, and the listeners built here read this field at click
	 * time, so they reach the current one.
	 */
	private RallyPointAdapter mAdapter;
	/**
	 * Set only while the movements tab shows a non-empty queue; its timers are cancelled on pause
	 * and before each rebuild.
	 */
	private QueueView mQueueView;
	
	/**
	 * Target coordinates shared by the commands tab's fields and the send path, with -1 on an axis
	 * meaning unset. Created in onCreate and only changed in place after that.
	 */
	private Point mCoordinates;

	private TitleBar mTitleBar;

	/**
	 * Checkbox buttons of the support rows, appended as the troops-here or troops-abroad section
	 * builds its rows; each select-all button repaints every entry in this list.
	 */
	private ArrayList<ImageButton> mCitySelectors;

	/**
	 * The select-all row of the commands tab, kept so onClick can hide its tutorial arrow.
	 */
	private RallyCommandsSelectorCell mSelectAllCell;

	/**
	 * Set once select-all is pressed; later commands builds then hide the first tutorial arrow and
	 * show the second.
	 */
	private boolean mAllSelected = false;

	/**
	 * Arrow in the attack row, created only when the barbarian tutorial condition holds during a
	 * commands build.
	 */
	private TutorialArrow mArrow;

	/**
	 * Icon names for nine troop types. Their order is the index order of every per-type array and
	 * call in this class, such as getTroopsFromThisCity(i), getTroops()[i] and mTroopCells[i], and
	 * mIcons.length sets how many columns and cells are built.
	 */
	private String[] mIcons = new String[] { "small_t_sf", "small_t_sw", "small_t_a", "small_t_sc", "small_t_lc",
		"small_t_hc", "small_t_r", "small_t_c", "small_t_n" };

	/**
	 * One command cell per troop type in mIcons order; getCommandsLayout replaces the array and
	 * copies typed counts over from the previous one.
	 */
	private RallyCommandsCellView[] mTroopCells;

	/**
	 * True shows troops in this city, false troops abroad; flipperButtonAction copies the
	 * flipper's right-hand state into it.
	 */
	private boolean mTroopsInCityViewOn = true;

	private FlipperButtons mFlipperButton;
	/**
	 * Toggle on the movements tab; mIsIncomingTroopMovement decides which queue is shown and
	 * starts as incoming.
	 */
	private FlipperButtons mFlipperButtonMove;
	private boolean mIsIncomingTroopMovement = true;
	
	/**
	 * Set when the screen opens for a barbarian target before the tutorial is complete; it drives
	 * both tutorial arrows and adds IS_BARB to the send request.
	 */
	private boolean mIsBarbarian = false;

	/**
	 * True until the first onResume, which skips reloading because onCreate has just loaded the
	 * same data.
	 */
	private boolean mOnCreate = true;

	/**
	 * Reads the wanted tab, the target coordinates and the tutorial flag from the intent, then
	 * loads the delegate's cached data into a new adapter.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With mStartingIntro set nothing below runs; onResume, onPause and onDestroy check the
		// same flag and return early as well.
		if (mStartingIntro)
			return;

		// Keeps the soft keyboard closed when the screen opens, even though the commands and
		// simulator tabs hold text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// pmAdapter is given the same instance, and refreshAction keeps the two fields in step the
		// same way.
		mAdapter = new RallyPointAdapter(this);
		pmAdapter = mAdapter;

		// Starts unset at (-1,-1), so the commands tab shows -1 in both fields unless the intent
		// carries coords.
		mCoordinates = new Point(-1, -1);
		mCitySelectors = new ArrayList<ImageButton>();

		Bundle e = getIntent().getExtras();
		
		if (e != null)
		{
			// The tab comes either as an int extra menu_selection or as a constant name inside the
			// extra map, e.g. "kMovements" gives ordinal 2; a missing map or entry falls back to
			// the troops tab. valueOf throws IllegalArgumentException for a name that matches no
			// constant.
			if (!e.containsKey("menu_selection"))
			{
				HashMap<String, Object> hash = (HashMap<String, Object>) e.get("extra");
				
				if (hash == null)
				{
					mMenuSelection = ERallyPointMenus.kTroops.ordinal();
				}
				else
				{
					Object menu = hash.get("menu_selection");
					
					if (menu == null)
					{
						mMenuSelection = ERallyPointMenus.kTroops.ordinal();
					}
					else
					{
						mMenuSelection = ERallyPointMenus.valueOf(menu.toString()).ordinal();
					}
				}
			}
			else
				mMenuSelection = e.getInt("menu_selection");
	
			// coords is read as "x,y", e.g. "12,34" sets x to 12 and y to 34. Any other number of
			// parts leaves (-1,-1); a part that fails to parse is swallowed by the catch, so
			// "12,ab" leaves x at 12 and y at -1.
			if (e.getString("coords") != null)
			{
				String coordsString = e.getString("coords");
				try
				{
					String[] coordinates = coordsString.split(",");
					if (coordinates.length == 2)
					{
						mCoordinates.x = Integer.parseInt(coordinates[0]);
						mCoordinates.y = Integer.parseInt(coordinates[1]);
					}
				}
				catch (Exception ee)
				{
				}
			}
			
			// Opening with is_barb during the tutorial completes the map step; while the current
			// step lies between TUTORIAL_MAP and TUTORIAL_RALLY_POINT inclusive, the menu prompt
			// stays hidden.
			if (!Tutorial.isComplete() && e.containsKey("is_barb"))
			{
				mIsBarbarian = true;
				Tutorial.stepComplete(Tutorial.TUTORIAL_MAP);
				int step = Tutorial.getCurrentStep();
				dontShowMenuPrompt = (step >= Tutorial.TUTORIAL_MAP) && (step <= Tutorial.TUTORIAL_RALLY_POINT);
			}
		}

		// Fills the adapter from the delegate's cached data list without a server call; the second
		// argument is false here and in onResume.
		HashMap<String, Object> dataList = delegate.getDatalist();
		mAdapter.updateData(dataList, false);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (mStartingIntro)
			return;

		// Once the tutorial reaches its store step the menu prompt is allowed again, reversing
		// what onCreate set for the barbarian steps.
		if (!Tutorial.isComplete() && (Tutorial.getCurrentStep() == Tutorial.TUTORIAL_STORE))
		{
			dontShowMenuPrompt = false;
		}
		
		// Later resumes, such as coming back from a details or purchase screen, reload from the
		// delegate's data list; the first resume is skipped because onCreate has just done this.
		if (!mOnCreate)
		{
			mAdapter.updateData(delegate.getDatalist(), false);
		}
		mOnCreate = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mStartingIntro)
			return;

		// mQueueView is null on every tab except a non-empty movements list, so the null check
		// covers the other tabs.
		if (mQueueView != null)
			mQueueView.cancelTimers();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (mStartingIntro)
			return;
		
		// Releases the title bar's drawing cache and resources and drops the reference.
		mTitleBar.destroyDrawingCache();
		mTitleBar.cleanUp();
		mTitleBar = null;
		
		// Only requests a garbage collection; the runtime may ignore it.
		System.gc();
	}

	@Override
	public void refreshAction(HashMap<String, Object> body)
	{
		// A null body becomes an empty map so spin can be added; a map from the caller is changed
		// in place.
		if (body == null)
			body = new HashMap<String, Object>();

		// Every rally refresh carries spin set to "1".
		body.put("spin", "1");

		super.refreshAction(body);

		// A new adapter receives the reply and pmAdapter follows it; listeners built earlier read
		// mAdapter when clicked, so they reach the new one. The request goes to village/rally at
		// background priority.
		mAdapter = new RallyPointAdapter(this);
		pmAdapter = mAdapter;
		Connection conn = new Connection(mAdapter, "base_server", "village/rally", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}

	@Override
	protected void doLayout()
	{
		super.doLayout();

		// The previous title bar is cleaned up first because each call builds a new one and adds
		// it to mContentView.
		if (mTitleBar != null)
		{
			mTitleBar.cleanUp();
			mTitleBar = null;
		}
		
		mTitleBar = new TitleBar(this, "Rally Point", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

		// Four tab buttons with the current index marked; the texts are in index order, so
		// Simulator is index 3.
		MenuButtons menu = new MenuButtons(this, 4, mMenuSelection);
		menu.setTextSize(ValorFontSize.kBodyText.mSize);

		String[] strings =
		{ "Troops", "Commands", "Movements", "Simulator" };
		menu.setTexts(strings);

		mContentView.addView(menu);

		// The queue view is rebuilt below, or not shown at all, so the old view's countdowns stop
		// here and don't keep running on each rebuild.
		if (mQueueView != null)
		{
			mQueueView.cancelTimers();
			mQueueView = null;
		}

		// Picks the builder by tab index; each builder returns a fresh view tree that setLayout
		// then shows. An index outside 0 to 3 leaves mCellLayout as it was.
		switch (mMenuSelection)
		{
		case 0:	// kTroops
			mCellLayout = getTroopsLayout();
			break;

		case 1:	// kCommands
			mCellLayout = getCommandsLayout();
			break;

		case 2:	// kMovements
			mCellLayout = getMovementLayout();
			break;

		case 3:	// Simulator
			mCellLayout = getSimulatorLayout();
			break;
		}
		
		setLayout();
	}

	/**
	 * Builds a two-column table with the attacker in column 0 and the defender in column 1, one
	 * unit box per side in each row. Every input is found again by its tag, so the tags made in
	 * getUnitBox must keep matching the keys built in onClick's calculate branch.
	 */
	private ViewGroup getSimulatorLayout()
	{
		ImageView iv;
		
		TableLayout troopsLayout = new TableLayout(this);
		troopsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		troopsLayout.setColumnStretchable(0, true);
		troopsLayout.setColumnStretchable(1, true);
		
		// Header
		TableRow headerRow = new TableRow(this);
		headerRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		BitmapDrawable d_header = (BitmapDrawable)ImageManager.getImageDrawable(this, "rally_target_long");
		headerRow.setBackgroundDrawable(d_header);
		headerRow.setGravity(Gravity.CENTER_VERTICAL);
		headerRow.setPadding(0, pad, 0, pad);

		// attacker title and button
		LinearLayout attackerLL = new LinearLayout(this);
		attackerLL.setOrientation(LinearLayout.HORIZONTAL);
		TableRow.LayoutParams ll_layoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll_layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		attackerLL.setLayoutParams(ll_layoutParams);
		
		TextView attackTV = new TextView(this);
		attackTV.setTypeface(ValorTypeface.getTrajan());
		attackTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		attackTV.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		attackTV.setLayoutParams(layoutParams);
		attackTV.setText("Attacker");
		attackerLL.addView(attackTV);
		
		// Each side's header pairs its title with a button whose tag onClick matches to prefill
		// that side's count fields with this city's troops.
		ImageButton attackIB = new ImageButton(this);
		attackIB.setOnClickListener(this);
		attackIB.setTag(SIMULATOR_ATTACKER_SELECT_ALL);
		attackIB.setBackgroundDrawable(null);
		iv = attackIB;
		iv.setImageDrawable(ImageManager.getButtonDrawable(this, "down_fill_btn"));
		iv.setScaleType(ImageView.ScaleType.CENTER);
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_lp.gravity = Gravity.CENTER_VERTICAL;
		iv.setLayoutParams(ll_lp);
		attackerLL.addView(iv);
		
		headerRow.addView(attackerLL);

		// defender title and button
		LinearLayout defenderLL = new LinearLayout(this);
		ll_layoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll_layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		defenderLL.setLayoutParams(ll_layoutParams);
		defenderLL.setOrientation(LinearLayout.HORIZONTAL);
		TextView defenderTV = new TextView(this);
		defenderTV.setTypeface(ValorTypeface.getTrajan());
		defenderTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		defenderTV.setLayoutParams(layoutParams);
		defenderTV.setTextColor(Color.WHITE);
		defenderTV.setText("Defender");
		defenderLL.addView(defenderTV);
		ImageButton defenderIB = new ImageButton(this);
		defenderIB.setTag(SIMULATOR_DEFENDER_SELECT_ALL);
		defenderIB.setOnClickListener(this);
		defenderIB.setBackgroundDrawable(null);
		iv = defenderIB;
		iv.setImageDrawable(ImageManager.getButtonDrawable(this, "down_fill_btn"));
		iv.setScaleType(ImageView.ScaleType.CENTER);

		ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_lp.gravity = Gravity.CENTER_VERTICAL;
		iv.setLayoutParams(ll_lp);
		defenderLL.addView(iv);
		headerRow.addView(defenderLL);

		troopsLayout.addView(headerRow);
		
		// Troop rows
		int troopKeyCount = RallyPointTroops.TROOP_KEYS.length;
		// Stops one short of the key count, so the last key gets no row here; the scholar row
		// after the loop uses the fixed key t_n. typeText is the key after its first underscore,
		// so t_n gives n.
		for (int ii = 0; ii < troopKeyCount - 1; ii++)
		{
			String troopKey = RallyPointTroops.TROOP_KEYS[ii];
			String typeText = RallyPointTroops.TROOP_KEYS[ii];
			typeText = typeText.substring(typeText.indexOf("_") + 1);
			
			TableRow aSide = new TableRow(this);
			// Attacker boxes get prefix a_ and defender boxes d_, so a type text T gives count
			// fields sim_a_t_T and sim_d_t_T and level buttons sim_a_rd_T and sim_d_rd_T.
			ViewGroup v = getUnitBox(troopKey, typeText, "a_", null);
			aSide.addView(v);

			ViewGroup dSide = getUnitBox(troopKey, typeText, "d_", null);
			aSide.addView(dSide);

			troopsLayout.addView(aSide);
		}
		
		// Scholar
		TableRow scholar = new TableRow(this);
		// The scholar boxes pass a name, so they get a label instead of a level button; onClick
		// then finds no sim_a_rd_n or sim_d_rd_n view and sends level 1 for them.
		ViewGroup v = getUnitBox("t_n", "n", "a_", "Scholar");
		scholar.addView(v);

		v = getUnitBox("t_n", "n", "d_", "Scholar");
		scholar.addView(v);
		troopsLayout.addView(scholar);
		
		// Morale and Wall
		TableRow moraleWall = new TableRow(this);
		BitmapDrawable d;
		// Morale and luck sit in column 0, wall and ballista level in column 1. All four use an
		// empty prefix, giving the single fields sim_t_morale, sim_t_wall, sim_t_luck and
		// sim_t_cat that onClick reads. The right-hand boxes have no icon and swap in another
		// background.
		v = getUnitBox("morale_img", "morale", "", "Morale");
		moraleWall.addView(v);

		v = getUnitBox(null, "wall", "", "Wall Level");
		d = (BitmapDrawable) ImageManager.getImageDrawable(this, "rally_target_bg");
		v.setBackgroundDrawable(d);
		moraleWall.addView(v);
		troopsLayout.addView(moraleWall);

		// Luck and Ballista level
		TableRow luckBallista = new TableRow(this);
		v = getUnitBox("luck_img", "luck", "", "Luck");
		luckBallista.addView(v);
		
		v = getUnitBox(null, "cat", "", "Ballista Target Level");
		d = (BitmapDrawable) ImageManager.getImageDrawable(this, "rally_target_bg");
		v.setBackgroundDrawable(d);
		luckBallista.addView(v);
		troopsLayout.addView(luckBallista);
		
		// Calculate Battle
		TableRow buttonRow = new TableRow(this);
		buttonRow.setPadding(0, pad, 0, pad);
		Button b = new Button(this);
		b.setOnClickListener(RallyPointActivity.this);
		b.setTag(SIMULATOR_CALCULATE_BATTLE);
		b.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		b.setTextColor(Color.BLACK);
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		b.setText("Calculate Battle");
		b.setTypeface(ValorTypeface.getTrajan());
		b.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		// The calculate button spans both columns of its row.
		trlp.span = 2;
		trlp.setMargins(0, pad, 0, pad);
		b.setLayoutParams(trlp);
		buttonRow.addView(b);
		troopsLayout.addView(buttonRow);

		return troopsLayout;
	}

	/**
	 * Builds one horizontal box: an optional icon, then a level button when name is null or a text
	 * label otherwise, then a numeric count field. The field's final tag is sim_ + nameAfix + t_ +
	 * type, e.g. an empty prefix and type wall give sim_t_wall.
	 */
	protected ViewGroup getUnitBox(String drawableName, String type, String nameAfix, String name)
	{
		LinearLayout layout = new LinearLayout(this);
		Drawable backgroundDrawable = ImageManager.getImageDrawable(this, "rally_unit_bg");
		layout.setBackgroundDrawable(backgroundDrawable);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
		if (drawableName != null)
		{
			ImageView drawableIV = new ImageView(this);
			drawableIV.setImageDrawable(ImageManager.getImageDrawable(this, drawableName));
			drawableIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Icon width scales with the compatibility ratio, e.g. 40 × 1.5 = 60 px, while its
			// height fills the box.
			int icon_width = (int) (40 * CompatibilityTester.compatibilityRatio);
			FrameLayout.LayoutParams lp0 = new FrameLayout.LayoutParams(icon_width, FrameLayout.LayoutParams.FILL_PARENT);
			drawableIV.setLayoutParams(lp0);
			layout.addView(drawableIV);
		}
		
		if (name == null)
		{
			// Level drop down
			Button b = new Button(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			layoutParams.gravity = Gravity.CENTER;
			b.setLayoutParams(layoutParams);
			// The string tag lets onClick find the button; the keyed tag R.id.simulatorTroopLevel
			// holds the level as an Integer, starting at 1.
			b.setTag("sim_" + nameAfix + "rd_" + type);
			b.setTag(R.id.simulatorTroopLevel, 1);
			b.setText(String.format("Level %d", b.getTag(R.id.simulatorTroopLevel)));
			b.setTextColor(Color.WHITE);
			b.setTypeface(ValorTypeface.getTrajan());
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			b.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "max_btn"));
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cycles the level through 1, 2 and 3: (1 % 3) + 1 = 2, (2 % 3) + 1 = 3 and (3
					// % 3) + 1 = 1. The cast needs the keyed tag to hold an Integer.
					Integer curValue = (Integer) v.getTag(R.id.simulatorTroopLevel);
					Integer newValue = (curValue % 3) + 1;
					v.setTag(R.id.simulatorTroopLevel, newValue);
					((Button) v).setText(String.format("Level %d", newValue));
				}
			});
			layout.addView(b);
		}
		else
		{
			TextView tv = new TextView(this);
			tv.setTypeface(ValorTypeface.getTrebuchet());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			tv.setTextColor(Color.WHITE);
			tv.setText(name);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			lp.gravity = Gravity.CENTER;
			lp.setMargins(pad, pad, 0, pad);
			tv.setLayoutParams(lp);
			layout.addView(tv);
		}

		// Returning false leaves the editor action unconsumed by this override.
		EditText et2 = new ValorEditText(this)
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Don't consume editor actions
				return false;
			}
		};
		
		// This tag is replaced by the sim_ tag set a few lines below, and the sim_ tag is the one
		// onClick looks up.
		String editTextTag = "RallyPoint_Simulator_" + nameAfix + type + "_Quantity";
		et2.setTag(editTextTag);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		lp3.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		et2.setTag("sim_" + nameAfix + "t_" + type);
		et2.setGravity(Gravity.CENTER);
		
		lp3.setMargins(pad, pad, pad, pad);
		et2.setLines(1);

		et2.setLayoutParams(lp3);
		et2.setMaxEms(4);
		et2.setMinEms(4);
		et2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		// At most six characters, so counts up to 999999, passed through the shared number filter;
		// the number input type asks for a numeric keyboard and the IME action is Next.
		InputFilter filterArray[] = new InputFilter[2];
		filterArray[0] = new InputFilter.LengthFilter(6);
		filterArray[1] = ValorEditText.getNumberFilter();
		et2.setFilters(filterArray);
		et2.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		et2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		layout.addView(et2);

		return layout;
	}

	/**
	 * Builds the troops tab: a row of troop icons, this city's own troop counts under it, then a
	 * toggle and either the troops-here or troops-abroad section. Each column box is contentWidth
	 * / mIcons.length square, so a 720 px width gives nine 80 px boxes, and with integer division
	 * any remainder stays unused.
	 */
	private LinearLayout getTroopsLayout()
	{
		ImageView iv;
		TextView tv;

		LinearLayout troopsLayout = new LinearLayout(this);
		troopsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		troopsLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout troopIconRow = new LinearLayout(this);
		troopIconRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		troopIconRow.setOrientation(LinearLayout.HORIZONTAL);
		
		BoxOutlineLayout bol;
		boolean firstOne = true;

		for (int i = 0; i < mIcons.length; i++)
		{
			bol = new BoxOutlineLayout(this);
			
			// Only the first box of a row skips its left outline; every count row in this class
			// repeats the same pattern.
			if (firstOne)
			{
				firstOne = false;
				bol.drawLeft = false;
			}
			
			bol.setId(11);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(contentWidth / mIcons.length, contentWidth / mIcons.length);

			bol.setBackgroundColor(Color.TRANSPARENT);
			bol.setLayoutParams(lp);

			iv = new ImageView(this);
			iv.setBackgroundDrawable(ImageManager.getImageDrawable(this, mIcons[i]));
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
			// These margins use the inherited pad; the local pad declared after this loop applies
			// only from there on.
			lp1.setMargins(pad * 2, pad * 2, pad * 2, pad * 2);
			iv.setLayoutParams(lp1);
			bol.addView(iv);

			troopIconRow.addView((View) bol);
		}

		// Computed as 4 px times the compatibility ratio, e.g. 6 px at 1.5, and shadows the
		// inherited pad for the rest of the method.
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);

		troopsLayout.addView(troopIconRow);

		tv = new TextView(this);
		String s = Translator.translate("troops_total_from_city");
		tv.setText(s);
		tv.setPadding(pad, pad * 2, pad, pad * 2);
		tv.setTextColor(Color.WHITE);
		
		float fsize = ValorFontSize.kBodyText.size();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize);
		tv.setTypeface(ValorTypeface.getTrebuchet());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(llp);

		troopsLayout.addView(tv);
		
		LinearLayout innerLayout = new LinearLayout(this);
		innerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		firstOne = true;

		for (int i = 0; i < mIcons.length; i++)
		{
			bol = new BoxOutlineLayout(this);
			if (firstOne)
			{
				firstOne = false;
				bol.drawLeft = false;	
			}
			bol.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(contentWidth / mIcons.length, contentWidth / mIcons.length);
			bol.setLayoutParams(lp1);

			TextView tv2 = new TextView(this);
			// This city's own count of each type, in mIcons order.
			tv2.setText(Integer.toString(mAdapter.getTroopData().getTroopsFromThisCity(i)));

			tv2.setTextColor(Color.WHITE);
			
			tv2.setTypeface(ValorTypeface.getTrebuchet());
			float fsize0 = ValorFontSize.kSmallText.size();
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize0);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(0, 0, 0, 0);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			tv2.setLayoutParams(lp2);
			bol.addView(tv2);
			innerLayout.addView((View) bol);
		}

		troopsLayout.addView(innerLayout);
		
		iv = new ImageView(this);
		iv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "bar_div"));
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		troopsLayout.addView(iv);

		FrameCellView toggleRow = new FrameCellView(this);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		toggleRow.setLayoutParams(flp);

		// mTroopsInCityViewOn picks the side shown first; flipperButtonAction stores the new side
		// and rebuilds the whole screen.
		mFlipperButton = new FlipperButtons(this, mTroopsInCityViewOn, Translator.translate("troops_support_local"),
			Translator.translate("troops_support_abroad"));
		
		toggleRow.addView(mFlipperButton);

		troopsLayout.addView(toggleRow);

		LinearLayout toggleInnerLayout = null;

		if (mTroopsInCityViewOn)
		{
			toggleInnerLayout = getTroopsHereLayout();
		}
		else
		{
			toggleInnerLayout = getTroopsAbroadLayout();
		}

		troopsLayout.addView(toggleInnerLayout);

		return troopsLayout;
	}

	/**
	 * Both flippers report here, so the button is matched by identity before its right-hand state
	 * is stored; doLayout then rebuilds every view, the flippers included.
	 */
	@Override
	public void flipperButtonAction(FlipperButtons fb)
	{
		if (mFlipperButton == fb)
			mTroopsInCityViewOn = fb.mRightDepressed;
		else if (mFlipperButtonMove == fb)
			mIsIncomingTroopMovement = fb.mRightDepressed;
		
		doLayout();
	}

	/**
	 * Builds the movements tab: a toggle labelled with both queue sizes, then the chosen queue or
	 * a message that nothing is moving.
	 */
	private LinearLayout getMovementLayout()
	{
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		int incomingQueueLength = mAdapter.getQueue(true).size();
		int outgoingQueueLength = mAdapter.getQueue(false).size();
		
		String o = "Outgoing";
		String i = "Incoming";
		// A count is appended only when positive, e.g. three incoming give "Incoming (3)" while an
		// empty outgoing queue stays "Outgoing".
		if (incomingQueueLength > 0)
			i += String.format(" (%d)", incomingQueueLength);
		if (outgoingQueueLength > 0)
			o += String.format(" (%d)", outgoingQueueLength);
		
		mFlipperButtonMove = new FlipperButtons(this, mIsIncomingTroopMovement, i, o);
		layout.addView(mFlipperButtonMove);
		
		// true asks for the incoming queue and false for outgoing, matching the two size calls
		// above.
		Queue q = mAdapter.getQueue(mIsIncomingTroopMovement);

		// A null or empty queue shows a translated message instead and leaves mQueueView null, so
		// pause and rebuild find no timers to cancel.
		if ((q != null) && (!q.isEmpty()))
		{
			mQueueView = new IncomingTroopsQueueView(this, q, mIsIncomingTroopMovement ? "Incoming" : "Outgoing", "Arrival In", mIsIncomingTroopMovement);
			// A 2 px cell without a bottom divider closes the list, and the queue view's own
			// divider is hidden.
			LinearCellView lce = new LinearCellView(this);
			lce.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			lce.setBottomDivider(false);
			mQueueView.getLayout().addView(lce);
			mQueueView.mDivider.setVisibility(View.GONE);
			layout.addView(mQueueView.getLayout());
		}
		else
		{
			TextView tv = new TextView(this);
			String header = Translator.translate(mIsIncomingTroopMovement ? "no_incoming_movement" : "no_outgoing_movement");
			tv.setText(header);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			tv.setGravity(Gravity.CENTER);
			tv.setTypeface(ValorTypeface.getTrebuchet());
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, pad, 0, pad);
			
			tv.setLayoutParams(llp);
			layout.addView(tv);
		}

		return layout;
	}

	/**
	 * Builds the troops-here section: the total now in the city, this city's figures, the sum
	 * received from others, then one selectable row per supporting city and a send-back button.
	 * All loops run to mIcons.length, so each getTroops() array must have at least that many
	 * entries.
	 */
	private LinearLayout getTroopsHereLayout()
	{
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);

		ImageView iv;
		TextView tv;

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		TextCell tc = new TextCell(this);
		String s = Translator.translate("troops_total_foreign_and_native");
		tc.setLeftText(s);
		tc.setTextColor(Color.WHITE);
		tc.setTypeface(ValorTypeface.getTrebuchet());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tc.setLayoutParams(llp);
		layout.addView(tc);
		
		LinearLayout innerLayout = new LinearLayout(this);
		innerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		BoxOutlineLayout bol;
		boolean firstOne;
		
		// Sums each type over every city that sent support here; a null array leaves all zeros.
		int foreignTroopsCount[] = new int[mIcons.length];
		RallyPointAbroad[] sCities = mAdapter.getTroopData().getReceivedSupportCities();

		if (sCities != null)
		{
			for (int ii = 0; ii < sCities.length; ii++)
			{
				int[] troops = sCities[ii].getTroops();

				for (int i = 0; i < mIcons.length; i++)
					foreignTroopsCount[i] += troops[i];
			}
		}

		// Sums each type over the cities this city supports, that is own troops currently away.
		int nativeTroopsGone[] = new int[mIcons.length];
		RallyPointAbroad[] supportCities = mAdapter.getTroopData().getSupportedCities();

		if (supportCities != null)
		{
			for (int ii = 0; ii < supportCities.length; ii++)
			{
				int[] troops = supportCities[ii].getTroops();

				for (int i = 0; i < mIcons.length; i++)
					nativeTroopsGone[i] += troops[i];
			}
		}

		int totalTroopsHere[] = new int[mIcons.length];

		ArrayList<Integer> troopsPresent = mAdapter.getTroopData().getTroopsFromThisCity();

		// Troops here = own troops − own troops away + foreign troops, e.g. 100 own, 30 away and
		// 20 received give 90. troopsPresent must hold at least mIcons.length entries.
		for (int ii = 0; ii < mIcons.length; ii++)
			totalTroopsHere[ii] = troopsPresent.get(ii) - nativeTroopsGone[ii] + foreignTroopsCount[ii];

		firstOne = true;

		for (int i = 0; i < mIcons.length; i++)
		{
			bol = new BoxOutlineLayout(this);
			if (firstOne)
			{
				firstOne = false;
				bol.drawLeft = false;
			}
			bol.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(contentWidth / mIcons.length, contentWidth / mIcons.length);
			bol.setLayoutParams(lp1);

			TextView tv2 = new TextView(this);
			tv2.setText(Integer.toString(totalTroopsHere[i]));
			float fsize = ValorFontSize.kSmallText.size();
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize);

			tv2.setTextColor(Color.WHITE);
			tv2.setTypeface(ValorTypeface.getTrebuchet());
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(0, 0, 0, 0);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			tv2.setLayoutParams(lp2);
			bol.addView(tv2);
			innerLayout.addView((View) bol);
		}

		layout.addView(innerLayout);

		tv = new TextView(this);
		tv.setText(Translator.translate("troops_from_city"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

		tv.setPadding(pad, pad * 2, pad, pad * 2);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(ValorTypeface.getTrebuchet());
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lp3);

		layout.addView(tv);

		LinearLayout troopCountRow = new LinearLayout(this);
		troopCountRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		troopCountRow.setOrientation(LinearLayout.HORIZONTAL);

		firstOne = true;

		for (int i = 0; i < mIcons.length; i++)
		{
			bol = new BoxOutlineLayout(this);
			if (firstOne)
			{
				firstOne = false;
				bol.drawLeft = false;
			}
			bol.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(contentWidth / mIcons.length, contentWidth / mIcons.length);
			bol.setLayoutParams(lp1);

			TextView tv2 = new TextView(this);
			// This row shows getTroopsInThisCity, a figure fetched from the adapter rather than
			// the total computed above.
			tv2.setText(Integer.toString(mAdapter.getTroopData().getTroopsInThisCity(i)));
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			tv2.setTextColor(Color.WHITE);

			tv2.setTypeface(ValorTypeface.getTrebuchet());
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(0, 0, 0, 0);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			tv2.setLayoutParams(lp2);
			bol.addView(tv2);
			troopCountRow.addView((View) bol);
		}
		layout.addView(troopCountRow);

		iv = new ImageView(this);
		iv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "bar_div"));
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(iv);

		// Troops received from other cities
		LinearLayout total = new LinearLayout(this);
		total.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The select-all button appears only when some city has sent support here.
		if (mAdapter.getTroopData().hasReceivedSupport())
		{
			ImageButton selectAllSendBackButton = new ImageButton(this);

			selectAllSendBackButton.setOnClickListener(new View.OnClickListener()
			{

				// Select-all state lives in this listener; each row's checkbox keeps its own
				// clicked flag in its own listener.
				boolean clicked = false;

				@Override
				public void onClick(View btn)
				{
					// Passing null runs the superclass click handling with no view, and this
					// class's onClick returns at once on null.
					RallyPointActivity.this.onClick(null);
					mAdapter.addAllToSlatedForSendBack();

					// Alternates: one press paints every collected checkbox on and slates all
					// supports for sending back, the next paints them off and removes all from the
					// slate.
					if (clicked)
					{
						for (ImageButton v : mCitySelectors)
						{
							v.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
						}
						mAdapter.removeAllFromSlatedForSendBack();
						clicked = false;
					}
					else
					{
						for (ImageButton v : mCitySelectors)
						{
							v.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_on_btn"));
						}
						mAdapter.addAllToSlatedForSendBack();
						clicked = true;
					}
				}
			});
			selectAllSendBackButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "down_fill_btn"));
			LinearLayout.LayoutParams receivedNativeLP = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			receivedNativeLP.setMargins(pad, pad, pad, pad);
			selectAllSendBackButton.setLayoutParams(receivedNativeLP);
			total.addView(selectAllSendBackButton);
		}

		TextView tv3 = new TextView(this);
		tv3.setText(Translator.translate("troops_total_foreign"));
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tv3.setPadding(pad, pad * 2, pad, pad * 2);
		tv3.setTextColor(Color.WHITE);
		tv3.setTypeface(ValorTypeface.getTrebuchet());
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER_VERTICAL;
		tv3.setLayoutParams(lp2);
		
		total.addView(tv3);
		
		layout.addView(total);

		troopCountRow = new LinearLayout(this);
		troopCountRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		troopCountRow.setOrientation(LinearLayout.HORIZONTAL);

		firstOne = true;
		int totalForeignTroops[] = new int[mIcons.length];

		for (int k = 0; k < totalForeignTroops.length; k++)
			totalForeignTroops[k] = 0;

		// Sums the same foreign totals again, looping by type first and then by city.
		sCities = mAdapter.getTroopData().getReceivedSupportCities();

		if (sCities != null)
		{
			for (int ii = 0; ii < mIcons.length; ii++)
			{
				for (int ij = 0; ij < sCities.length; ij++)
				{
					totalForeignTroops[ii] += sCities[ij].getTroops()[ii];
				}
			}
		}

		for (int i = 0; i < mIcons.length; i++)
		{
			bol = new BoxOutlineLayout(this);
			if (firstOne)
			{
				firstOne = false;
				bol.drawLeft = false;
			}
			bol.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(contentWidth / mIcons.length, contentWidth / mIcons.length);
			bol.setLayoutParams(lp1);

			TextView tv2 = new TextView(this);
			tv2.setText(Integer.toString(totalForeignTroops[i]));
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			tv2.setTextColor(Color.WHITE);

			tv2.setTypeface(ValorTypeface.getTrebuchet());
			RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp4.setMargins(0, 0, 0, 0);
			lp4.addRule(RelativeLayout.CENTER_IN_PARENT);
			tv2.setLayoutParams(lp4);
			bol.addView(tv2);
			troopCountRow.addView((View) bol);
		}
		layout.addView(troopCountRow);

		// One row per city that sent support
		sCities = mAdapter.getTroopData().getReceivedSupportCities();
		if (sCities != null)
		{
			// Each supporting city gets a header with a checkbox and a row of counts; the listener
			// captures its city, so a click adds or removes exactly that entry from the send-back
			// slate.
			for (RallyPointAbroad support : sCities)
			{
				LinearLayout supportRow = new LinearLayout(this);
				supportRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
				supportRow.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout tcs = new LinearLayout(RallyPointActivity.this);
				tcs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				ImageButton supportCitySelector = new ImageButton(this);

				supportCitySelector.setBackgroundDrawable(ImageManager.getImageDrawable(this, "checkbox_off_btn"));
				supportCitySelector.setOnClickListener(new View.OnClickListener()
				{
					private boolean clicked = false;
					
					@Override
					public void onClick(View btn)
					{
						ImageButton _btn = (ImageButton) btn;
						
						RallyPointActivity.this.onClick(null);

						if (clicked == false)
						{
							_btn.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_on_btn"));
							mAdapter.addSlatedForSendBack(support);
							clicked = true;
						}
						else
						{
							_btn.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
							mAdapter.removeFromSlatedForSendBack(support);
							clicked = false;
						}
					}
				});
				mCitySelectors.add(supportCitySelector);
				LinearLayout.LayoutParams receivedNativeLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				receivedNativeLP.setMargins(pad, pad, pad, pad);
				supportCitySelector.setLayoutParams(receivedNativeLP);

				tcs.addView(supportCitySelector);
				
				TextView tv5 = new TextView(RallyPointActivity.this);

				// The label is name, coordinates in brackets, then R and the continent, e.g. Keep,
				// 4,5 and 3 give "Keep (4,5) R3".
				String cn = support.getCityName();
				String coords = support.getCoords();
				String cont = support.getContinent();
				String fin = cn + " (" + coords + ") R" + cont;
				tv5.setText(fin);

				tv5.setPadding(pad, pad, pad, pad);
				tv5.setTextColor(Color.WHITE);
				tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				tv5.setTypeface(ValorTypeface.getTrebuchet());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				tv5.setLayoutParams(lp);
				
				tcs.addView(tv5);
				
				layout.addView(tcs);

				firstOne = true;

				for (int i = 0; i < mIcons.length; i++)
				{
					bol = new BoxOutlineLayout(this);
					if (firstOne)
					{
						firstOne = false;
						bol.drawLeft = false;
					}
					bol.setBackgroundColor(Color.TRANSPARENT);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(contentWidth / mIcons.length, contentWidth / mIcons.length);
					bol.setLayoutParams(lp1);

					TextView tv2 = new TextView(this);
					tv2.setText(Integer.toString(support.getTroops()[i]));
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
					tv2.setTextColor(Color.WHITE);
					tv2.setTypeface(ValorTypeface.getTrebuchet());
					RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp4.setMargins(0, 0, 0, 0);
					lp4.addRule(RelativeLayout.CENTER_IN_PARENT);
					tv2.setLayoutParams(lp4);
					bol.addView(tv2);
					supportRow.addView((View) bol);
				}
				
				layout.addView(supportRow);
			}
			
			// Send Troops Back posts the slated send-back set through cancelSupport(false).
			if (mAdapter.getTroopData().hasReceivedSupport())
			{
				Button btn = new Button(this);
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View btn)
					{
						cancelSupport(false);
					}
				});

				btn.setText("Send Troops Back");
				btn.setTypeface(ValorTypeface.getTrajan());
				btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
				btn.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
				btn.setBackgroundDrawable(ImageManager.getImageDrawable(this, "long_brown_btn"));
				LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				llp2.setMargins(0, pad, 0, pad);

				btn.setLayoutParams(llp2);
				layout.addView(btn);
			}
		}
		return layout;
	}

	/**
	 * Mirrors the received-support section for support this city has sent: a select-all withdraw
	 * button, per-type totals from getSupportSent, one checkbox row per supported city and a
	 * Withdraw Troops button that calls cancelSupport(true).
	 */
	private LinearLayout getTroopsAbroadLayout()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout total = new LinearLayout(this);
		total.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);

		BoxOutlineLayout bol;
		boolean firstOne;

		// Shown only when support was sent; it toggles the withdraw slate and repaints every
		// collected checkbox, as the send-back select-all does.
		if (mAdapter.getTroopData().hasSentSupport())
		{
			ImageButton selectAllWithdrawButton = new ImageButton(this);
			selectAllWithdrawButton.setOnClickListener(new View.OnClickListener()
			{
				boolean clicked = false;
				
				@Override
				public void onClick(View btn)
				{
					RallyPointActivity.this.onClick(null);
					mAdapter.addAllToSlatedForWithdraw();

					if (clicked)
					{
						for (View v : mCitySelectors)
						{
							v.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
						}
						mAdapter.removeAllFromSlatedForWithdraw();
						clicked = false;
					}
					else
					{
						for (View v : mCitySelectors)
						{
							v.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_on_btn"));
						}
						mAdapter.addAllToSlatedForWithdraw();
						clicked = true;
					}
				}
			});
			selectAllWithdrawButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "down_fill_btn"));
			LinearLayout.LayoutParams receivedNativeLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			receivedNativeLP.setMargins(pad, pad, pad, pad);
			selectAllWithdrawButton.setLayoutParams(receivedNativeLP);
			total.addView(selectAllWithdrawButton);
		}
		TextCell tc4 = new TextCell(this);
		String s4 = Translator.translate("troops_total_abroad");
		tc4.setLeftText(s4);
		tc4.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tc4.setLayoutParams(llp6);

		total.addView(tc4);
		layout.addView(total);

		LinearLayout innerLayout = new LinearLayout(this);
		innerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		firstOne = true;

		for (int i = 0; i < mIcons.length; i++)
		{
			bol = new BoxOutlineLayout(this);
			if (firstOne)
			{
				firstOne = false;
				bol.drawLeft = false;
			}
			bol.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(contentWidth / mIcons.length, contentWidth / mIcons.length);
			bol.setLayoutParams(lp1);

			TextView tv2 = new TextView(this);
			tv2.setText(Integer.toString(mAdapter.getTroopData().getSupportSent(i)));
			// These totals use 10 px times the compatibility ratio instead of kSmallText.
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * CompatibilityTester.compatibilityRatio);
			tv2.setTextColor(Color.WHITE);
			tv2.setTypeface(ValorTypeface.getTrebuchet());
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(0, 0, 0, 0);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			tv2.setLayoutParams(lp2);
			bol.addView(tv2);
			innerLayout.addView((View) bol);
		}
		layout.addView(innerLayout);

		if (mAdapter.getTroopData().hasSentSupport())
		{
			RallyPointAbroad[] abroads = mAdapter.getTroopData().getSupportedCities();

			// Each listener captures its city, so a click adds or removes exactly that entry from
			// the withdraw slate.
			for (final RallyPointAbroad sentSupport : abroads)
			{
				LinearLayout supportTitle = new LinearLayout(this);
				supportTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
				supportTitle.setOrientation(LinearLayout.HORIZONTAL);

				ImageButton supportCitySelector = new ImageButton(this);

				supportCitySelector.setBackgroundDrawable(ImageManager.getImageDrawable(this, "checkbox_off_btn"));
				supportCitySelector.setOnClickListener(new View.OnClickListener()
				{

					private boolean clicked = false;

					@Override
					public void onClick(View btn)
					{
						RallyPointActivity.this.onClick(null);
						if (clicked == false)
						{
							btn.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_on_btn"));
							mAdapter.addSlatedForWithdraw(sentSupport);
							clicked = true;
						}
						else
						{
							btn.setBackgroundDrawable(ImageManager.getImageDrawable(RallyPointActivity.this, "checkbox_off_btn"));
							mAdapter.removeFromSlatedForWithdraw(sentSupport);
							clicked = false;
						}
					}
				});
				mCitySelectors.add(supportCitySelector);
				LinearLayout.LayoutParams receivedNativeLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				receivedNativeLP.setMargins(pad, pad, pad, pad);
				supportCitySelector.setLayoutParams(receivedNativeLP);

				supportTitle.addView(supportCitySelector);
				
				TextView tv5 = new TextView(RallyPointActivity.this);

				String cn = sentSupport.getCityName();
				String coords = sentSupport.getCoords();
				String cont = sentSupport.getContinent();
				String fin = cn + " (" + coords + ") R" + cont;
				tv5.setText(fin);

				tv5.setPadding(pad, pad, pad, pad);
				tv5.setTextColor(Color.WHITE);
				tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				tv5.setTypeface(ValorTypeface.getTrebuchet());
				tv5.setPadding(pad, 0, 0, 0);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				tv5.setLayoutParams(lp);

				supportTitle.addView(tv5);
				
				layout.addView(supportTitle);

				LinearLayout innerLayout6 = new LinearLayout(this);
				innerLayout6.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
				innerLayout6.setOrientation(LinearLayout.HORIZONTAL);
				firstOne = true;

				for (int i = 0; i < mIcons.length; i++)
				{
					bol = new BoxOutlineLayout(this);
					if (firstOne)
					{
						firstOne = false;
						bol.drawLeft = false;
					}
					bol.setBackgroundColor(Color.TRANSPARENT);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(contentWidth / mIcons.length, contentWidth / mIcons.length);
					bol.setLayoutParams(lp1);

					TextView tv2 = new TextView(this);
					tv2.setText(Integer.toString(sentSupport.getTroops()[i]));
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
					tv2.setTextColor(Color.WHITE);
					tv2.setTypeface(ValorTypeface.getTrebuchet());
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp2.setMargins(0, 0, 0, 0);
					lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
					tv2.setLayoutParams(lp2);
					bol.addView(tv2);
					innerLayout6.addView((View) bol);
				}
				layout.addView(innerLayout6);
			}
			Button btn = new Button(this);
			btn.setText(Translator.translate("Withdraw Troops"));
			btn.setTypeface(ValorTypeface.getTrajan());
			btn.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			btn.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			llp.setMargins(0, pad, 0, pad);
			btn.setLayoutParams(llp);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View btn)
				{
					cancelSupport(true);
				}
			});
			layout.addView(btn);
		}
		return layout;
	}

	/**
	 * Builds the commands tab: target x and y fields bound to mCoordinates, a select-all cell, one
	 * command cell per troop type and the attack and support buttons. Typed counts carry over from
	 * the previous build each time doLayout runs again.
	 */
	private LinearLayout getCommandsLayout()
	{
		LinearLayout commdsView = new LinearCellView(this);
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		commdsView.setLayoutParams(llp);
		commdsView.setOrientation(LinearLayout.VERTICAL);

		LinearLayout coordsRow = new LinearLayout(this);
		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		coordsRow.setLayoutParams(llp2);

		commdsView.addView(coordsRow);

		Typeface trebuchet = ValorTypeface.getTrebuchet();
		TextView tv = new TextView(this);

		LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		llp3.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		llp3.setMargins(pad, pad, pad, pad);

		tv.setLayoutParams(llp3);
		tv.setText(Translator.translate("target_coords"));
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(trebuchet);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		coordsRow.addView(tv);

		final RallyPointCommandsCoordsEditText xCoord = new RallyPointCommandsCoordsEditText(this);

		xCoord.setId(XCOORD_ID);
		
		// Enter stores x and consumes the key only when the field has text; otherwise the key is
		// passed on.
		xCoord.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
					case KeyEvent.KEYCODE_ENTER:
						if (xCoord.getText().length() != 0)
						{
							mCoordinates.x = Integer.parseInt(xCoord.getText().toString());
							return true;
						}
					}
				}
				return false;
			}
		});
		// Every edit writes x back to mCoordinates, an empty field giving -1; parseInt needs the
		// text to be a whole number.
		xCoord.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				int xC = -1;

				if (s.length() > 0)
					xC = Integer.parseInt(s.toString());

				mCoordinates.x = xC;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		// Setting the text runs the watcher above, which writes the same value back; with no
		// coords from the intent the field shows -1.
		if (mCoordinates != null)
			xCoord.setText(Integer.valueOf(mCoordinates.x).toString());
		
		coordsRow.addView(xCoord);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		lp.rightMargin = pad;
		lp.topMargin = pad * 2;
		lp.bottomMargin = pad * 2;
		lp.gravity = Gravity.CENTER_VERTICAL;

		TextView tv2 = new TextView(this);
		tv2.setText(",");
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tv2.setTextColor(Color.WHITE);
		
		tv2.setLayoutParams(lp);
		coordsRow.addView(tv2);

		final RallyPointCommandsCoordsEditText yCoord = new RallyPointCommandsCoordsEditText(this);
		yCoord.setId(YCOORD_ID);
		
		// Works like the x field, but Enter also hides the keyboard, even on an empty field; the
		// key is consumed only when y was stored.
		yCoord.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
					case KeyEvent.KEYCODE_ENTER:
						if (yCoord.getText().length() != 0)
						{
							mCoordinates.y = Integer.parseInt(yCoord.getText().toString());
							
							InputMethodManager imm = (InputMethodManager) yCoord.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(yCoord.getWindowToken(), 0);
							return true;
						}
						else
						{
							InputMethodManager imm = (InputMethodManager) yCoord.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(yCoord.getWindowToken(), 0);
						}
					}
				}
				return false;
			}
		});
		yCoord.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				int yC = -1;

				if (s.length() > 0)
					yC = Integer.parseInt(s.toString());

				mCoordinates.y = yC;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		coordsRow.addView(yCoord);

		if (mCoordinates != null)
			yCoord.setText(Integer.valueOf(mCoordinates.y).toString());
		
		// Moves focus from the x field to the y field.
		xCoord.setNextFocusRightId(YCOORD_ID);
		xCoord.setNextFocusDownId(YCOORD_ID);

		boolean showArrow;
		
		int tutorialStep = Tutorial.getCurrentStep();
		
		// The first arrow, on the select-all cell, shows during the barbarian tutorial steps from
		// TUTORIAL_MAP to TUTORIAL_RALLY_POINT until select-all has been pressed.
		if (mIsBarbarian && (!mAllSelected) && (!Tutorial.isComplete()) && (tutorialStep >= Tutorial.TUTORIAL_MAP) && (tutorialStep <= Tutorial.TUTORIAL_RALLY_POINT))
		{
			showArrow = true;
		}
		else
		{
			showArrow = false;
		}
		
		mSelectAllCell = new RallyCommandsSelectorCell(this, showArrow);
		commdsView.addView(mSelectAllCell);

		LinearCellView troopRows = new LinearCellView(this);
		troopRows.setBottomDivider(false);
		LinearLayout.LayoutParams llp9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp9.rightMargin = pad;
		troopRows.setLayoutParams(llp9);

		troopRows.setOrientation(LinearLayout.VERTICAL);

		RallyCommandsCellView[] oldTroopCells = null;

		// Keeps the previous cells so their typed counts survive the rebuild, e.g. an old cell
		// holding "25" makes the new cell call selectAll(25).
		if (mTroopCells != null)
			oldTroopCells = mTroopCells;

		mTroopCells = new RallyCommandsCellView[mIcons.length];

		for (int i = 0; i < mIcons.length; i++)
		{
			RallyCommandsCellView troopCommand = new RallyCommandsCellView(this);
			// Each cell gets its type's count in the city, its index, the last index and the
			// shared troop data.
			troopCommand.setAvailable(mAdapter.getTroopData().getTroopsInThisCity(i));
			troopCommand.setIcon(i);
			troopCommand.setListeners(i, mIcons.length - 1, mAdapter.getTroopData());

			if ((oldTroopCells != null) && (oldTroopCells.length > i))
			{
				String oldTroopText = oldTroopCells[i].getEditText();

				if ((oldTroopText != null) && (oldTroopText.length() != 0))
					troopCommand.selectAll(Integer.parseInt(oldTroopText));
			}
			troopRows.addView(troopCommand);
			
			mTroopCells[i] = troopCommand;
		}

		commdsView.addView(troopRows);
		
		// Attack - Support row
		FrameCellView attackRow = new FrameCellView(this);
		attackRow.setBottomDivider(false);
		FrameLayout.LayoutParams attackRowLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		attackRow.setLayoutParams(attackRowLp);

		Button attack = new Button(this);

		FrameLayout.LayoutParams attacklp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		attacklp.bottomMargin = pad * 2;
		attacklp.topMargin = pad * 2;
		attacklp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		attack.setLayoutParams(attacklp);

		attack.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "attack_btn"));
		attack.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		attack.setText(Translator.translate("attack"));
		attack.setTypeface(ValorTypeface.getTrajan());
		attack.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		attack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View btn)
			{
				sendAttackSupport(xCoord, yCoord, false);
			}

		});
		attackRow.addView(attack);

		TextView or = new TextView(this);

		FrameLayout.LayoutParams orlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		orlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		or.setLayoutParams(orlp);

		or.setText(Translator.translate("or"));
		or.setPadding(pad, 0, pad, 0);
		or.setTypeface(ValorTypeface.getTrajan());
		or.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		or.setTextColor(Color.WHITE);
		attackRow.addView(or);
		
		// The second arrow, in the attack row, uses the same tutorial test without the select-all
		// check; it stays invisible until mAllSelected is set, so the guidance moves from
		// select-all to the buttons.
		if (mIsBarbarian && (!Tutorial.isComplete()) && (tutorialStep >= Tutorial.TUTORIAL_MAP) && (tutorialStep <= Tutorial.TUTORIAL_RALLY_POINT))
		{
			showArrow = true;
		}
		else
		{
			showArrow = false;
		}
		
		if (showArrow)
		{
			mArrow = new TutorialArrow(this);
			mArrow.rotateArrow(270);
			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			arrowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			mArrow.setLayoutParams(arrowParams);
			mArrow.setVisibility(mAllSelected ? View.VISIBLE : View.INVISIBLE);
			attackRow.addView(mArrow);
			mArrow.prepAnimation();
		}

		Button support = new Button(this);
		
		FrameLayout.LayoutParams supportlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		supportlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		support.setLayoutParams(supportlp);
		
		support.setText(Translator.translate("support"));
		support.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "support_btn"));
		support.setTypeface(ValorTypeface.getTrajan());
		support.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		support.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		support.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View btn)
			{
				sendAttackSupport(xCoord, yCoord, true);
			}
		});
		attackRow.addView(support);
		
		commdsView.addView(attackRow);
		
		return commdsView;
	}

	/**
	 * Reads both fields again at click time and stores any non-empty value in mCoordinates. -1
	 * stands for an empty field, so an empty axis, or a typed -1, shows the invalid-coords dialog
	 * and nothing is sent.
	 */
	private void sendAttackSupport(final RallyPointCommandsCoordsEditText xCoord, final RallyPointCommandsCoordsEditText yCoord, boolean isSupport)
	{
		int xC = -1;
		int yC = -1;

		if (xCoord.getText().length() != 0)
		{
			xC = Integer.parseInt(xCoord.getText().toString());
			mCoordinates.x = xC;
		}

		if (yCoord.getText().length() != 0)
		{
			yC = Integer.parseInt(yCoord.getText().toString());
			mCoordinates.y = yC;
		}
		
		if ((xC == -1) || (yC == -1))
		{
			showInvalidCoordsDialog();
		}
		else
		{
			// Otherwise the request is built from mCoordinates and the command cells.
			sendAttackOrSupportInfo(mAdapter.getTroopData().getPendingSendAbroad(), mCoordinates, isSupport);
		}
	}
	
	/**
	 * Both dialogs go through showDialog with ValorDialog.ERROR and a translated body string.
	 */
	private void showInvalidCoordsDialog()
	{
		Bundle bundle0 = new Bundle();
		bundle0.putString("body", Translator.translate("invalid_coords"));
		showDialog(ValorDialog.ERROR, bundle0);
	}
	
	private void showInvalidTroopsDialog()
	{
		Bundle bundle0 = new Bundle();
		bundle0.putString("body", Translator.translate("invalid_troops"));
		showDialog(ValorDialog.ERROR, bundle0);
	}

	/**
	 * Dispatches on the clicked view's tag after the superclass has handled the click; the calls
	 * with null made by several listeners stop after that step.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		if (v == null)
			return;

		Object tag = v.getTag();

		// Cancels a queued rally with the assignment id stored under R.id.assignmentID; the reply
		// goes to mAdapter at immediate priority.
		if ("cancel_button".equals(tag))
		{
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("assignment_id", v.getTag(R.id.assignmentID));
			Connection conn = new Connection(mAdapter, "base_server", "api/cancel_rally", body);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
			return;
		}
		else if (SIMULATOR_ATTACKER_SELECT_ALL.equals(tag))
		{
			// Fills each attacker count field with this city's count of that type, or leaves it
			// empty when the count is 0 or less. The field is looked up as sim_a_ plus the full
			// troop key, and every key needs a matching field in the current layout.
			for (int ii = 0; ii < RallyPointTroops.TROOP_KEYS.length; ++ii)
			{
				int troopQuantity = mAdapter.getTroopData().getTroopsInThisCity(ii);
				String troopKey = RallyPointTroops.TROOP_KEYS[ii];
		
				String key = "sim_a_" + troopKey;
				EditText editText = ((EditText) mCellLayout.findViewWithTag(key));
				String value = "";
	
				if (troopQuantity > 0)
					value = Integer.toString(troopQuantity);
				
				editText.setText(value);
			}
		}
		else if (SIMULATOR_DEFENDER_SELECT_ALL.equals(tag))
		{
			// Same prefill for the defender fields, under sim_d_.
			for (int ii = 0; ii < RallyPointTroops.TROOP_KEYS.length; ++ii)
			{
				int troopQuantity = mAdapter.getTroopData().getTroopsInThisCity(ii);
				String troopKey = RallyPointTroops.TROOP_KEYS[ii];
		
				String key = "sim_d_" + troopKey;
				EditText editText = ((EditText) mCellLayout.findViewWithTag(key));
				String value = "";
	
				if (troopQuantity > 0)
					value = Integer.toString(troopQuantity);
				
				editText.setText(value);
			}
		}
		else if (SIMULATOR_CALCULATE_BATTLE.equals(tag))
		{
			// For each troop key and each side, sends the count, 0 when the field is empty, under
			// sim_<side>_t_<type> and the level under sim_<side>_rd_<type>. A side with no level
			// button, such as the scholar boxes, sends level 1.
			HashMap<String, Object> body = new HashMap<String, Object>();
			
			for (String troopKey : RallyPointTroops.TROOP_KEYS)
			{
				String typeText = troopKey.substring(troopKey.indexOf("_") + 1);

				for (String side : new String[]
					{
						"a", "d"
					})
				{
					String troopCountKey = "sim_" + side + "_t_" + typeText;
					String troopResearchLevelKey = "sim_" + side + "_rd_" + typeText;
					String _troopCount = ((EditText) mCellLayout.findViewWithTag(troopCountKey)).getText().toString();
					
					int troopCount = 0;
					
					if (_troopCount.length() > 0)
					{
						troopCount = Integer.parseInt(_troopCount);
					}
					
					body.put(troopCountKey, troopCount);
					View button = mCellLayout.findViewWithTag(troopResearchLevelKey);
					int troopResearchLevel = 1;
					
					if (button != null)
						troopResearchLevel = (Integer) button.getTag(R.id.simulatorTroopLevel);
					
					body.put(troopResearchLevelKey, troopResearchLevel);
				}
			}
			
			// The four extra fields have no side. Morale is sent under its field tag, while luck,
			// wall and ballista level go as sim_luck, sim_wall and sim_cat; an empty field sends
			// 0.
			String key = "sim_t_morale";
			EditText et = ((EditText) mCellLayout.findViewWithTag(key));

			int enteredValue = 0;
			if (et.getText().length() > 0)
				enteredValue = Integer.parseInt(et.getText().toString());

			body.put(key, enteredValue);

			key = "sim_t_luck";
			et = ((EditText) mCellLayout.findViewWithTag(key));

			enteredValue = 0;
			if (et.getText().length() > 0)
				enteredValue = Integer.parseInt(et.getText().toString());

			body.put("sim_luck", enteredValue);
			
			key = "sim_t_wall";
			et = ((EditText) mCellLayout.findViewWithTag(key));

			enteredValue = 0;
			if (et.getText().length() > 0)
				enteredValue = Integer.parseInt(et.getText().toString());

			body.put("sim_wall", enteredValue);
			
			key = "sim_t_cat";
			et = ((EditText) mCellLayout.findViewWithTag(key));

			enteredValue = 0;
			if (et.getText().length() > 0)
				enteredValue = Integer.parseInt(et.getText().toString());

			body.put("sim_cat", enteredValue);

			// new_intent carries SimulatorReportActivity with the inputs, and the request runs at
			// background priority.
			body.put("new_intent", SimulatorReportActivity.class);

			Connection conn = new Connection(mAdapter, "base_server", "api/simulator", body);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
			return;
		}
		else if ("SELECT_ALL_BUTTON".equals(tag))
		{
			// Fills every command cell with its full count, hides the select-all cell's arrow and
			// shows the attack-row arrow if one was built.
			selectAll(v);
			mSelectAllCell.setTutorialArrowVisible(false);
			mAllSelected = true;
			
			if (mArrow != null)
				mArrow.setVisibility(View.VISIBLE);
		}
		else if ("queue_drill".equals(tag))
		{
			// Opens the details screen for a queue entry, passing its info map with title, queueID
			// and cancel=1 when the entry shows a cancel button; the entry's own map is changed in
			// place.
			QueueEntry qe = (QueueEntry) v.getTag(R.id.entryInfo);

			if (qe != null)
			{
				HashMap<String, Object> hash = qe.queueInfo;

				if (hash != null)
				{
					hash.put("title", qe.mText);

					if (qe.showCancelButton)
						hash.put("cancel", 1);

					hash.put("queueID", qe.queueID);
					Intent i = new Intent(this, AttackSupportDetailsActivity.class);
					i.putExtra("extra", hash);
					this.startActivity(i);
				}
			}
		}
		else if (REVEAL_INCOMING.equals(tag))
		{
			// Builds the reveal offer from the delegate's premium_items and starts SpeedUpActivity
			// for request 35 with the attack's id; onActivityResult handles the answer. The data
			// list must hold premium_items with a reveal_incoming_troops entry.
			QueueEntry qe = (QueueEntry) v.getTag(R.id.incomingAttackID);
			
			if (qe != null)
			{
				HashMap<String, Object> hash = qe.queueInfo;
				
				if (hash != null)
				{
					HashMap<String, Object> datalist = delegate.getDatalist();
					HashMap<String, Object> premiumItems = (HashMap<String, Object>) (datalist.get("premium_items"));
					InstantItemOfferPack item = new InstantItemOfferPack((HashMap<String, Object>) (premiumItems.get("reveal_incoming_troops")));
					
					Intent i = new Intent(this, SpeedUpActivity.class);
					i.putExtra("id", (Integer) hash.get("id"));
					i.putExtra("item_key", "reveal_incoming_troops");
					i.putExtra("offer", item);
					startActivityForResult(i, 35);
				}
			}
		}
	}

	/**
	 * Sends an attack or support to maps/village at immediate priority. The counts come from
	 * mTroopCells in mIcons order, and the mCoordinates parameter hides the field of the same
	 * name.
	 */
	protected void sendAttackOrSupportInfo(ArrayList<Integer> troopKeys, Point mCoordinates, boolean isSupport)
	{
		onClick(null);
		
		int[] arrayOfInts = new int[mIcons.length];
		int j = 0;
		
		// An empty cell leaves 0 in its slot; any text must be a whole number that parseInt
		// accepts.
		for (RallyCommandsCellView cell : mTroopCells)
		{
			String str = cell.getEditText();
			
			if (str.length() != 0)
				arrayOfInts[j] = Integer.parseInt(str);
			
			j += 1;
		}
		
		int sum = 0;
		
		// The total is taken from the counts that are sent. A total of 0 stops the request and
		// shows the invalid-troops dialog.
		for (int i : arrayOfInts)
			sum += i;
		
		// A total of 0 shows the invalid-troops dialog; e.g. 5 in one cell and 0 in the rest sum
		// to 5 and are sent.
		if (sum == 0)
		{
			showInvalidTroopsDialog();
		}
		else
		{
			HashMap<String, Object> hash = new HashMap<String, Object>();
			
			// rally_key is s for support and a for attack.
			if (isSupport)
				hash.put("rally_key", "s");
			else
				hash.put("rally_key", "a");
			
			// Coordinates go as "x,y", e.g. (12,34) gives "12,34".
			hash.put("coords", new StringBuilder(String.valueOf(mCoordinates.x)).append(",").append(mCoordinates.y).toString());
			
			hash.put("troops", arrayOfInts);
			hash.put("new_intent", AttackSupportDetailsActivity.class);
			hash.put("intent_with_result", ATTACK_SUPPORT_DETAILS);
			
			if (mIsBarbarian)
				hash.put("IS_BARB", 1);
			
			// The body names AttackSupportDetailsActivity and request code ATTACK_SUPPORT_DETAILS,
			// plus IS_BARB=1 for a tutorial barbarian target.
			Connection connection = new Connection(mAdapter, "base_server", "maps/village", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		}
	}

	/**
	 * Posts the ids of the slated supports to api/cancel_support: a withdraw sends the withdraw
	 * slate with type ss, a send-back sends the send-back slate with type sr. Each id is getUserId
	 * parsed as an int, and an empty slate sends an empty array.
	 */
	private void cancelSupport(boolean isWithdraw)
	{
		onClick(null);
		HashMap<String, Object> hash = new HashMap<String, Object>();
		JSONArray supportIDs = new JSONArray();
		
		if (isWithdraw)
		{
			for (RallyPointAbroad sag : mAdapter.getSlatedForWithdraw())
				supportIDs.put(Integer.parseInt(sag.getUserId()));

			hash.put("support_ids", supportIDs);
			hash.put("support_type", "ss");
		}
		else
		{
			for (RallyPointAbroad sag : mAdapter.getSlatedForSendBack())
				supportIDs.put(Integer.parseInt(sag.getUserId()));

			hash.put("support_ids", supportIDs);
			hash.put("support_type", "sr");
		}

		Connection conn = new Connection(mAdapter, "base_server", "api/cancel_support", hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}

	/**
	 * Sets each command cell to every troop of its type now in the city, counting cells and types
	 * together from index 0.
	 */
	public void selectAll(View button)
	{
		int ii = 0;

		for (RallyCommandsCellView cell : mTroopCells)
		{
			cell.selectAll(mAdapter.getTroopData().getTroopsInThisCity(ii++));
		}

		// Scroll to the bottom once the layout has settled
		mScrollView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// mCellLayout.getBottom() is read when the runnable runs, after the delay, not
				// when it was posted.
				mScrollView.scrollTo(0, mCellLayout.getBottom());
			}
		}, 750);
	}
	
	/**
	 * Request 35 comes from the reveal-incoming purchase; any other request is treated as a screen
	 * that may send back a tab to show.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 35)
		{
			if (resultCode == RESULT_OK)
			{
				// The result comes before onResume: the spinner of this request is this screen's.
				onResumeUpdateDelegate();
				// After a successful reveal, asks for all reports and names MailReportsActivity
				// with report_id 0; this activity, not the adapter, receives the reply.
				HashMap<String, Object> hash = new HashMap<String, Object>();
				hash.put("new_intent", MailReportsActivity.class);
				hash.put("report_id", 0);
				Connection conn = new Connection(this, "base_server", "r/get_all_reports", hash);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
			}
		}
		else if (resultCode == Activity.RESULT_OK && data != null)
		{
			Bundle b = data.getExtras();
			// A returned menu_selection switches to that tab with the movements toggle on
			// outgoing, rebuilds, then refreshes from the server; data must carry extras here.
			Integer menuSelection = (Integer) b.get("menu_selection");
			
			if (menuSelection != null)
			{
				mMenuSelection = menuSelection;
				mIsIncomingTroopMovement = false;
				doLayout();
				refreshAction(new HashMap<String, Object>());
			}
		}
	}
}
