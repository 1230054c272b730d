/*
 * Shows one quest as a popup: a title bar, a portrait, and a speech bubble holding the quest
 * description, one row per objective, an optional reward summary and, once the quest is finished,
 * a collect button. onCreate reads the quest from the launching intent and creates the Adapter
 * that serves as pmAdapter. doLayout reads mQuest, so the quest must be loaded before the layout
 * is built. Clicks take two paths. An objective row opens QuestCollectActivity with that
 * objective's fields as extras. The collect button sends an "api/aurora_quest_collect" request
 * through ConnectionManager, passing the same mAdapter to the Connection.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class AurorasQuestCollectActivity extends PMActivity {
	
	/**
	 * The quest on display; doLayout builds every section from it, and the collect request sends
	 * its type.
	 */
	AurorasQuest mQuest;
	Adapter mAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!mStartingIntro) {
			showTutorialOkay = false;
			// The launching intent must carry the quest as a Serializable extra under the key
			// "quest".
			mQuest = (AurorasQuest)getIntent().getExtras().getSerializable("quest");	
			mAdapter = new Adapter(this);
			// The same Adapter instance is later handed to the collect Connection, so both uses
			// share one object.
			pmAdapter = mAdapter;
			mAdapter.updateData(delegate.getDatalist(), false);
		}
	}
	
	/**
	 * Builds one horizontal objective row with three children: a status slot, the objective name,
	 * and a right arrow. The row is tagged with the objective itself so onClick can tell it apart
	 * from the string-tagged collect button.
	 */
	LinearCellView doObjectiveView(AurorasQuest.Objective o) {
		LinearCellView ret = new LinearCellView(this);
		
		ret.setOnClickListener(this);
		ret.setTag(o);
		ret.setPadding(5, 10, 15, 10);
		ret.setOrientation(LinearLayout.HORIZONTAL);
		ret.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The check-mark drawable is loaded even for unfinished objectives because its intrinsic
		// width sizes the status slot. Every row therefore reserves the same left space, and the
		// names line up.
		BitmapDrawable bDrawable = (BitmapDrawable)ImageManager.getImageDrawable(this, "quests_check_mark_img");
		
		// This height is shared by the status slot and the arrow, so both stretch to the row's
		// full height.
		int drillGraphicHeight = LinearLayout.LayoutParams.MATCH_PARENT;
		
		LinearLayout.LayoutParams doneOrNotLayoutParams = new LinearLayout.LayoutParams(bDrawable.getIntrinsicWidth(), drillGraphicHeight, 0);
		doneOrNotLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		doneOrNotLayoutParams.rightMargin = 20;
		
		View doneOrNot;
		
		if (o.mFinished) {
			ImageView greenCheck = new ImageView(this);
			greenCheck.setImageDrawable(bDrawable);
			
			doneOrNot = greenCheck;
		}
		else
			doneOrNot = new View(this);
		
		doneOrNot.setLayoutParams(doneOrNotLayoutParams);
		ret.addView(doneOrNot);
		
		TextView descrip = new TextView(this);
		descrip.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// Weight 1 gives the name all leftover width; the slot and arrow have weight 0, which
		// pushes the arrow to the right edge.
		descrip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		descrip.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		descrip.setTypeface(ValorTypeface.getTrajan());
		descrip.setTextColor(Color.BLACK);
		descrip.setText(o.mName);
		ret.addView(descrip);
		
		ImageView drillGraphic = new ImageView(this);
		LinearLayout.LayoutParams drillGraphicLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, drillGraphicHeight, 0);
		
		drillGraphic.setScaleType(ScaleType.CENTER);
		drillGraphicLayoutParams.gravity = Gravity.CENTER;
		drillGraphic.setLayoutParams(drillGraphicLayoutParams);
		drillGraphic.setImageDrawable(ImageManager.getImageDrawable(this, "black_arrow_img"));
		ret.addView(drillGraphic);
		
		return ret;
	}
	
	protected void doLayout() {
		super.doLayout();

		mContentView.setBackgroundResource(R.drawable.quest_popup_bg);

		mTitleBar = new TitleBar(this, Translator.translate("quest_aurora"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		// With weight 1 the body takes the vertical space left after the title bar and divider.
		FrameLayout mainBody = new FrameLayout(this);

		mainBody.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		// The portrait is added to the FrameLayout first, so the speech bubble added later is
		// drawn over it.
		ImageView aurora = new ImageView(this);
		FrameLayout.LayoutParams auroraLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		auroraLayout.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;		
		auroraLayout.setMargins(0, pad, 0, 0);
		aurora.setLayoutParams(auroraLayout);
		aurora.setImageDrawable(ImageManager.getImageDrawable(this, "share_aurora"));

		mainBody.addView(aurora);

		LinearLayout speech = new LinearLayout(this);

		speech.setOrientation(LinearLayout.VERTICAL);
		
		// The bubble column spans the full width and sits at the bottom of the body.
		FrameLayout.LayoutParams bubbleLayout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		bubbleLayout.gravity = Gravity.BOTTOM;
		speech.setLayoutParams(bubbleLayout);

		ImageView top = new ImageView(this);

		top.setBackgroundDrawable(ImageManager.getImageDrawable(this, "speech_top"));
		speech.addView(top);

		LinearLayout bubble = new LinearLayout(this);

		bubble.setOrientation(LinearLayout.VERTICAL);
		bubble.setBackgroundDrawable(ImageManager.getImageDrawable(this, "speech_bottom"));

		TextView personName = new TextView(this);

		personName.setText("Aurora:");
		personName.setTextColor(Color.BLACK);
		personName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		personName.setPadding(pad, -pad, pad, pad);
		personName.setTypeface(ValorTypeface.getTrebuchetBold());
		bubble.addView(personName);

		TextCell description = new TextCell(this);

		description.setLeftText(mQuest.mDescription);
		description.setTextColor(Color.BLACK);
		description.setPadding(pad, pad, pad, pad);
		description.setTypeface(ValorTypeface.getTrebuchet());
		description.setTopDivider(false);
		description.setFontSize(ValorFontSize.kBodyText.mSize);
		bubble.addView(description);

		LinearLayout objectives = new LinearLayout(this);
		
		// Rows are added straight into the bubble, in the order of mQuest.mObjectives.
		for (AurorasQuest.Objective o : mQuest.mObjectives) {
			LinearCellView view = doObjectiveView(o);
			
			bubble.addView(view);
		}
		
		bubble.addView(objectives);
		
		// Splits the awards map into parallel arrays, so prizes[i] pairs with amounts[i] in keySet
		// iteration order. For example, {gold=100, food=50} may give prizes [gold, food] and
		// amounts [100, 50]. Each value must be an Integer or the cast throws. When mAwards is
		// null, no reward section is shown.
		if (mQuest.mAwards != null) {
			int amounts[] = new int[mQuest.mAwards.size()];
			String prizes[] = new String[mQuest.mAwards.size()];
			int i = 0;
			
			for (String key : mQuest.mAwards.keySet()) {
				amounts[i]	= (Integer)mQuest.mAwards.get(key);
				prizes[i]	= key;
				
				++i;
			}
			
			RewardLayout rewards = new RewardLayout(this, prizes, amounts);
			
			bubble.addView(rewards);
		}
		
		// The button is built only for a finished quest. Its string tag is how onClick recognises
		// it.
		if (mQuest.mFinished) {
			Button collectButton = new Button(this);
			
			collectButton.setTag("AURORAS_QUEST_COLLECT_REWARD");
			collectButton.setText(Translator.translate("Collect Reward"));
			collectButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "popup_green_btn"));
			collectButton.setOnClickListener(this);
			collectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			collectButton.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
			collectButton.setTypeface(ValorTypeface.getTrajan());
			collectButton.setPadding(0, pad, 0, pad);
			bubble.addView(collectButton);
		
		}
		
		guildChatSpacerViewGroup = bubble;
		speech.addView(bubble);
		
		mainBody.addView(speech);

		mContentView.addView(mainBody);
		
		// Runs after all content has been added to mContentView.
		setLayout();
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles its shared clicks before this method checks for quest-specific
		// views.
		super.onClick(v);
		
		if (v == null)
			return;

		Object tag = v.getTag();
		boolean isObjective = false;
		
		// The comparison is an exact class match, so an instance of an Objective subclass would
		// not count as an objective row.
		if (tag != null)
			isObjective = tag.getClass().equals(AurorasQuest.Objective.class);

		if (isObjective) {
			AurorasQuest.Objective o = (AurorasQuest.Objective)tag;
			
			Intent goToQuest = new Intent(this, QuestCollectActivity.class);
			
			String[] rewards = new String[o.mAwardCondition.size()];
			int[] amounts = new int[o.mAwardCondition.size()];
			int i = 0;
			
			for (String key : o.mAwardCondition.keySet()) {
				rewards[i] = key;
				amounts[i] = (Integer)o.mAwardCondition.get(key);
				
				++i;
			}

			// Each objective field goes into its own extra; "requirements" carries the
			// mAwardCondition map itself.
			goToQuest.putExtra("isDone", o.mFinished);
			goToQuest.putExtra("name", o.mName);
			goToQuest.putExtra("description", o.mDescription);
			goToQuest.putExtra("objective", o.mObjectiveText);
			goToQuest.putExtra("type", o.mType);
			goToQuest.putExtra("requirements", o.mAwardCondition);
			goToQuest.putExtra("gotoReference", o.mKey);
			
			startActivity(goToQuest);
		}
		else if ("AURORAS_QUEST_COLLECT_REWARD".equals(tag)) {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			
			// The request carries the quest's type and close_on_success set to 1.
			hash.put("quest_type", mQuest.mType);
			hash.put("close_on_success", 1);
			
			Connection connection = new Connection(mAdapter, "base_server", "api/aurora_quest_collect", hash);
			
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		}
	}

}
