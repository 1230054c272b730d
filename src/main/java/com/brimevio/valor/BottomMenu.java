/*
 * Builds a horizontal tab bar with one equally weighted button per entry of sMenuChoices, drawing
 * the entry whose destination class matches the hosting activity as selected. Clicks go to the
 * host activity's onTopMenuClick; when that returns true every tab is made unclickable until the
 * window turns GONE. Each tab has a matching slot in mBadges, null where it has no badge image.
 * addBadgesToPersistenceFrame places the badges using the largest tab size that initLayout
 * records. update shows or hides them from a server data map. Slots are found by enum ordinal, so
 * the order of sMenuChoices must match the order the constants are declared in.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BottomMenu extends LinearLayout
{
	/**
	 * Each constant holds the tab label, the view tag, a background image prefix, an optional
	 * badge image name and the activity class the tab belongs to. The suffix "_d" on the prefix
	 * gives the selected image and "_dd" gives the pressed image.
	 */
	public enum EMenuChoices
	{
		kPortal("Portal", "portal_page", "tab_bar0", "badge_attack_img", PortalActivity.class),
		kQuests("Quests", "quest_page", "tab_bar1", "badge_quest_img", QuestsActivity.class),
		kMap("Map", "map_page", "tab_bar2", null, MapGLGame.class),
		kGuild("Guild", "guild_page", "tab_bar3", "badge_guild_img", GuildActivity.class),
		kStore("Store", "store_page", "tab_bar4", null, StoreActivity.class);
		
		protected String name;
		protected String tag;
		protected Class<? extends PMActivity> dest;
		protected String imagePrefix;
		protected String badgeImage;
		
		EMenuChoices(String aName, String aTag, String anImagePrefix, String badge, Class<? extends PMActivity> aDest)
		{
			name = aName;
			tag = aTag;
			dest = aDest;
			imagePrefix = anImagePrefix;
			badgeImage = badge;
		}
	};
	
	public BottomMenu(Context context)
	{
		super(context);
		mSelectedIndex = -1;
		mButtons = new ArrayList<View>();
		mBadges = new ArrayList<BadgeView>();

		// Every entry is checked, so if several match the last one wins. If none match,
		// mSelectedIndex stays -1 and no tab is drawn as selected.
		for (int i = 0; i < sMenuChoices.size(); i++)
		{
			EMenuChoices choice = sMenuChoices.get(i);
			if (choice.dest.isInstance(getContext()))
			{
				mSelectedIndex = i;
			}
		}
		
		initLayout();
	}
	
	protected void initLayout()
	{
		// The padding is scaled by the device ratio, so a ratio of 1.5 gives 6 px.
		int pad = (int) (4.0f * CompatibilityTester.compatibilityRatio);

		setClipChildren(false);
		setOrientation(LinearLayout.HORIZONTAL);
		
		int normalTextColor = getContext().getResources().getColor(R.color.newScrollColor);
		
		// Starting at -1 lets the first tab's background size win in the max checks below.
		mMaxHeight = -1;
		mMaxWidth = -1;
		
		for (int i = 0; i < sMenuChoices.size(); i++)
		{
			EMenuChoices choice = sMenuChoices.get(i);
			String text = choice.name;
			
			
			FrameLayout button = new FrameLayout(getContext());
			button.setClipChildren(false);
			// A width of 0 with weight 1 splits the bar's width equally among the tabs.
			button.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			// The selected tab gets a fixed image with no pressed state. Every other tab swaps to
			// its "_dd" image while pressed.
			if (i == mSelectedIndex) {
				button.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), choice.imagePrefix+"_d"));
			} else {
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] {android.R.attr.state_pressed}, ImageManager.getImageDrawable(getContext(), choice.imagePrefix+"_dd"));
				states.addState(StateSet.WILD_CARD, ImageManager.getImageDrawable(getContext(), choice.imagePrefix));
				button.setBackgroundDrawable(states);
			}
			button.setTag(choice.tag);
			// The view id is set only when the spotlight map has a key for this tag.
			Integer id = SpotlightConstants.mMap.get("BottomMenu." + choice.tag);
			if (id != null)
			{
				button.setId(id.intValue());
			}
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// This check drops clicks that arrive after the tabs were disabled by an
					// earlier accepted click.
					if (v.isClickable())
					{
						if (((PMActivity) getContext()).onTopMenuClick(v))
						{
							for(int i = 0; i < mButtons.size(); i++)
							{
								mButtons.get(i).setClickable(false);
							}
						}
					}
				}
			});

			TextView tv = new TextView(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(lp);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			tv.setText(text);
			tv.setGravity(Gravity.CENTER);
			tv.setTypeface(ValorTypeface.getTrebuchetBold());
			int textColor = normalTextColor;
			if (i == mSelectedIndex)
			{
				textColor = 0xffffffff;
			}
			else
			{
				// Only unselected tabs get the dark shadow. The selected tab shows plain white
				// text instead.
				tv.setShadowLayer(0.1f, 0, -1, Color.argb(0xCC, 0, 0, 0));
			}
			tv.setTextColor(textColor);
			tv.setPadding(pad, pad, pad, pad);
			
			button.addView(tv);
			mButtons.add(button);
			
			if (choice.badgeImage != null)
			{
				BadgeView badge = new BadgeView(getContext());
				BitmapDrawable badgeDrawable = (BitmapDrawable) ImageManager.getImageDrawable(getContext(), choice.badgeImage);
				badge.mImage.setImageDrawable(badgeDrawable);
				
				// The attack badge moves its count to the right, centred vertically. The count's
				// width is half the badge image's width.
				if (choice.badgeImage.equals("badge_attack_img"))
				{
					FrameLayout.LayoutParams quantityLayoutParams = (FrameLayout.LayoutParams) badge.mQuantity.getLayoutParams();
					quantityLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			        quantityLayoutParams.height = (int) (30f * CompatibilityTester.compatibilityRatio);
			        quantityLayoutParams.width = badgeDrawable.getIntrinsicWidth() / 2;
			        quantityLayoutParams.bottomMargin = pad;
			        quantityLayoutParams.rightMargin = pad;
				}
				
				mBadges.add(badge);
			} else {
				// A null placeholder keeps mBadges indexed the same way as mButtons and
				// sMenuChoices.
				mBadges.add(null);
			}
			
			addView(button);
            // The largest background sizes are used for the bar's height and for badge placement
            // later.
            mMaxWidth = Math.max(mMaxWidth, button.getBackground().getIntrinsicWidth());
			mMaxHeight = Math.max(mMaxHeight, button.getBackground().getIntrinsicHeight());
		}
		
		// The width of -1 is MATCH_PARENT, and the height is that of the tallest tab image.
		setLayoutParams(new LinearLayout.LayoutParams(-1, mMaxHeight));
	}
	
	@Override
	public void onWindowVisibilityChanged(int visibility)
	{
		// Re-enable the tabs that were disabled after a menu click
		if(visibility == View.GONE)
		{
			for(View child : mButtons)
			{
				child.setClickable(true);
			}
		}
	}
	
	/**
	 * This relies on initLayout having set mMaxWidth and mMaxHeight. Each badge is centred over
	 * the middle of its tab: with a tab width of 120 and a badge 40 wide, tab 1 gets a left margin
	 * of 120*1.5 - 20 = 160. The bottom margin is the bar height, less half the badge height, less
	 * 4 scaled px.
	 */
	protected void addBadgesToPersistenceFrame()
	{
		for (int i = 0; i < mButtons.size(); i++)
		{
			BadgeView badgeView = mBadges.get(i);
			if (badgeView != null)
			{
				int marginX = (int) (mMaxWidth * (0.5f + i) - badgeView.mImage.getDrawable().getIntrinsicWidth() / 2);
				int marginY = (int) (mMaxHeight
						- badgeView.mImage.getDrawable().getIntrinsicHeight() / 2 - 4f * CompatibilityTester.compatibilityRatio);
				
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
				badgeView.setLayoutParams(layoutParams);
				layoutParams.leftMargin = marginX;
				layoutParams.bottomMargin = marginY;
				
				((PMActivity)getContext()).mPersistenceFrame.addView(badgeView);
			}
		}
	}
	
	/**
	 * Every value is read through toString and Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public void update(HashMap<String, Object> data)
	{
		BadgeView badge;
		
		Object attackMsg = data.get("num_incoming_attacks");
		if(attackMsg != null)
		{
			int newnum = Integer.parseInt(attackMsg.toString());
			badge = mBadges.get(EMenuChoices.kPortal.ordinal());
			if(badge != null)
			{
				badge.setQuantity(newnum);
				// With a count of zero the badge is hidden but keeps its layout space (INVISIBLE,
				// not GONE).
				badge.setVisibility(newnum > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}

		HashMap<String, HashMap<String, Object>> quests = (HashMap<String, HashMap<String, Object>>)data.get("quests");
		if(quests != null)
		{
			// The badge shows if any quest has done equal to 1. Otherwise it shows if
			// aurora_quests has a done value above 0.
			boolean hasCompletedQuest = false;
			for(String questId : quests.keySet())
			{
				HashMap<String, Object> quest = quests.get(questId);
				Object statusObj = quest.get("done");
				if(statusObj != null)
				{
					int status = Integer.parseInt(statusObj.toString());
					if(status == 1)
					{
						hasCompletedQuest = true;
						break;
					}
				}
			}
			
			if(!hasCompletedQuest)
			{
				HashMap<String, Object> aQuest = (HashMap<String, Object>)data.get("aurora_quests");
				if(aQuest != null)
				{
					Object statusObj = aQuest.get("done");
					if(statusObj != null)
					{
						int status = Integer.parseInt(statusObj.toString());
						if(status > 0)
						{
							hasCompletedQuest = true;
						}
					}
				}
			}
			
			badge = mBadges.get(EMenuChoices.kQuests.ordinal());
			badge.setVisibility(hasCompletedQuest ? View.VISIBLE : View.INVISIBLE);
		}
		
		boolean hasNewContent = false;
		HashMap<String, Object> guildInfoMAP = (HashMap<String, Object>)data.get("guild_info");
		// When news is present, data must also hold guild_last_post_time. The badge shows if that
		// time is later than the newest value in the touched map, which counts as 0 when the map
		// is empty. The news check comes first, so invites are looked at only when there is no
		// news.
		if (guildInfoMAP != null && guildInfoMAP.containsKey("news"))
		{
			String tempTime = data.get("guild_last_post_time").toString();
			Date dateTemp = PMTime.dateFromServer(tempTime);
			long updateLong = dateTemp.getTime();
			
			HashMap<String, Long> touchedMAP = ValorApplication.getApplication().getUser_2().getGuildModel().getTouchedMap();
			long touchedLong = 0;
			for (String tempTouch : touchedMAP.keySet())
			{
				long thisTouch = touchedMAP.get(tempTouch);
				if (thisTouch > touchedLong)
				{
					touchedLong = thisTouch;
				}
			}
			
			if (updateLong > touchedLong)
			{
				hasNewContent = true;
			}
		}
		else if (guildInfoMAP != null && guildInfoMAP.containsKey("invites"))
		{
			ArrayList<Object> invites = (ArrayList<Object>)guildInfoMAP.get("invites");
			
			if (invites != null && invites.size() > 0)
			{
				hasNewContent = true;
			}
			else
			{
				hasNewContent = false;
			}
		}
		// The guild badge is updated on every call. It is hidden whenever guild_info is missing or
		// has neither news nor invites.
		badge = mBadges.get(EMenuChoices.kGuild.ordinal());
		badge.setVisibility(hasNewContent ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * A badge image with a centred count text on top. It starts INVISIBLE until update shows it.
	 */
	static protected class BadgeView extends FrameLayout
	{
		protected ImageView mImage;
		protected TextView mQuantity;

		public BadgeView(Context c)
		{
			super(c);
			
			mImage = new ImageView(c);
			mImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			mImage.setScaleType(ImageView.ScaleType.CENTER);
			mImage.setAdjustViewBounds(true);
			addView(mImage);

			mQuantity = new TextView(c);
			mQuantity.setTypeface(ValorTypeface.getTrebuchetBold());
			mQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			mQuantity.setTextColor(0xffffffff);
			mQuantity.setGravity(Gravity.CENTER);
			
			FrameLayout.LayoutParams quantityLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			quantityLayoutParams.gravity = Gravity.CENTER;
			mQuantity.setLayoutParams(quantityLayoutParams);
			addView(mQuantity);

			setVisibility(View.INVISIBLE);
		}
		
		public void setQuantity(int quantity)
		{
            // Counts above 99 are capped in the text, so 150 shows as "99+" and 7 shows as "7".
            mQuantity.setText(quantity > 99 ? "99+" : Integer.toString(quantity));
		}
		
		public void setQuantityVisibility(int vis)
		{
			mQuantity.setVisibility(vis);
		}
	};
	
	/**
	 * The order of this list sets the order of the tabs, of mButtons and of mBadges.
	 */
	static protected ArrayList<EMenuChoices> sMenuChoices;
	protected ArrayList<BadgeView> mBadges;
	protected int mSelectedIndex = -1;
	protected ArrayList<View> mButtons;
	protected ImageView mSelectedBG;
	protected ImageView mBorderImage;
	private int mMaxWidth, mMaxHeight;
	
	static 
	{
		sMenuChoices = new ArrayList<EMenuChoices>();
		sMenuChoices.add(EMenuChoices.kPortal);
		sMenuChoices.add(EMenuChoices.kQuests);
		sMenuChoices.add(EMenuChoices.kMap);
		sMenuChoices.add(EMenuChoices.kGuild);
		sMenuChoices.add(EMenuChoices.kStore);
	}
	
	/**
	 * This returns null for a tab that has no badge image.
	 */
	public BadgeView getBadgeView(EMenuChoices menuChoice)
	{
		return mBadges.get(menuChoice.ordinal());
	}
};
