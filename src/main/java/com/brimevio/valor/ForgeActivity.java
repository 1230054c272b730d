/*
 * Builds the forge research screen and sends the player's research actions to the server. doLayout
 * stacks a title bar and a two-tab menu, then a queue view fed from ForgeAdapter's queue, an
 * optional research-points summary, one ForgeCell per research entry, and an expand/collapse-all
 * button. Clicks are routed by their view tag. Some tags start server requests, handled by
 * mAdapter through ConnectionManager, and others open another activity. mAdapter exists only when
 * mStartingIntro is false, so the lifecycle methods check that flag before they use it.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class ForgeActivity extends PMActivity {

	/**
	 * toggleCellExpansion treats kIndeterminate as both expandable and collapsible, so from that
	 * state every cell flips.
	 */
	enum EGlobalExpandedState {
		kExpanded,
		kCollapsed,
		kIndeterminate
	}

	ForgeAdapter mAdapter;

	ArrayList<ForgeCell> mCells;
	ImageView mToggleCellExpansion = null;
	/**
	 * Reset to kCollapsed in doLayout each time the cells are rebuilt, matching the expand-all
	 * image given to the toggle button there.
	 */
	EGlobalExpandedState mGlobalExpandedState = EGlobalExpandedState.kCollapsed;

	/**
	 * Tag values for the toggle button; onClick accepts either one as a request to toggle.
	 */
	public static final String EXPAND_ALL_SECTIONS = "EXPAND_ALL_SECTIONS";
    public static final String COLLAPSE_ALL_SECTIONS = "COLLAPSE_ALL_SECTIONS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!mStartingIntro) {
			mAdapter = new ForgeAdapter(this);
			pmAdapter = mAdapter;
		}
	}

	@Override
	public void refreshAction(HashMap<String, Object> params) {
		// A null map is replaced so that the "spin" flag can always be added; a caller's non-null
		// map is changed in place.
		if (params == null) params = new HashMap<String, Object>();
		params.put("spin", "1");

		super.refreshAction(params);

		// The same params, including "spin", go to both the base refresh and this background
		// request, which has mAdapter as its handler.
		Connection connection = new Connection(mAdapter, "base_server", "village/rd", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (!mStartingIntro) {
			System.gc();
		}
	}

	private QueueView queueView;

	@Override
	protected void doLayout() {
		super.doLayout();

		// Padding scaled to the screen; for example, a ratio of 1.5 gives 6 pixels, and the int
		// cast drops any fraction.
		int pad = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		mTitleBar = new TitleBar(this, Translator.translate("b_s"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(titleDiv);

		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

		CityModel city = delegate.getCityModel();

		MenuButtons menu = new MenuButtons(this, 2, mMenuSelection);
		menu.setTextSize(12);

		menu.setTexts(new String[] {
			Translator.translate("forge_research"), Translator.translate("forge_revoke") });
	
		mContentView.addView(menu);

		// The city property must be present, because it is unboxed; the tab menu is shown only
		// when revoking is allowed.
		if ((Boolean)city.getProperty("mCanRevokeResearch") )
			menu.setVisibility(View.VISIBLE);
		else 
			menu.setVisibility(View.GONE);

		// doLayout can run again, so the previous queue view's timers are cancelled before a new
		// view replaces it; no queue view is added when the queue is empty.
		if (mAdapter.mQueue != null && (!(mAdapter.mQueue.isEmpty()))) {
			if (queueView != null) {
				queueView.cancelTimers();
			}
			queueView = new QueueView(this, mAdapter.mQueue, false);
			mCellLayout.addView(queueView.getLayout());
		}
	
		// The description and points summary appear only when the city has more than one research
		// level.
		if ((Integer)city.getProperty("mResearchLevels") > 1) {
			TextView researchDescriptionTV = new TextView(this);
			researchDescriptionTV.setPadding(pad*2, pad, pad*2, pad);
			researchDescriptionTV.setTypeface(ValorTypeface.getTrebuchet());
			researchDescriptionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * CompatibilityTester.compatibilityRatio);
			researchDescriptionTV.setTextColor(0xffffffff);
			researchDescriptionTV.setGravity(Gravity.LEFT | Gravity.TOP);
			researchDescriptionTV.setText((String)city.getProperty("mResearchDescription"));
			mCellLayout.addView(researchDescriptionTV, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout box = new LinearLayout(this);
			box.setBackgroundDrawable(ImageManager.getImageDrawable(this, "details_section_div"));
			box.setPadding(pad, pad*4, pad, pad);
			box.setOrientation(LinearLayout.HORIZONTAL);

			TextView researchPointsAllocatedLabelTV = new TextView(this);
			researchPointsAllocatedLabelTV.setPadding(pad, pad, pad, pad);
			researchPointsAllocatedLabelTV.setTypeface(ValorTypeface.getTrebuchet());
			researchPointsAllocatedLabelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * CompatibilityTester.compatibilityRatio);
			researchPointsAllocatedLabelTV.setTextColor(0xffffffff);
			researchPointsAllocatedLabelTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			researchPointsAllocatedLabelTV.setText(Translator.translate("forge_research_points_allocated"));
			box.addView(researchPointsAllocatedLabelTV, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

			TextView researchPointsAllocatedTV = new TextView(this);
			researchPointsAllocatedTV.setPadding(pad, pad, pad, pad);
			researchPointsAllocatedTV.setTypeface(ValorTypeface.getTrebuchet());
			researchPointsAllocatedTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * CompatibilityTester.compatibilityRatio);
			researchPointsAllocatedTV.setTextColor(0xffffffff);
			researchPointsAllocatedTV.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			// The translated format receives the allocated and the maximum research points, in
			// that order.
			researchPointsAllocatedTV.setText(String.format(Translator.translate("forge_research_points_ratio"), (Integer)city.getProperty("mAllocatedResearchPoints"), (Integer)city.getProperty("mMaxResearchPoints")));
			box.addView(researchPointsAllocatedTV, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

			mCellLayout.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Cells are rebuilt on each layout. The boolean is true only on the first menu tab
		// (selection 0, research) and false on the revoke tab.
		mCells = new ArrayList<ForgeCell>();
		mGlobalExpandedState = EGlobalExpandedState.kCollapsed;
		for (ForgeResearch research : (ArrayList<ForgeResearch>)delegate.getCityModel().getProperty("mResearch")) {
			ForgeCell cell = new ForgeCell(this, research, (mMenuSelection == 0));
			mCellLayout.addView(cell);

			mCells.add(cell);
		}
		
		// The expand-all button is tagged EXPAND_ALL_SECTIONS and clicks route through onClick
		// into toggleCellExpansion.
		LinearCellView buttonCV = new LinearCellView(this);
		buttonCV.setPadding(5, 5, 5, 5);
		buttonCV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mToggleCellExpansion = new ImageView(this);
		mToggleCellExpansion.setImageDrawable(ImageManager.getButtonDrawable(this, "expand_all_sections_btn"));
		mToggleCellExpansion.setScaleType(ImageView.ScaleType.CENTER);
		mToggleCellExpansion.setTag(EXPAND_ALL_SECTIONS);
		mToggleCellExpansion.setOnClickListener(this);
		LinearLayout.LayoutParams cellExpansionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cellExpansionLayoutParams.gravity = Gravity.CENTER;
		mToggleCellExpansion.setLayoutParams(cellExpansionLayoutParams);
		buttonCV.addView(mToggleCellExpansion);
		buttonCV.setBottomDivider(false);
		mCellLayout.addView(buttonCV);

		setLayout();
	}

	/**
	 * Calls the base class's onClick directly with null, so only the base handling runs and none
	 * of this class's tag routing.
	 */
	public void buttonAction(Object clickingView) {
		super.onClick(null);
	}
	
	/**
	 * A "reached_queue_limit" error overrides whatever dialog type the base class chose.
	 */
	protected int buildErrorDialog(HashMap<String, Object> error, Bundle extras) {
		int type = super.buildErrorDialog(error, extras);
		if (error.containsKey("reached_queue_limit")) type = ValorDialog.QUEUE_NO_EXTENDER;
		
		return type;
	}
	
	/**
	 * Stops the queue view's timers while the screen is not visible.
	 */
	protected void onPause() {
		super.onPause();
		if (!mStartingIntro) {
			if (queueView != null) {
				queueView.cancelTimers();
			}
   		}
	}
	
	protected void onResume() {
		super.onResume();
		if (!mStartingIntro) {
			// The false connection flag keeps ForgeAdapter from passing the cached data on to
			// delegate.connectionAction again.
			mAdapter.updateData(delegate.getDatalist(), false);
   		}
	}

	/**
	 * From kCollapsed, only unexpanded cells are expanded and the state becomes kExpanded. From
	 * kExpanded, only expanded cells collapse and the state becomes kCollapsed. From
	 * kIndeterminate both flags are true, so every cell flips and the state ends as kExpanded.
	 */
	void toggleCellExpansion() {
		boolean willExpand = (mGlobalExpandedState == EGlobalExpandedState.kCollapsed || mGlobalExpandedState == EGlobalExpandedState.kIndeterminate);
		boolean willCollapse = (mGlobalExpandedState == EGlobalExpandedState.kExpanded || mGlobalExpandedState == EGlobalExpandedState.kIndeterminate);

		buttonAction(null);
		for (ForgeCell research : mCells) {
			if (willExpand && !research.mExpanded || willCollapse && research.mExpanded) {
				research.handleCellExpansion("expandButton", false);
			}
		}

		if (willExpand) {
			mToggleCellExpansion.setImageDrawable(ImageManager.getButtonDrawable(this, "collapse_all_sections_btn"));
			mGlobalExpandedState = EGlobalExpandedState.kExpanded;
		} else {
			mToggleCellExpansion.setImageDrawable(ImageManager.getButtonDrawable(this, "expand_all_sections_btn"));
			mGlobalExpandedState = EGlobalExpandedState.kCollapsed;
		}
	}

	public void onClick(View clickingView) {
		super.onClick(clickingView);
		
		if (clickingView == null) return;

		Object tag = clickingView.getTag();
		if (tag == null) return;

		// This is an exact class check, so only plain String tags and ForgeResearch tags are
		// routed.
		if (tag.getClass() == String.class) {
			if (EXPAND_ALL_SECTIONS.equals(tag) || COLLAPSE_ALL_SECTIONS.equals(tag)) {
				toggleCellExpansion();
			}

			// Any drill-down tag opens the city hall screen, whatever its suffix.
			if (((String)tag).startsWith("FORGE_CELL_DRILL_DOWN_")) {
				Intent intent = new Intent(this, CityHallActivity.class);
				startActivity(intent);
			} else if (((String)tag).startsWith("FORGE_CELL_DO_RESEARCH_")) {
				// The key is the text after the prefix; for example, "FORGE_CELL_DO_RESEARCH_abc"
				// sends key "abc" to api/research at immediate priority.
				String key = ((String)tag).substring("FORGE_CELL_DO_RESEARCH_".length());
				HashMap<String, Object> hash = new HashMap<String, Object>();
				hash.put("key", key);

				Connection connection = new Connection(mAdapter, "base_server", "api/research", hash);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			} else if (((String)tag).startsWith("FORGE_CELL_DO_REVOKE_")) {
				// Same pattern as research: the suffix becomes the "key" sent to api/revoke.
				String key = ((String)tag).substring("FORGE_CELL_DO_REVOKE_".length());
				HashMap<String, Object> hash = new HashMap<String, Object>();
				hash.put("key", key);

				Connection connection = new Connection(mAdapter, "base_server", "api/revoke", hash);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}

			// The assignment id comes from a second tag stored under R.id.assignmentID, separate
			// from the "cancel_button" tag that selects this branch.
			if (((String)tag).equals("cancel_button")) {
				super.onClick(clickingView);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("assignment_id", clickingView.getTag(R.id.assignmentID));

				Connection connection = new Connection(mAdapter, "base_server", "api/cancel_research", params);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
		} else if (tag.getClass() == ForgeResearch.class) {
			ForgeResearch data = (ForgeResearch)tag;

			Intent intent = new Intent(this, InstantResourceStoreActivity.class);
			intent.putExtra("resource_to_build", data.mKey);
			intent.putExtra("resource_level_to_build", data.mNextLevel);
			startActivity(intent);
		}
	}
}
