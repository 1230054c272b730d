/*
 * Shows the status of one tutorial quest, picked by the "tutorial_key" intent extra, and lets the
 * player start it or collect its reward. onCreate reads the key and creates the adapter, and
 * onResume refreshes that adapter. doLayout reads the quest from the application's data source and
 * builds a title bar, a portrait-and-objectives cell, a reward row and one action button. The
 * button's tag decides in onClick whether a collect request goes to the server or the tutorial
 * manager starts the tutorial. Each of these steps finds or names the quest through mKey.
 */
package com.brimevio.valor;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class TutorialStatusActivity extends PMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Setup runs only when mStartingIntro is false; otherwise mKey and mAdapter are left unset
        // here.
        if( mStartingIntro == false ) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("tutorial_key")) {
                mKey = extras.getString("tutorial_key");
                TutorialManager tutorial_manager = delegate.getTutorialManager();
                mTutorialPackage = tutorial_manager.mTutorialPackages.get(mKey);
            }
            // The one adapter is stored in pmAdapter as well, so both fields refer to the same
            // object, which onResume and the collect request use.
            mAdapter = new Adapter(this);
            pmAdapter = mAdapter;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if( mStartingIntro == false ) {
            // Reloads the adapter from the delegate's data list each time the screen returns,
            // under the same mStartingIntro guard as onCreate.
            mAdapter.updateData(delegate.getDatalist(), false);
        }
    }

    @SuppressLint("SimpleDateFormat")
	@Override
    protected void doLayout() {

        super.doLayout();
        mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

        //Fill title, state, rewards and objectives from the quest model
        String quest_name = Translator.translate("Tutorial");
        // These defaults hold when no quest is stored under mKey: a translated generic title, no
        // objectives, no rewards and, since is_done stays false, the start button.
        boolean is_done = false;
        ArrayList<TutorialRewardModel> rewards = null;
        ArrayList<TutorialObjectiveModel> objectives = null;
        
        ValorApplication app = ValorApplication.getApplication();
        ValorDataLoader data_source = app.getDataSource();

        TutorialQuestModel quest = data_source.mTutorials.get(mKey);
        if (quest != null) {
            quest_name = (String) quest.getProperty("mQuestName");
            is_done = quest.isDone();
            rewards = (ArrayList<TutorialRewardModel>) quest.getProperty("mRewardsList");
            objectives = (ArrayList<TutorialObjectiveModel>) quest.getProperty("mObjectivesList");
        }

        mTitleBar = new TitleBar(this, quest_name, PMTime.timeDelta);
        mContentView.addView(mTitleBar);

        ImageView div = new ImageView(this);
        div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(div);
        
        TutorialStatusCell cell = new TutorialStatusCell(this);
        Drawable picture;
        String pic_name;
        // The portrait is chosen by key prefix; for example "savage_camp" or "battle_1" gets the
        // valahand picture, "build_farm" the medea picture, and any other key the morrow picture.
        if (mKey.startsWith("battle") || mKey.startsWith("savage")) {
            pic_name = ImageManager.getImageName("pic_valahand.png");
        } else if (mKey.startsWith("build")) {
            pic_name = ImageManager.getImageName("pic_medea.png");
        } else {
            pic_name = ImageManager.getImageName("pic_morrow.png");
        }
        picture = ImageManager.getImageDrawable(this, pic_name);
        cell.setImage(picture);

        // Each description is followed by two HTML line breaks, so objectives "A" and "B" give
        // "A<br/><br/>B<br/><br/>"; with no objectives the text stays empty.
        String content_text = "";
        if (objectives != null) {
            for (TutorialObjectiveModel objective : objectives) {
                content_text += objective.getProperty("mDescription") + "<br/><br/>";
            } 
            
        }
        cell.setText(content_text);

        mContentView.addView(cell);
        
        // The two arrays are parallel and indexed like the reward list, so a "wood" reward of
        // quantity 50 at index 0 gives rewardKeys[0] = "wheel_wood" and quantities[0] = 50; with
        // no reward list no reward row is added.
        if (rewards != null) {
            int count = rewards.size();
            String[] rewardKeys = new String[count];
            int[] quantities = new int[count];
            for (int i = 0; i < count; i++) {
                TutorialRewardModel reward = rewards.get(i);
                rewardKeys[i] = getImageNameForReward((String) reward.getProperty("mType"));
                quantities[i] = (int) reward.getProperty("mQuantity");
            }

            mContentView.addView(new RewardLayout(this, rewardKeys, quantities));
        }
        
        if (is_done) {
            //draw a "collect" button that asks the server
            //to collect the reward
            Button collect_button = new Button(this);
            collect_button.setTag("collect");
            collect_button.setPadding(0, pad, 0, pad);
            collect_button.setText(Translator.translate("quest_tutorial_collect_reward"));
            collect_button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "popup_green_btn"));
            collect_button.setOnClickListener(this);
            collect_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
            collect_button.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
            collect_button.setTypeface(ValorTypeface.getTrajan());

            // Gives the button a fixed id taken from SpotlightConstants under
            // "TutorialStatus.collect", so code that looks views up by that id can find it.
            collect_button.setId((int)SpotlightConstants.mMap.get("TutorialStatus.collect"));
            
            mContentView.addView(collect_button);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(pad, pad, pad, pad);

            //draw a "start this quest" button
            //that asks the TutorialManager to start the tutorial
            Button guide_button = new Button(this);
            guide_button.setTag("start");
            guide_button.setLayoutParams(layoutParams);
            guide_button.setText(Translator.translate("quest_tutorial_begin"));
            guide_button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "popup_brown_btn"));
            guide_button.setOnClickListener(this);
            guide_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
            guide_button.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
            guide_button.setTypeface(ValorTypeface.getTrajan());
            mContentView.addView(guide_button);
        }
        
        this.setLayout();
    }

    public void onClick(View v) {
        // The base class handles the click first; the tag then picks the action, and a view with
        // any other tag gets nothing more here.
        super.onClick(v);
        if (v != null) {
            Object tag = v.getTag();
            if ("collect".equals(tag)) {
                // The request names the quest by mKey as "quest_category" and sets
                // "close_on_success" to 1; mAdapter is handed to the connection, which is queued
                // at immediate priority.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("quest_category", mKey);
                params.put("close_on_success", 1);
                Connection connection = new Connection(mAdapter, "base_server",
                        "api/tutorial_quest_collect", params);
                ConnectionManager manager = ConnectionManager.getConnectionManager();
                manager.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
            } else if ("start".equals(tag)) {
                delegate.getTutorialManager().startTutorial(mKey);
            }
        }
    }

    /**
     * "clay", "wood", "iron", "gold" and "amulet" gain a "wheel_" prefix, "t_sf" and "t_a" keep
     * their names, and null or any other type, such as "food", is returned unchanged.
     */
    private String getImageNameForReward(String reward) {
        if (reward != null) {
            if (reward.equals("clay")) {
                reward = "wheel_clay";
            } else if (reward.equals("wood")) {
                reward = "wheel_wood";
            } else if (reward.equals("iron")) {
                reward = "wheel_iron";
            } else if (reward.equals("gold")) {
                reward = "wheel_gold";
            } else if (reward.equals("amulet")) {
                reward = "wheel_amulet";
            } else if (reward.equals("speedup") || reward.equals("15")) {
                //"15" uses the speedup image as well
                reward = "speed_1";
            } else if (reward.equals("t_sf")) {
                reward = "t_sf";
            } else if (reward.equals("t_a")) {
                reward = "t_a";
            }
        }
        return reward;
    }

    Adapter mAdapter;
    TutorialPackage mTutorialPackage;
    HashMap<String,Object> questData;
    /**
     * Key of the shown tutorial, set from the intent in onCreate and used for the quest lookup,
     * the portrait choice, the collect request and starting the tutorial.
     */
    String mKey;
}
