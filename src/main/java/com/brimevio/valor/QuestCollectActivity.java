/*
 * Shows one quest as a popup with a speech bubble, built from the extras of the launching Intent.
 * onCreate reads those extras into fields. doLayout then picks one of two layouts by quest type,
 * and onClick acts on the buttons those layouts create. The normal layout's collect button first
 * checks warehouse overflow. It either warns through a dialog, whose OK is caught in
 * dialogReceiver, or calls callCollectQuest directly. In the login case, the screen instead opens
 * the alias editor and closes itself when that returns RESULT_OK.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class QuestCollectActivity extends PMActivity {

	/**
	 * Set as the collect button's tag in doNormalQuestLayout and matched against the clicked
	 * view's tag in onClick, so both places must keep using this constant.
	 */
	private static final String COLLECT_BUTTON = "COLLECT_REWARD";
	
	private String mName;
	/**
	 * Parallel to mKeys: mAward[i] is the amount for the award named by mKeys[i].
	 */
	private int[] mAward;
	private boolean mDone;
	private String mDescription;
	private String mType;
	/**
	 * True on the tutorial path or when the quest type is "login". It switches the collect button
	 * to open the alias editor and makes onActivityResult finish this screen.
	 */
	private boolean login;
	private String[] mKeys;
	private String mObjective;
	private String mGotoReference;
	private String mGotoButtonText;
	Adapter mAdapter;
	/**
	 * Left null when the goto reference is missing or unmapped. The goto button is then not built.
	 */
	private Class<? extends PMActivity> mGotoClass;
	/**
	 * Read by the aurora layout for the "is_progress", "numerator" and "denominator" entries.
	 */
	private HashMap<String, Object> mRequirements;

	/**
	 * This function is called from onCreate to read the goto reference and
	 * assign the class and button text attributes.
	 * If the type of reference is not mapped to a class, the class and
	 * button text attributes are left unchanged and the reference
	 * will not be used.
	 */
	void interpretGotoReference(String gotoReference) {
		// Reads the field rather than the argument, so onCreate assigns mGotoReference before
		// calling this.
		if (mGotoReference == null)
			return;
		// Any reference with the "b_" prefix leads to the city hall screen. For example, "b_farm"
		// sets CityHallActivity and the "goto_city_hall" text.
		if (mGotoReference.startsWith("b_")) {
			mGotoClass = CityHallActivity.class;
			mGotoButtonText = Translator.translate("goto_city_hall");
		} else if ("guild".equals(mGotoReference)) {
			mGotoClass = GuildActivity.class;
			mGotoButtonText = Translator.translate("goto_guild");
		} else if ("barracks".equals(mGotoReference)) {
			mGotoClass = RecruitActivity.class;
			mGotoButtonText = Translator.translate("goto_recruit");
		} else if ("stable".equals(mGotoReference)) {
			mGotoClass = RecruitActivity.class;
			mGotoButtonText = Translator.translate("goto_stable");
		} else if ("workshop".equals(mGotoReference)) {
			mGotoClass = RecruitActivity.class;
			mGotoButtonText = Translator.translate("goto_workshop");
		} else if ("academy".equals(mGotoReference)) {
			mGotoClass = AcademyActivity.class;
			mGotoButtonText = Translator.translate("goto_academy");
		} else if ("cities".equals(mGotoReference)) {
			// no link for cities
		} else if ("player_details".equals(mGotoReference)) {
			mGotoClass = PlayerDetailsActivity.class;
			mGotoButtonText = Translator.translate("goto_player_details");
		} else if ("settings".equals(mGotoReference)) {
			mGotoClass = SettingsActivity.class;
			mGotoButtonText = Translator.translate("goto_settings");
		} else if ("name".equals(mGotoReference)) {
			mGotoClass = CityHallActivity.class;
			mGotoButtonText = Translator.translate("goto_change_city_name");
		} else if ("login".equals(mGotoReference)) {
			mGotoClass = EditAliasActivity.class;
			mGotoButtonText = Translator.translate("Set Login");
		} else if ("map".equals(mGotoReference)) {
			mGotoClass = MapGLGame.class;
			mGotoButtonText = Translator.translate("goto_map");
		} else if ("quests".equals(mGotoReference)) {
			mGotoClass = QuestsActivity.class;
			mGotoButtonText = Translator.translate("goto_quests");
		} else if ("market".equals(mGotoReference)) {
			mGotoClass = MarketActivity.class;
			mGotoButtonText = Translator.translate("goto_market");
		} else if ("mail".equals(mGotoReference)) {
			mGotoClass = MailReportsActivity.class;
			mGotoButtonText = Translator.translate("goto_mail");
		} else if ("research".equals(mGotoReference)) {
			// no link for research
		} else {
			// don't allow unknown type to be used
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When mStartingIntro is set, nothing is read from the Intent and no adapter is created
        // here.
        if (!mStartingIntro) {
        	showTutorialOkay = false;
        	Bundle bundle = getIntent().getExtras();
        	
        	// A tutorial message replaces the quest data. The screen shows it as already done and
        	// in login mode, with no name, type, award or keys, so doLayout falls through to the
        	// normal layout.
        	if(bundle.containsKey("tutorial_string")){
        		mDescription = bundle.getString("tutorial_string");
        		mDone = true;
        		login = true;
        	}
        	else {
	        	mDone = bundle.getBoolean("isDone");
	        	mName = bundle.getString("name");
	        	mAward = bundle.getIntArray("award");
	        	mDescription = bundle.getString("description");
	        	mType = bundle.getString("type");
	        	// The "login" type is detected by exact match; any other type, including null,
	        	// leaves login false.
	        	login = "login".equals(mType);
	        	mKeys = bundle.getStringArray("keys");
				mObjective = bundle.getString("objective");
				// Unchecked cast: the "requirements" extra must have been put as a Serializable
				// HashMap.
				mRequirements = (HashMap<String, Object>) bundle.getSerializable("requirements");
				mGotoReference = bundle.getString("gotoReference");
				interpretGotoReference(mGotoReference);
        	}
        	
    		mAdapter = new Adapter(this);
			pmAdapter = mAdapter;
			// The new adapter is also stored as pmAdapter and is filled from the delegate's data
			// list. callCollectQuest later sends its response to this adapter.
			mAdapter.updateData(delegate.getDatalist(), false);
        }    
    }


	/**<p>Layout code for an aurora objective</p>
	 */
	private void doAuroraObjectiveLayout() {
		// Shares its frame, Aurora image and speech bubble with doNormalQuestLayout, but shows the
		// objective instead of the description, and has no collect button.
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this,"quest_popup_bg"));
		
		mTitleBar = new TitleBar(this, mName, PMTime.timeDelta); 
		mContentView.addView(mTitleBar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		FrameLayout mainBody = new FrameLayout(this);
		mainBody.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		
		ImageView aurora = new ImageView(this);
		FrameLayout.LayoutParams auroraLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		auroraLayout.gravity = android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL;
		// pad is used for every margin and padding in both layouts, so changing it spaces the
		// whole popup.
		auroraLayout.setMargins(0, pad, 0, 0);
		aurora.setLayoutParams(auroraLayout);
		aurora.setImageDrawable(ImageManager.getImageDrawable(this, "share_aurora"));
		mainBody.addView(aurora);
		
		LinearLayout speech = new LinearLayout(this);
		speech.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams bubbleLayout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bubbleLayout.gravity = android.view.Gravity.BOTTOM;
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
		// Negative top padding pulls the speaker label up into the speech_top image above it.
		personName.setPadding(pad, -pad, pad, pad);
		personName.setTypeface(ValorTypeface.getTrebuchetBold());
		bubble.addView(personName);
		
		TextView objectiveText = new TextView(this);
		objectiveText.setText(mObjective);
		objectiveText.setTextColor(Color.BLACK);
		objectiveText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		objectiveText.setPadding(pad, pad, pad, pad);
		objectiveText.setTypeface(ValorTypeface.getTrebuchet());
		bubble.addView(objectiveText);
		
		// A finished objective shows only the congratulation image and text; the progress box and
		// goto button appear only while it is unfinished.
		if (mDone) {
			ImageView congratulations = new ImageView(this);
			congratulations.setImageDrawable(ImageManager.getImageDrawable(this, "quests_congratulations_img"));
			congratulations.setScaleType(ImageView.ScaleType.CENTER);
			LinearLayout.LayoutParams congratulationsLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			congratulationsLayoutParams.gravity = android.view.Gravity.CENTER;
			congratulations.setLayoutParams(congratulationsLayoutParams);
			bubble.addView(congratulations);
			
			TextView detailsText = new TextView(this);
			detailsText.setTextColor(Color.BLACK);
			detailsText.setPadding(pad, pad, pad, pad);
			detailsText.setTypeface(ValorTypeface.getTrebuchet());
			detailsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			detailsText.setText(Translator.translate("quest_aurora_objective_completed"));
			bubble.addView(detailsText);
		} else {
			// if the objective tracks progress, build the progress bar
			if (mRequirements.containsKey("is_progress")) {
				// Both entries must be stored as Integer objects; these casts throw for any other
				// type.
				int max = (Integer)mRequirements.get("denominator");
				int progress = (Integer)mRequirements.get("numerator");
				
				LinearLayout boxLayout = new LinearLayout(this);
				boxLayout.setOrientation(LinearLayout.VERTICAL);
				boxLayout.setBackgroundResource(R.drawable.reward_bg);
				LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				boxParams.setMargins(pad, pad, pad, 0);
				boxLayout.setLayoutParams(boxParams);
				
				TextView progressText = new TextView(this);
				progressText.setTextColor(Color.BLACK);
				progressText.setPadding(pad, pad, pad, pad);
				progressText.setTypeface(ValorTypeface.getTrebuchet());
				progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				// The format string gets progress first, then max. For example, numerator 3 and
				// denominator 10 give the values 3 and 10 in that order, and the bar below shows 3
				// of 10.
				progressText.setText(String.format(Translator.translate("quest_aurora_objective_progress"), progress, max));
				boxLayout.addView(progressText);
				
				
				ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
				// setMax runs before setProgress so the progress value is checked against the
				// intended maximum.
				bar.setMax(max);
				bar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				bar.setProgress(progress);
				bar.setPadding(0, pad, 0, 0);
				bar.setIndeterminate(false);
				
				boxLayout.addView(bar);
				bubble.addView(boxLayout);
			}
			
			// now add button with intent to go to the task, if info is present
			if (mGotoReference != null && mGotoButtonText != null && mGotoClass != null) {
				Button gotoButton = new Button(this);
				// onClick recognises this button by this exact tag string.
				gotoButton.setTag("GO_TO_LINK");
				gotoButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
				gotoButton.setText(mGotoButtonText);
				gotoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
				gotoButton.setTypeface(ValorTypeface.getTrajan());
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				buttonParams.setMargins(0, pad, 0, pad);
				gotoButton.setLayoutParams(buttonParams);
				gotoButton.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
				gotoButton.setOnClickListener(this);
				bubble.addView(gotoButton);
			}
		}
		
		// The bubble is also stored in an inherited field, so the base activity can reach it.
		guildChatSpacerViewGroup = bubble;
		speech.addView(bubble);
		mainBody.addView(speech);

		mContentView.addView(mainBody);
	}


	/**<p>Layout code for a regular quest</p>
	 */
	private void doNormalQuestLayout(){
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this,"quest_popup_bg"));

		// A done quest replaces its name with the translated "Congratulations" title.
		String name = mDone ? Translator.translate("Congratulations") : mName;
		mTitleBar = new TitleBar(this, name, PMTime.timeDelta); 


		mContentView.addView(mTitleBar);
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);

		FrameLayout mainBody = new FrameLayout(this);
		mainBody.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));

		ImageView aurora = new ImageView(this);
		FrameLayout.LayoutParams auroraLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		auroraLayout.gravity = android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL;
		auroraLayout.setMargins(0, pad, 0, 0);
		aurora.setLayoutParams(auroraLayout);
		aurora.setImageDrawable(ImageManager.getImageDrawable(this, "share_aurora"));
		mainBody.addView(aurora);

		LinearLayout speech = new LinearLayout(this);
		speech.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams bubbleLayout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bubbleLayout.gravity = android.view.Gravity.BOTTOM;
		speech.setLayoutParams(bubbleLayout);

		ImageView top = new ImageView(this);
		top.setBackgroundDrawable(ImageManager.getImageDrawable(this, "speech_top"));
		top.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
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

		TextView description = new TextView(this);
		description.setText(mDescription);
		description.setTextColor(Color.BLACK);
		description.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		description.setPadding(pad, pad, pad, pad);
		description.setTypeface(ValorTypeface.getTrebuchet());
		bubble.addView(description);

		// Awards are shown only when keys arrived; the tutorial path never sets keys, so it shows
		// none.
		if (mKeys != null)
				{
			RewardLayout rewardView = new RewardLayout(this, mKeys, mAward);
			bubble.addView(rewardView);
		}

		Button collectButton = new Button(this);
		collectButton.setTag(COLLECT_BUTTON);
		collectButton.setPadding(0, pad, 0, pad);
		// Login takes precedence over done. The tutorial path sets both, so it gets the "Set
		// Login" button rather than the reward button.
		if (login) {
			collectButton.setText(Translator.translate("Set Login"));
			collectButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			collectButton.setOnClickListener(this);
		}
		else if (mDone) {
			collectButton.setText(Translator.translate("quest_tutorial_collect_reward"));
			collectButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "popup_green_btn"));
			collectButton.setOnClickListener(this);
		}
		else {
			// GONE removes the button from layout entirely. Its listener is never set, so an
			// unfinished quest cannot be collected from here.
			collectButton.setVisibility(View.GONE);
		}
		collectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		collectButton.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		collectButton.setTypeface(ValorTypeface.getTrajan());
		bubble.addView(collectButton);

		guildChatSpacerViewGroup = bubble;
		speech.addView(bubble);
		mainBody.addView(speech);

		mContentView.addView(mainBody);
	}

    /**
     * The base layout is built first, then one quest layout by type, and setLayout runs last after
     * the content views are added.
     */
    protected void doLayout() {
    	super.doLayout();
    	
    	// Only the exact "aurora_objective" type gets the objective layout; a null type, as on the
    	// tutorial path, gets the normal one.
    	if ("aurora_objective".equals(mType)) {
    		doAuroraObjectiveLayout();
    	}
    	else {
    		doNormalQuestLayout();
    	}
		
        setLayout();
    }    
    
    public void onClick(View v){
    	// The base class sees every click first, including clicks on the buttons handled below.
    	super.onClick(v);
    	
    	if (v != null){
    		Object tag = v.getTag();
    		if ("GO_TO_LINK".equals(tag)) {
    			// special handling for this screen since we need to pass data
    			if (MailReportsActivity.class.equals(mGotoClass)) {
					// Goes through a server request carrying the target activity and menu
					// selection 1, instead of starting the mail screen directly.
					HashMap<String, Object> body = new HashMap<String, Object>();
					body.put("new_intent", MailReportsActivity.class);
					body.put("menu_selection", 1);
					Connection connection = new Connection(this, "base_server", "r/get_mail", body);
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
    			}
    			else if (PlayerDetailsActivity.class.equals(mGotoClass)) {
					HashMap<String, Object> body = new HashMap<String, Object>();
					body.put("new_intent", PlayerDetailsActivity.class);
					// Requests the map user data for the current player's own UID, naming the
					// details screen as the one to open.
					body.put("target_uid", delegate.getUser_2().getUID());
					Connection connection = new Connection(this, "base_server", "maps/user", body);
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
    			}
    			else {
    				// Every other mapped destination opens directly with an empty Intent.
    				startActivity(new Intent(this, mGotoClass));
    			}
    		}
    		else{  // user has to press the finish button if didn't login yet
		    	// In login mode, any non-goto click opens the alias editor with request code 1;
		    	// onActivityResult closes this screen when it succeeds.
		    	if (login) {
					startActivityForResult(new Intent(this, EditAliasActivity.class), 1);
				}
		    	else{  // regular reward collection
	    			if (COLLECT_BUTTON.equals(tag)){
	    				// Slots are wood, crystal and iron, in the order r_w, r_c and r_i; any
	    				// other award key is ignored here. For example, keys {"r_w","xp"} with
	    				// award {50,10} give {50,0,0}.
	    				int resourcesToAdd[] = new int[3];
	    				if (mKeys != null) {
		    				for (int i=0; i<mKeys.length; i++){
		    					String key = mKeys[i];
								if (key.equals("r_w")) {
									resourcesToAdd[0] = mAward[i];
								}else if (key.equals("r_c")) {
									resourcesToAdd[1] = mAward[i];
								} else if (key.equals("r_i")) {
									resourcesToAdd[2] = mAward[i];
								}
		    				}
	    				}
	    				// before calling server.. check overflow
	    				CityModel cityModel = delegate.getCityModel();
						// Checked locally before any request is sent. On overflow the collect call
						// waits for the user to confirm in the dialog.
						boolean overflow = cityModel.willOverflowWarehouse(resourcesToAdd);
						if (overflow) {
							// warn the user about loss of resources
							Bundle bundle = new Bundle();
							bundle.putString("title", Translator.translate("gen_warning"));
							bundle.putString("body", Translator.translate("prompt_quest_resources"));
							bundle.putString("button", Translator.translate("ok"));
							bundle.putString("image", "happy");
							// The translated body text set here is what dialogReceiver matches to
							// recognise this dialog.
							showDialog(ValorDialog.CUSTOM, bundle);
						}
						else {
	    					callCollectQuest();
						}
					}
		    	}
    		}
    	}
    }
    
    /**
     * Receives the result of the dialogs shown by this screen, after the base class has handled
     * it.
     */
    public void dialogReceiver(Bundle bundle) {
		super.dialogReceiver(bundle);

		// check for OK from prompt about resources lost and make call to collect quest
		if (!mDialogCancelled && bundle.getString("body").equals(Translator.translate("prompt_quest_resources"))) {
			// Set before the collect call, so the base class skips the next music resume.
			skipNextMusicResume = true;
			callCollectQuest();
		}
	}

	/**
	 * Sends only the quest type, not the quest id, together with the close_on_success flag. The
	 * connection reports to mAdapter, not to this activity.
	 */
	protected void callCollectQuest() {
		HashMap<String, Object>hash = new HashMap<String, Object>();
		hash.put("quest_type", mType);		
		hash.put("close_on_success", 1);
		Connection connection = new Connection (mAdapter, "base_server", "api/quest_collect", hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// The request code is not checked; only login mode and RESULT_OK matter, so the alias
		// editor's success closes the quest popup too.
		super.onActivityResult(requestCode, resultCode, data);
	
		if (login && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}
}
