/*
 * Builds one expandable list cell for a forge research item, in one of two modes fixed at
 * construction: researching the next level or revoking one. When the layout is set up, the base
 * header gets one more element: an upgrade icon, or a blank of the same size, chosen from research
 * points, level cap, prerequisite and whether the city already holds the three resource amounts
 * required. When the cell opens, the details panel is rebuilt from the item and the current city
 * model. It shows a research or revoke button, a message saying why none is offered, or a link to
 * the required item. Clicks go to the context, cast to PMActivity, and buttons are told apart by
 * string tags made of a prefix and the item key.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Relies on the base class for mData, mCellHeader and mCellDetails; this class only appends to the
 * header and replaces the details panel.
 */
public class ForgeCell extends ExpandableCell<ForgeResearch>
{
	/**
	 * The research button's tag is this prefix followed by mData.mKey, so one listener can tell
	 * both the action and the item from the tag.
	 */
	public static final String FORGE_CELL_DO_RESEARCH="FORGE_CELL_DO_RESEARCH_";
	/**
	 * The revoke button's tag is built the same way, with the key appended to this prefix.
	 */
	public static final String FORGE_CELL_DO_REVOKE="FORGE_CELL_DO_REVOKE_";
	/**
	 * Read by initLayout and openCellShowContents to choose between the research and revoke
	 * builders.
	 */
	private boolean mResearchOrRevoke; // if true, we're researching. else, revoking.
	public ForgeCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The mode must be set before initLayout runs, because initLayout reads it to pick the
		// header builder.
		mResearchOrRevoke = true;
		initLayout(mData.mName, String.format(
				Translator.translate("general_level"), mData.mLevel));
		
	}
	
	public ForgeCell(Context c, ForgeResearch fr, boolean researchOrRevoke)
	{
		super(c, fr);
		// Same ordering as the other constructor: assign the mode first, then build the layout
		// that depends on it.
		mResearchOrRevoke = researchOrRevoke;
		initLayout(mData.mName,String.format(Translator.translate("general_level"),mData.mLevel));
	}
	
	/**
	 * Appends exactly one element to the header, so the header keeps the same shape whether or not
	 * an upgrade is currently possible.
	 */
	protected void initResearchLayout(String title, String description)
	{
		// check to see whether we may research, that is if we haven't spent all research pts
		// yet and haven't maxed out our research levels
		CityModel cm = ValorApplication.getApplication().getCityModel();
		// The icon's rect is fetched even when the icon is not shown, because the blank
		// placeholder is sized from it.
		Rect imgRect = ImageManager.getImageRect(getContext(), "research_upgrade_img");
		BitmapDrawable upgBmp = (BitmapDrawable)ImageManager.getImageDrawable(getContext(),"research_upgrade_img");
		boolean notMaxed = true;
		
		// Points only count as used up when more than one research level exists. With levels 2,
		// allocated 5 and max 5, notMaxed becomes false; with levels 1 the points never block.
		// Each property must be present as an Integer, or unboxing throws.
		if ((Integer)cm.getProperty("mResearchLevels") > 1 && 
			(int)(Integer)cm.getProperty("mAllocatedResearchPoints") >=
			(int)(Integer)cm.getProperty("mMaxResearchPoints"))
		{
			notMaxed = false;
		}
		
		// if we can upgrade this research item, the second position will have
		// the upgrade icon, otherwise an empty view.
		if (!notMaxed || mData.mHasMaxedOutLevels ||
				!mData.mHasPrerequisite || getMinSecondsBeforeEnoughResourcesAreGathered() != 0)
		{
			// A plain View with the icon's exact width and height reserves the slot, so titles
			// line up across cells with and without the icon.
			View v = new View(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imgRect.width(),imgRect.height());
			v.setLayoutParams(layoutParams);
			mCellHeader.addView(v);
		}
		else
		{
			ImageView iv = new ImageView(getContext());
			iv.setBackgroundDrawable(upgBmp);
			
			// Wrap-content lets the background drawable decide the icon's size.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			layoutParams.gravity=Gravity.CENTER;
			iv.setLayoutParams(layoutParams);
			mCellHeader.addView(iv);
		}
	}
	
	protected void initRevokeLayout(String title, String description)
	{
		// check to see whether we may revoke, that is if there is a level to revoke to
		Rect imgRect = ImageManager.getImageRect(getContext(), "research_upgrade_img");
		BitmapDrawable upgBmp = (BitmapDrawable)ImageManager.getImageDrawable(getContext(),"research_upgrade_img");
		// A negative next revoke level means there is nothing to revoke to; 0 still counts as
		// revocable.
		boolean mayRevoke = mData.mNextLevelRevoke >= 0;
		
		// if we can revoke this research item, the second position will have
		// the upgrade icon, otherwise an empty view.
		if (!mayRevoke) {
			// Same placeholder trick as the research header: blank space the size of the icon.
			View v = new View(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imgRect.width(),imgRect.height());
			v.setLayoutParams(layoutParams);
			mCellHeader.addView(v);
		}
		else
		{
			// The revoke header reuses the upgrade icon image rather than a separate one.
			ImageView iv = new ImageView(getContext());
			iv.setBackgroundDrawable(upgBmp);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			layoutParams.gravity=Gravity.CENTER;
			iv.setLayoutParams(layoutParams);
			mCellHeader.addView(iv);
		}
	}
	
	@Override
	protected void initLayout(String title, String description)
	{
		// The base layout is built first, with the extra flag passed as true; the mode-specific
		// element is then appended after whatever the base added to the header.
		super.initLayout(title, description, true);
		if (mResearchOrRevoke)
			initResearchLayout(title,description);
		else
			initRevokeLayout(title,description);
	}
	
	/**
	 * Builds the "cannot proceed" block used by both detail panels: a hidden resource row on top,
	 * then a button-styled bar holding the message and, if asked, an arrow. The caller supplies
	 * the bar size so it matches the real upgrade button.
	 */
	LinearLayout doNotUpgradeableView(String textToDisplay, boolean addArrow, LinearLayout.LayoutParams upgLayoutParams)
	{
		// Four units scaled by the device compatibility ratio, the same padding the upgradeable
		// panel uses.
		int roundedCellPadding=(int)(4*CompatibilityTester.compatibilityRatio);

		// the layout typically has in its "cell details" section a
		// "requires" button which offers access to the upgrade details
		// for the required structure that is currently not there. this
		// method builds that button.
		LinearLayout returnLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		returnLayout.setLayoutParams(lp);
		returnLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Images are set but no strings, and the row is INVISIBLE rather than GONE, so it still
		// takes up its height. The message bar therefore sits where the button sits in the
		// upgradeable layout.
		ResourceLayout rl= new ResourceLayout(getContext(), 3);
		String[] resourceImages = new String[]{
				"wood_new_img",
				"clay_new_img",
				"ore_new_img"};
		rl.setImages(resourceImages);
		rl.setPadding(roundedCellPadding, 0, 0, 0);
		rl.setTextsSize(ValorFontSize.kSmallText.mSize);
		rl.setVisibility(View.INVISIBLE);
		
		returnLayout.addView(rl);
		
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(upgLayoutParams);
		ll.setBackgroundResource(R.drawable.not_upgradeable_btn);

		TextView tv = new TextView(getContext());
		tv.setTypeface(ValorTypeface.getTrebuchet());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
		tv.setTextColor(Color.WHITE);
		tv.setText(textToDisplay);
		tv.setGravity(Gravity.CENTER);
		// Weight 1 lets the text take all width left over beside the arrow.
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT,1);
		lp.gravity=Gravity.CENTER;
		tv.setLayoutParams(lp);
		ll.addView(tv);
		
		if (addArrow)
		{
			ImageView iv = new ImageView(getContext());
			iv.setImageDrawable(ImageManager.getImageDrawable(getContext(),"accessory_img"));
			iv.setScaleType(ImageView.ScaleType.CENTER);

			// Weight 0 keeps the arrow at its natural width on the right edge.
			LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT,0);
			arrowLp.rightMargin= (int)(4*CompatibilityTester.compatibilityRatio);
			iv.setLayoutParams(arrowLp);
			ll.addView(iv);
		}
		returnLayout.addView(ll);
		return returnLayout;
	}

	/**
	 * Returns how many seconds the city model reports until the three required amounts are
	 * available; 0 means they are there now, and callers treat only 0 as ready.
	 */
	public int getMinSecondsBeforeEnoughResourcesAreGathered()
	{
		// The array has four slots but only the first three are filled; the fourth stays at Java's
		// default of zero.
		int[] reqs = new int[4];
		// Each key must exist in the requirements map; a missing key unboxes null and throws.
		reqs[0]=mData.mResourceRequirements.get("r_w");
		reqs[1]=mData.mResourceRequirements.get("r_c");
		reqs[2]=mData.mResourceRequirements.get("r_i");
		// Uses the activity delegate's city model, not the application-wide one read elsewhere in
		// this class; the context must be a PMActivity or the cast fails.
		PMActivity a = (PMActivity)getContext();
		return a.delegate.getCityModel().secondsBeforeRequirementsAreMet(reqs);
	}

	/**
	 * Rebuilds mCellDetails from scratch each time the cell opens, so it reflects the city's
	 * resources and points at that moment. The branches are checked in order: max level reached,
	 * then missing prerequisite, then the full research panel.
	 */
	protected void openCellShowResearchInfo(ForgeResearch data)
	{
		// check to see whether we may research, that is if we haven't spent all research pts
		// yet and haven't maxed out our research levels
		CityModel cm = ValorApplication.getApplication().getCityModel();
		
		// first level is the layout holding the build details,
		// to the right of which is the image of the structure
		mCellDetails = new LinearLayout(getContext());
		((LinearLayout)mCellDetails).setOrientation(LinearLayout.HORIZONTAL);
		// The details panel is a horizontal row: the left column (weight 1) holds the text and
		// buttons, and the item image (weight 3) follows it.
		mCellDetails.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		
		// second level is divided into two
		// sub layouts, with 3/4 taken by the build details
		// and 1/4 by the image
		LinearLayout liLeft = new LinearLayout(getContext());
		liLeft.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams liLeftParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1);
		liLeft.setLayoutParams(liLeftParams);
		
		// 3rd level layout uses a layout for the resources and 
		// curtain to hide the text or show the upgrade details
		// depending on whether the players has enough resources
		Drawable upgDrawable = ImageManager.getImageDrawable(getContext(),"upgrade_btn");
		// The upgrade button's intrinsic size fixes both the real button and the "not upgradeable"
		// bar, so either occupies the same box.
		LinearLayout.LayoutParams upgLayoutParams = new LinearLayout.LayoutParams(upgDrawable.getIntrinsicWidth(), upgDrawable.getIntrinsicHeight());
		upgLayoutParams.gravity=Gravity.CENTER;
		int roundedCellPadding=(int)(4*CompatibilityTester.compatibilityRatio);

		// A maxed-out item gets a message bar with no arrow and no click handling.
		if (mData.mHasMaxedOutLevels)
		{
			LinearLayout returnLayout = doNotUpgradeableView(
					Translator.translate("forge_research_max_level_reached"), false, upgLayoutParams);
			liLeft.addView(returnLayout);
		}
		else if (!mData.mHasPrerequisite)
		{
			// With a missing prerequisite, the bar shows the item's required text with an arrow
			// and becomes clickable.
			LinearLayout returnLayout = doNotUpgradeableView(mData.mRequiredText, true, upgLayoutParams);
			liLeft.addView(returnLayout);
			
			// The tag is the drill-down prefix plus the reference to the item that must be
			// upgraded first, so the click can open that item.
			returnLayout.setTag(FORGE_CELL_DRILL_DOWN+mData.mMustUpgradeFirstRef);
			returnLayout.setOnClickListener((PMActivity)getContext());
		}
		else
		{
			LinearLayout returnLayout = new LinearLayout(getContext());
			// 3rd level has layout indicating resources needed,
			// date, time left to research, and research button
			returnLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams llr = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			returnLayout.setLayoutParams(llr);
			
			// Weight-4 spacers on both sides squeeze the weight-1 middle column toward the centre
			// of the row.
			View emptyView = new View(getContext());
			LinearLayout.LayoutParams elp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			elp2.weight=4;
			emptyView.setLayoutParams(elp2);
			returnLayout.addView(emptyView);

			LinearLayout middleLayout = new LinearLayout(getContext());
			middleLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1);
			
			middleLayout.setLayoutParams(lp3);
			
			boolean notMaxed = true;
			
			// Same points test as the header. Relational operators unbox both Integers, so values
			// are compared, not references.
			if ((Integer)cm.getProperty("mResearchLevels") > 1 && 
				(Integer)cm.getProperty("mAllocatedResearchPoints") >=
				(Integer)cm.getProperty("mMaxResearchPoints"))
			{
				notMaxed = false;
			}
			
			// Computed once and used both to pick the branch and, below, to work out the time
			// shown in the waiting message.
			int secOfResourcesMissing=this.getMinSecondsBeforeEnoughResourcesAreGathered();
			// only when we have enough resources will we display instead an
			// upgrade button. Otherwise this above UL is just for show.
			ResourceLayout rl= new ResourceLayout(getContext(), 3);
			String[] resourceImages = new String[]{
					"wood_new_img",
					"clay_new_img",
					"ore_new_img"};
			rl.setImages(resourceImages);
			rl.setPadding(roundedCellPadding, 0, 0, 0);
			// Amounts go through the thousands formatter, so 12500 displays with a comma
			// separator.
			rl.setStrings(new String[]{
					TextFormatting.addCommaForThousands(Integer.toString(mData.mResourceRequirements.get("r_w"))),
					TextFormatting.addCommaForThousands(Integer.toString(mData.mResourceRequirements.get("r_c"))),
					TextFormatting.addCommaForThousands(Integer.toString(mData.mResourceRequirements.get("r_i")))});
			rl.setTextsColor(getResources().getColor(R.color.newScrollColor));
			rl.setTextsSize(ValorFontSize.kSmallText.mSize);
			middleLayout.addView(rl);
			
			ResourceLayout rl2=new ResourceLayout(getContext(),new float[]{1});
			rl2.setImages(new String[]{"time_new_img"});
			rl2.setStrings(new String[]{mData.mDuration});
			rl2.setTextsColor(getResources().getColor(R.color.newScrollColor));
			rl2.setTextsSize(ValorFontSize.kSmallText.mSize);
			rl2.setPadding(roundedCellPadding, roundedCellPadding, 0,roundedCellPadding);
			
			middleLayout.addView(rl2);

			// The button needs both conditions: zero seconds of missing resources and unused
			// research points. Otherwise the overlapped message layout is shown in its place.
			if (secOfResourcesMissing == 0 && notMaxed)
			{
				LinearLayout doResearchButtonLayout = new LinearLayout(getContext());
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				doResearchButtonLayout.setLayoutParams(llp);
				
				// single button to begin the research
				Button doResearchButton = new Button(getContext());
				doResearchButton.setBackgroundDrawable(upgDrawable);
				doResearchButton.setLayoutParams(upgLayoutParams);
				doResearchButton.setTypeface(ValorTypeface.getTrebuchet());
				doResearchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				doResearchButton.setShadowLayer(0.1f,0,1,Color.argb(77, 255,255,255));
				
				// The button label is the translated pattern filled with the next level number.
				doResearchButton.setText(String.format(
						Translator.translate("forge_research_do_research"), mData.mNextLevel));
				doResearchButton.setOnClickListener((PMActivity)getContext());
				doResearchButton.setTag(FORGE_CELL_DO_RESEARCH+mData.mKey);
				
				doResearchButtonLayout.addView(doResearchButton);
				middleLayout.addView(doResearchButtonLayout);
			}
			else
			{	
				// need more resources and won't open it yet!
				OverlappedLayout unupgLayout=new OverlappedLayout(getContext());
				unupgLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				
				//background view to smoothen projection of text
				TextView availabilityMessageTV = new TextView(getContext());
				availabilityMessageTV.setBackgroundResource(R.drawable.not_upgradeable_btn);
				availabilityMessageTV.setGravity(Gravity.CENTER);
				availabilityMessageTV.setTextColor(Color.WHITE);
				
				unupgLayout.addView(availabilityMessageTV);
				// Messages are chosen by priority: exhausted research points first, then capacity,
				// then the waiting time. Only the last case adds the purchase button.
				if (!notMaxed)
				{
					availabilityMessageTV.setText(Translator.translate("unupgradable_all_research_points_are_allocated"));
				}
				else if (notEnoughWarehouseSpace())
				{
					// Checked before the waiting time because some requirement exceeds storage,
					// and waiting alone cannot meet it.
					availabilityMessageTV.setText(Translator.translate("unupgradable_capacity_text"));
				}
				else
				{
					// The target time is now plus the missing seconds, computed in GMT; for
					// example, 3600 seconds gives a moment one hour from now, which PMTime turns
					// into the displayed wait.
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					c.setTime(PMTime.currentTime());
					c.add(Calendar.SECOND, secOfResourcesMissing);				
					
					String timeLeft = PMTime.availableIn(c.getTime());
					availabilityMessageTV.setText(String.format
							(Translator.translate("add_resources"), timeLeft));
					// The extra bottom padding of 20 leaves room under the text for the overlapped
					// button.
					availabilityMessageTV.setPadding(5, 5, 5, 20);

					// we also add a button to acquire the resources right away
					Button getResourcesNow = new Button(getContext());
					getResourcesNow.setBackgroundDrawable(
							ImageManager.getButtonDrawable(getContext(),
									"get_more_resources_btn"));
					getResourcesNow.setText(Translator.translate("instant_resources_acquire_resources_now"));
					getResourcesNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
					getResourcesNow.setPadding(20, 0, 20, 0);
					
					// Unlike the other buttons, this tag is the research object itself rather than
					// a prefixed string.
					getResourcesNow.setTag(mData);
					getResourcesNow.setOnClickListener((PMActivity)getContext());
					unupgLayout.addView(getResourcesNow);
				}
				middleLayout.addView(unupgLayout);

			}
			
			returnLayout.addView(middleLayout);
			
			View emptyView2 = new View(getContext());
			LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			elp.weight=4;
			emptyView2.setLayoutParams(elp);
			returnLayout.addView(emptyView2);
			
			liLeft.addView(returnLayout);
		}
		
		mCellDetails.addView(liLeft);
		
		// The item image fills the right part of the row, scaled down to fit inside its box.
		ImageView iv = new ImageView(getContext());
		iv.setImageDrawable(mData.getImage(getContext()));
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		LinearLayout.LayoutParams imgParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,3);
		imgParams.gravity=Gravity.CENTER;
		iv.setLayoutParams(imgParams);
		mCellDetails.addView(iv);
	}

	/**
	 * Revoke counterpart of the research panel: either an "unrevokable" message bar or the revoke
	 * time plus a revoke button. There are no resource checks.
	 */
	protected void openCellShowRevokeInfo(ForgeResearch data)
	{
		// first level is the layout holding the revoke details,
		// to the right of which is the image of the structure
		mCellDetails = new LinearLayout(getContext());
		((LinearLayout)mCellDetails).setOrientation(LinearLayout.HORIZONTAL);
		mCellDetails.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		
		// second level is divided into two
		// sub layouts, with 3/4 taken by the revoke details
		// and 1/4 by the image
		LinearLayout liLeft = new LinearLayout(getContext());
		liLeft.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams liLeftParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1);
		liLeft.setLayoutParams(liLeftParams);
		
		// 3rd level layout shows either the revoke details
		// or a message, depending on whether the research may be revoked
		boolean mayRevoke = mData.mNextLevelRevoke >= 0;
		Drawable upgDrawable = ImageManager.getImageDrawable(getContext(),"upgrade_btn");
		LinearLayout.LayoutParams upgLayoutParams = new LinearLayout.LayoutParams(upgDrawable.getIntrinsicWidth(), upgDrawable.getIntrinsicHeight());
		upgLayoutParams.gravity=Gravity.CENTER;

		if (! mayRevoke)
		{
			// No arrow and no click handling when nothing can be revoked.
			LinearLayout returnLayout = doNotUpgradeableView(
					Translator.translate("forge_research_unrevokable"), false, upgLayoutParams);
			liLeft.addView(returnLayout);
		}
		else
		{
			LinearLayout returnLayout = new LinearLayout(getContext());
			// 3rd level has layout indicating the revoke time
			// and the revoke button
			returnLayout.setOrientation(LinearLayout.HORIZONTAL);
			returnLayout.setPadding(5, 5, 5, 5);
			LinearLayout.LayoutParams llr = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			returnLayout.setLayoutParams(llr);
			
			View emptyView = new View(getContext());
			LinearLayout.LayoutParams elp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			elp2.weight=4;
			emptyView.setLayoutParams(elp2);
			returnLayout.addView(emptyView);

			LinearLayout middleLayout = new LinearLayout(getContext());
			middleLayout.setOrientation(LinearLayout.VERTICAL);
			middleLayout.setPadding(0, 5, 0, 5);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1);
			
			middleLayout.setLayoutParams(lp3);
			// A single-slot resource row shows only the revoke duration.
			ResourceLayout rl=new ResourceLayout(getContext(),new float[]{1});
			rl.setImages(new String[]{"time_new_img"});
			rl.setStrings(new String[]{mData.mRevokeTime});
			rl.setTextsColor(getResources().getColor(R.color.newScrollColor));
			// Sizes in this panel are literal values rather than the shared font size constants
			// used in the research panel.
			rl.setTextsSize(11.0f);
			rl.setPadding(0, 5, 0,5);
			
			middleLayout.addView(rl);

			LinearLayout doResearchButtonLayout = new LinearLayout(getContext());
			doResearchButtonLayout.setPadding(0, 10, 0, 10);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			doResearchButtonLayout.setLayoutParams(llp);
			
			// single button to revoke the research
			Button doResearchButton = new Button(getContext());
			doResearchButton.setBackgroundDrawable(upgDrawable);
			doResearchButton.setLayoutParams(upgLayoutParams);
			doResearchButton.setTypeface(ValorTypeface.getTrebuchet());
			doResearchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f);
			doResearchButton.setShadowLayer(0.1f,0,1,Color.argb(77, 255,255,255));
			
			// The label shows the level the item will drop to.
			doResearchButton.setText(String.format(
					Translator.translate("forge_research_revoke_research"), mData.mNextLevelRevoke));
			doResearchButton.setOnClickListener((PMActivity)getContext());
			// The tag carries the revoke prefix plus the item key, so it is told apart from a
			// research click on the same item.
			doResearchButton.setTag(FORGE_CELL_DO_REVOKE+mData.mKey);
			
			doResearchButtonLayout.addView(doResearchButton);
			middleLayout.addView(doResearchButtonLayout);
			
			returnLayout.addView(middleLayout);
			
			View emptyView2 = new View(getContext());
			LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			elp.weight=4;
			emptyView2.setLayoutParams(elp);
			returnLayout.addView(emptyView2);
			
			liLeft.addView(returnLayout);
		}
		
		mCellDetails.addView(liLeft);
		
		ImageView iv = new ImageView(getContext());
		iv.setImageDrawable(mData.getImage(getContext()));
		// CENTER leaves the image unscaled, unlike CENTER_INSIDE in the research panel.
		iv.setScaleType(ImageView.ScaleType.CENTER);

		LinearLayout.LayoutParams imgParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,3);
		imgParams.setMargins(0, 0, 0, 5);
		imgParams.gravity=Gravity.CENTER;
		iv.setLayoutParams(imgParams);
		mCellDetails.addView(iv);
	}
	
	@Override
	protected void openCellShowContents(ForgeResearch data)
	{
		// The replacement mCellDetails is built before the base method runs, so the base class
		// sees the new panel.
		if (mResearchOrRevoke)
			openCellShowResearchInfo(data);
		else
			openCellShowRevokeInfo(data);
		super.openCellShowContents(data);
	}
	
	/**
	 * True when any single requirement is strictly larger than warehouse capacity. With capacity
	 * 1000, a requirement of 1200 makes it true, while exactly 1000 still fits.
	 */
	private boolean notEnoughWarehouseSpace()
	{
		PMActivity a = (PMActivity) getContext();
		CityModel cm=a.delegate.getCityModel();
		// The capacity property must be present as an Integer, and each of the three keys must be
		// in the map, or unboxing throws.
		int wc = (Integer) cm.getProperty("mWarehouseCapacity");
		boolean answer;
		answer = mData.mResourceRequirements.get( "r_w")>wc ||
				mData.mResourceRequirements.get( "r_c")>wc ||
				mData.mResourceRequirements.get( "r_i" )>wc;
		
		return answer;
	}
	/**
	 * Prefix for the tag on the "requires" bar; the prerequisite reference is appended to it.
	 */
	public static final String FORGE_CELL_DRILL_DOWN="FORGE_CELL_DRILL_DOWN_";
	@Override
	protected void handleGetInfo()
	{
		// The base handling runs first; then an info screen is launched for this item.
		super.handleGetInfo();

		Intent intent = new Intent(getContext(), ShowInfoActivity.class);
		intent.putExtra("key", mData.mKey);
		// The title is the translation of the item key itself, while the description is the item's
		// details text passed through unchanged.
		intent.putExtra("title", Translator.translate(mData.mKey));
		intent.putExtra("level", mData.mLevel);
		intent.putExtra("max_level", mData.mMaxLevel);
		intent.putExtra("description", mData.mResearchDetailsText);
		// The tables extra goes into the intent as is, so it must be a type Intent can carry.
		intent.putExtra("tables", mData.mTables);
		
		getContext().startActivity(intent);
	}
}
