/*
 * Builds one horizontal row for the quest list: an Aurora image on the left, and a weighted
 * FrameLayout holding a vertical column with a header and content. With no quest data or an
 * unavailable quest, the column shows a rest title and body text, and the row takes no taps.
 * Otherwise the body becomes clickable and shows a level header, a right-side arrow and one
 * inflated row per objective from getAurorasQuestObjectiveView. Each padding value is a fixed size
 * scaled by CompatibilityTester.compatibilityRatio.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class AurorasQuestCell extends LinearLayout
{

	public AurorasQuestCell(PMActivity context, AurorasQuest questData)
	{
		super(context);

		LinearLayout.LayoutParams params;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		setBackgroundDrawable(ImageManager.getImageDrawable(context, "tutorial_bg"));

		ImageView aurora = new ImageView(context);
		LinearLayout.LayoutParams auroraParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		auroraParams.gravity = Gravity.CENTER;

		aurora.setLayoutParams(auroraParams);
		aurora.setScaleType(ScaleType.CENTER_CROP);

		// Sizes are scaled by the compatibility ratio; for example, ratio 2 turns the horizontal
		// padding of 11 into 22 px.
		aurora.setPadding((int)(11.0f * CompatibilityTester.compatibilityRatio), 0, (int)(11.0f * CompatibilityTester.compatibilityRatio), 0);
		aurora.setImageDrawable(ImageManager.getImageDrawable(context, "happy_anim_0"));

		addView(aurora);

		int tutorialPad = (int)(6.0f * CompatibilityTester.compatibilityRatio);

		FrameLayout questBody = new FrameLayout(context);
		// Weight 1 lets the body take the width left over after the image.
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		questBody.setLayoutParams(params);

		questBody.setPadding(tutorialPad, tutorialPad, tutorialPad, tutorialPad);

		LinearLayout questVertical = new LinearLayout(context);
		questVertical.setOrientation(LinearLayout.VERTICAL);
		questVertical.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

		final int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);

		TextView questHeader = new TextView(context);
		questHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

		questHeader.setTextColor(Color.BLACK);
		questHeader.setPadding(padding / 2, padding, padding, 0);
		questHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		questHeader.setTypeface(ValorTypeface.getTrajan());

		questVertical.addView(questHeader);

		// A null quest is handled like an unavailable one, so callers may pass null.
		if((questData == null) || questData.mQuestNotAvailable)
		{
			questHeader.setText(Translator.translate("quest_aurora_rest_title"));

			TextView outOfQuests = new TextView(context);
			LinearLayout.LayoutParams ooqParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
			ooqParams.setMargins(padding * 2, 0, padding * 2, padding);
			outOfQuests.setLayoutParams(ooqParams);
			outOfQuests.setTypeface(ValorTypeface.getTrebuchet());
			outOfQuests.setTextColor(Color.BLACK);
			outOfQuests.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			outOfQuests.setText(Translator.translate("quest_aurora_rest_body"));
			questVertical.addView(outOfQuests);
		}
		else
		{
			// The activity itself is the click listener, and the tapped view it receives carries
			// the "auroras_quest" tag.
			questBody.setOnClickListener(context);
			questBody.setTag("auroras_quest");

			ImageView drillDown = new ImageView(context);
			FrameLayout.LayoutParams drillParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The arrow sits at the right edge, vertically centred; because it is added before the
			// column, it is drawn beneath it in the FrameLayout.
			drillParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			drillDown.setLayoutParams(drillParams);

			drillDown.setPadding(0, 0, padding, 0);
			// A finished quest shows the collect arrow instead of the plain black one.
			drillDown.setImageDrawable(ImageManager.getImageDrawable(context, questData.mFinished ? "quest_collect_arrow_img" : "black_arrow_img"));
			questBody.addView(drillDown);

			// The translated header is a format string that takes the quest level as its one
			// argument.
			questHeader.setText(String.format(Translator.translate("quest_aurora_level"), questData.mLevel));

			for(AurorasQuest.Objective objective : questData.mObjectives)
			{
				View v = getAurorasQuestObjectiveView(objective);
				v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
				questVertical.addView(v);
			}
		}

		questBody.addView(questVertical);
		addView(questBody);
	}

	private View getAurorasQuestObjectiveView(AurorasQuest.Objective objective)
	{
		int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);

		// Inflated without a parent, so the caller sets its layout params when adding it to the
		// column.
		View ret = View.inflate(getContext(), R.layout.auroras_quest_a_objective, null);
		ret.setPadding(0, pad, 0, pad);

		ImageView greenCheck = (ImageView)ret.findViewById(R.id.auroras_quest_a_objective_green_check);
		greenCheck.setImageDrawable(ImageManager.getImageDrawable(getContext(), "quests_check_mark_img"));
		// INVISIBLE, unlike GONE, still takes up layout space, so every objective row keeps room
		// for the check mark while only finished ones show it.
		if(!objective.mFinished)
		{
			greenCheck.setVisibility(View.INVISIBLE);
		}

		TextView descrip = (TextView)ret.findViewById(R.id.auroras_quest_a_objective_text);
		descrip.setText(objective.mName);

		descrip.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		descrip.setTypeface(ValorTypeface.getTrajan());

		return ret;
	}
}
