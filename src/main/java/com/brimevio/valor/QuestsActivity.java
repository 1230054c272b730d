/*
 * Builds and drives the quests screen on top of PMActivity, listing quests grouped by category
 * under a special aurora quest cell. Unless mStartingIntro is set, onCreate may finish the
 * tutorial by queuing a background completion request and opening QuestCollectActivity, then
 * creates the QuestsAdapter and shares it through pmAdapter. onResume feeds the delegate's cached
 * data into the adapter and calls refreshAction, which queues a background "village/quests"
 * request built with the adapter. doLayout adds the background, title and divider, then
 * setContentView turns the adapter's Quest[][] rows into cells, and onClick maps a tapped cell's
 * tag to the matching collect screen.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class QuestsActivity extends PMActivity {
	
	boolean questDrawn = false;
	/**
	 * Also stored in pmAdapter in onCreate, so the base class and this class work on the same
	 * adapter object.
	 */
	private QuestsAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// When mStartingIntro is true no adapter is created, which is why onResume checks the same
		// flag before touching mAdapter.
		if(!mStartingIntro) {
			
			// Runs only while the tutorial is unfinished but its quests step is done.
			if(!Tutorial.isComplete() && Tutorial.stepComplete(Tutorial.TUTORIAL_QUESTS)) {
				
				Intent intent = new Intent(this, QuestCollectActivity.class);
				
				// complete the tutorial
				Connection c = new Connection(this, "base_server", "api/tutorial_client_complete", null);
				ConnectionManager.getConnectionManager().
				addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
				// Marked complete locally right after queuing the request, without waiting for the
				// server's answer.
				Tutorial.setComplete(true);
				
				intent.putExtra("tutorial_string", Translator.translate("tutorial_login_text"));
				startActivity(intent);
				
			}

			// Created even when the tutorial intent was just started, so this screen is still
			// usable once the user returns to it.
			mAdapter = new QuestsAdapter(this);
			pmAdapter = mAdapter;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();//Make sure onResume() is always called.
		
		if(!mStartingIntro) {

			// Passes false for connectionFromDelegate and loads cached delegate data, so the list
			// can be built before the network reply arrives.
			mAdapter.updateData(delegate.getDatalist(), false);
			
			//refresh the screen on return
			refreshAction(null);
			
		}
		
	}
	
	/*
	 * should be overridden to put error skipping 
	 * stuff in to get around the error box
	 */
	@Override
	public void refreshAction(HashMap<String, Object> postValues) {
		// A null map is replaced so the puts below never fail and callers may pass null.
		if(postValues == null)
			postValues = new HashMap<String, Object>();
		
		//kinda crummy way to do it
		postValues.put("spin", "1");
		
		// skip_error is put only after this call returns, so the base refresh sees "spin" but not
		// "skip_error" at the time it runs.
		super.refreshAction(postValues);
		
		// add spin skip
		postValues.put("skip_error", 1);
		
		// This request sends the same map, now holding both "spin" and "skip_error".
		Connection c = new Connection(mAdapter, "base_server", "village/quests", postValues);
		ConnectionManager.getConnectionManager().
		addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
		
	}


	@Override
	protected void doLayout() {
		super.doLayout();
		
		//set all the exsistent layouts up
		
		//the background
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_bg"));
		
		// the title
		mTitleBar = new TitleBar(this, Translator.translate("Quests"), PMTime.timeDelta, canGoBack, true);
		// The title bar gets PMTime.timeDelta and canGoBack from the base class.
		mContentView.addView(mTitleBar);
		
		// the divider line image
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);		
		
		// Cells are built from whatever the adapter last parsed, so the adapter must already exist
		// when doLayout runs.
		setContentView();
		
		// adds layout and layout params 
		setLayout();
		
	}
	
	
	// Fills the cell layout with the aurora quest cell
	// and the quest categories
	private void setContentView() {
		// Each non-null category row starts with a header Quest at index 0 followed by clickable
		// quests. Example: a row [header, quest9, null] gives one header cell and one quest cell,
		// and the trailing null is skipped.
		ViewGroup layout = mCellLayout;
		layout.setBackgroundColor(Color.TRANSPARENT);
		
		
		// Added before the category loop, so the aurora cell always sits above every category.
		layout.addView(new AurorasQuestCell(this, mAdapter.mAurorasQuest));
		
		Quest[][] quests = mAdapter.getQuests();
		
		// Stays null until the adapter has seen a "quests" map.
		if(quests != null) {
			Rect arrowSize = ImageManager.getImageRect(this,
					"quest_collect_arrow_img");
			
			for(Quest[] questCat : quests) {
				
				// Rows the adapter emptied out (only a header left) are null and produce no cells.
				if(questCat != null) {
					
					// i counts only non-null entries, so the i == 0 header test matches the first
					// non-null element of the row.
					int i = 0;
					for(Quest q : questCat) {
						if(q != null) {
							
							//first element is the name of the category
							if(i == 0) {
								
								// Alpha 50 black gives header rows a faint dark band over the
								// background.
								int color = Color.argb(50, 0, 0, 0);
								
								TextCell t = new TextCell(this, true, new ColorDrawable(color), false);
								t.setLeftText(q.getName());
								LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								t.setLayoutParams(p);
								t.setTextColor(Color.WHITE);
								t.setTypeface(ValorTypeface.getTrajan());
								layout.addView(t);
								
							} else {

								int backgroundColor = Color.TRANSPARENT;
								// Changed to 2 for finished quests and passed to TextCell
								// unchanged.
								int arrowColor = 0;
								
								if(q.isDone()) {
									arrowColor = 2;
								}
																
								TextCell t = new TextCell(this, false,
										new ColorDrawable(backgroundColor), true, arrowColor);
								t.setLeftText(q.getName());
								LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								t.setLayoutParams(p);
								t.setTextColor(Color.BLACK);
								t.setTypeface(ValorTypeface.getTrajan());
								t.setFontSize(16);
								
								t.setOnClickListener(this);
								// The tag carries the Quest itself so onClick can rebuild the
								// intent from it.
								t.setTag(q);
								
								// The arrow is sized to the bounds of "quest_collect_arrow_img",
								// measured once before the loop.
								t.getArrowParams().width = arrowSize.width();
								t.getArrowParams().height = arrowSize.height();
								
								layout.addView(t);
							}
							
							i++;
						}
					}
					
				}
				
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if(v != null) {
			// A view tagged with the string "auroras_quest" opens the aurora collect screen; any
			// view tagged with a Quest opens the regular one.
			if("auroras_quest".equals(v.getTag())) {							
				
				Intent intent =
						new Intent(this, AurorasQuestCollectActivity.class);
				
				intent.putExtra("quest", mAdapter.mAurorasQuest);
				
				startActivity(intent);
				
			} else if(Quest.class.isInstance(v.getTag())) {
				// The Quest's fields are sent as separate extras rather than as one object.
				Quest quest = (Quest)(v.getTag());
				
				Intent intent =
						new Intent(this, QuestCollectActivity.class);
				
				intent.putExtra("isDone", quest.isDone());
				intent.putExtra("name", quest.getName());
				intent.putExtra("award", quest.getAward());
				intent.putExtra("description", quest.getObjective());
				intent.putExtra("type", quest.getType());
				intent.putExtra("keys", quest.getAwardKeys());
				
				startActivity(intent);
				
			}
		}
		
	}

}
