/*
 * Loads a tutorial from an XML asset into an ordered list of objectives, each holding steps, and
 * walks the player through them one step at a time. The cursor is the pair mCurrentObjective and
 * mCurrentTutorialStep. nextStep moves the step and rolls over into nextObjective, which skips
 * objectives already completed, saves progress under recordKey, updates the quest model and at the
 * end asks the tutorial manager to finish. showStep starts the current step and swaps its view
 * into mLayout, but only after getOverlay has built that frame. View clicks and server replies
 * both drive the cursor forward.
 */
package com.brimevio.valor;

import android.content.Context;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brimevio.valor_utils.SettingsManager;
import com.brimevio.valor_utils.Translator;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TutorialPackage implements TutorialClickListener
{
	/**
	 * Namespace argument for parser.require; null means the namespace is not checked.
	 */
	private static final String ns = null;
	
	/**
	 * Free build-queue slots that canFinishTutorial requires at objective 1 of "build_1"; the
	 * constant below is for objective 0.
	 */
	private static final int SLOTS_NEEDED_OBJECTIVE_1 = 1;
	private static final int SLOTS_NEEDED_OBJECTIVE_0 = 2;
	/**
	 * Objective index in "build_1" at which the queue must hold an entry; slot counts are checked
	 * only below it.
	 */
	public static final int SPEEDUP_OBJECTIVE = 2;
	
	/**
	 * Growth factor per level in getBuildingCostMultiplier.
	 */
	public static final double UPGRADE_MULTIPLIER = 1.3;
	
	public ArrayList<TutorialObjective> mObjectives;
	
	/**
	 * Together with mCurrentTutorialStep, the cursor read by getCurrentStep; the step resets to 0
	 * on each new objective.
	 */
	public int mCurrentObjective;
	public int mCurrentTutorialStep;
	
	/**
	 * Settings key under which nextObjective stores the reached objective index; null means
	 * progress is not stored.
	 */
	public String recordKey;
	
	/**
	 * Identifies this tutorial both to the tutorial manager and in the data source's mTutorials
	 * map.
	 */
	public String key;
	
	/**
	 * Container created by generateFrame; updateView keeps exactly the current step's view inside
	 * it.
	 */
	public FrameLayout mLayout;
	public View mCurrentTutorialView;
	
	public String mIconName;
	public String mLayoutID;
	
	public String getImageName()
	{
		return mIconName;
	}
	
	/**
	 * Objectives stay empty until load reads them.
	 */
	public TutorialPackage(String key)
	{
		this.key = key;
		mObjectives = new ArrayList<TutorialObjective>();
	}
	
	/**
	 * Any exception from parsing or opening the asset is caught here. Objectives read before it
	 * stay in the list, and an empty list finishes the tutorial at once.
	 */
	public void load(String layout)
	{
		try
		{
			mLayoutID = layout;
			load();
		}
		catch (Exception e)
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stackTrace = sw.toString();
		}
		
		if (mObjectives.size() > 0)
		{
			mCurrentObjective = 0;
		}
		else
		{
			ValorApplication.getApplication().getTutorialManager().finishTutorial(key);
		}
	}
	
	//Reads the tutorial package from the assets.
	private void load() throws XmlPullParserException, IOException
	{
		// The finally block closes the stream even when parsing throws.
		InputStream is = ValorApplication.getApplication().getAssets().open(mLayoutID);
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, tag names are compared as written in the file.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the stream.
			parser.setInput(is, null);
			readFeed(parser);
		}
		finally
		{
			is.close();
		}
	}
	
	private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Reads top-level elements until an END_TAG or the end of the document; only
		// TutorialPackage elements are read, others are skipped whole.
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
				break;
			
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				int type = parser.getEventType();
		        String name = parser.getName();
		        if (name.equals("TutorialPackage"))
		        {
		        	readPackage(parser);
		        }
		        else
		        {
		        	skip(parser);
		        }
			}
		}
	}
	
	/**
	 * Precondition: positioned on a START_TAG. Counting nesting depth leaves the parser on the
	 * matching END_TAG; for <a><b/></a> depth goes 1, 2, 1, 0 and stops at </a>.
	 */
	public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
	    if (parser.getEventType() != XmlPullParser.START_TAG)
	    {
	        throw new IllegalStateException();
	    }
	    
	    int depth = 1;
	    while (depth != 0)
	    {
	        switch (parser.next())
	        {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	//Fill the objects with data.
	private void readPackage(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, ns, "TutorialPackage");
		
		// A missing icon falls back to "gear_icon". A missing recordkey leaves recordKey as it
		// was, null on a fresh package.
		String icon = parser.getAttributeValue(null,  "icon");
		
		if (icon != null)
		{
			mIconName = icon;
		}
		else
		{
			mIconName = "gear_icon";
		}
		
		if (parser.getAttributeValue(null,  "recordkey") != null)
		{
			recordKey = parser.getAttributeValue(null,  "recordkey");
		}
		
        // Each direct child ends on its own END_TAG after readObjective or skip, so the next call
        // to next moves past it and the loop only stops at the package's closing tag.
        while (parser.next() != XmlPullParser.END_TAG)
        {
	        if (parser.getEventType() == XmlPullParser.START_TAG)
	        {
		        String name = parser.getName();
		        if (name.equals("tutorial_objective"))
		        {
		        	readObjective(parser);
		        }
		        else
		        {
		        	skip(parser);
		        }
	        }
        }
        parser.require(XmlPullParser.END_TAG, ns, "TutorialPackage");
	}
	
	private void readObjective(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, ns, "tutorial_objective");
		
		String name = parser.getAttributeValue(null, "name");
		
		TutorialObjective objective = new TutorialObjective(name, this);
		// The objective is listed before its content loads, so one whose loading throws stays in
		// the list.
		mObjectives.add(objective);
		
		// loadObjective has to leave the parser on the objective's END_TAG for the require below
		// to pass.
		objective.loadObjective(parser);
		
        parser.require(XmlPullParser.END_TAG, ns, "tutorial_objective");
	}
	
	/**
	 * Does nothing until generateFrame has set mCurrentTutorialView; it then builds the new step's
	 * view with the old view's context and replaces the container's only child.
	 */
	private void updateView()
	{
		if (mCurrentTutorialView != null)
		{
			FrameLayout layout = (FrameLayout)getCurrentStep().getView(mCurrentTutorialView.getContext());
			mCurrentTutorialView = layout;
			
			mLayout.removeAllViews();
			mLayout.addView(mCurrentTutorialView);
		}
	}
	
	public void refreshSpotlight()
	{
		if(this.getCurrentStep() != null) {
			this.getCurrentStep().refreshSpotlight();
		}
	}
	
	/**
	 * The index stored is the new one, so finishing objective 0 stores 1. With objectives [done,
	 * done, open] at index 0, the recursion passes index 1 and shows index 2.
	 */
	private void nextObjective()
	{
		mCurrentObjective++;
		
		if (recordKey != null)
		{
			SettingsManager.setInt(recordKey, mCurrentObjective);
		}
		
		mCurrentTutorialStep = 0;

		if (mCurrentObjective >= mObjectives.size())
		{
			ValorApplication.getApplication().getTutorialManager().finishTutorial(key);
			ValorApplication.getApplication().currentActivity.doLayout();
		}
		else
		{
			if (mObjectives.get(mCurrentObjective).isCompleted)
			{
				this.nextObjective();
			}
			else
			{
				//Mark every objective before the current one as done in the quest model.
				int obj_id = mObjectives.get(mCurrentObjective).mID;
				
				TutorialQuestModel model = ValorApplication.getApplication().getDataSource().mTutorials.get(key);
				
				ArrayList<TutorialObjectiveModel> obj_list = 
						(ArrayList<TutorialObjectiveModel>)model.getProperty(TutorialQuestModel.OBJECTIVES_LIST);
				
				boolean finished = true;
				
				for (TutorialObjectiveModel obj_model : obj_list)
				{
					// With ids 1, 2, 3 and current id 3, ids 1 and 2 are set done; the quest
					// counts as done only if id 3 was already done.
					if ((Integer)obj_model.getProperty("mId") < obj_id)
					{
						obj_model.setProperty("mIsObjectiveDone", true);
					}
					
					finished &= 
							(Boolean)obj_model.getProperty("mIsObjectiveDone");
				}
				
				model.setProperty(TutorialQuestModel.IS_QUEST_DONE, finished);
				
				this.showStep();
			}
		}
	}
	
	/**
	 * Indexes the lists directly, so the cursor must point at an existing objective and step or
	 * ArrayList.get throws.
	 */
	public TutorialStep getCurrentStep()
	{
		return mObjectives.get(mCurrentObjective).mSteps.get(mCurrentTutorialStep);
	}
	
	public void nextStep()
	{
		mCurrentTutorialStep++;
		
		if (mCurrentTutorialStep >= mObjectives.get(mCurrentObjective).mSteps.size())
		{
			this.nextObjective();
		}
		else
		{
			this.showStep();
		}
	}
	
	public void showStep()
	{
		getCurrentStep().start();
		
		updateView();
	}
	
	/**
	 * Steps that have post requirements advance only through checkPostRequirements.
	 */
	public void nextStepIfNoPostRequirements()
	{
		if (getCurrentStep().mPostRequirements.size() == 0)
		{
			nextStep();
		}
	}
	
	/**
	 * Sums 1.3^i for i from 0 to endLevel - startLevel - 1; (0, 2) gives 1 + 1.3 = 2.3, (1, 2)
	 * gives 1.0, and startLevel >= endLevel gives 0.
	 */
	public static double getBuildingCostMultiplier(int startLevel, int endLevel)
	{
		double rv = 0.0;
		
		if (startLevel < endLevel)
		{
			for (int i = 0; i < endLevel - startLevel; i++)
			{
				double multi = Math.pow(UPGRADE_MULTIPLIER, i);
				
				rv = rv + multi;
			}
		}
		
		return rv;
	}
	
	public String checkResourceCosts(HashMap<String, Object> infoHash)
	{
		return checkResourceCosts(infoHash, 1.0);
	}
	
	/**
	 * Checks wood, clay and iron in resources[0..2] and free population against r_w, r_c, r_i and
	 * p_u scaled by multip; with multip 2.3 and r_w 100, 230 wood is needed. Each shortfall
	 * appends a translated line ending in a newline, and an empty result means everything is
	 * affordable.
	 */
	public String checkResourceCosts(HashMap<String, Object> infoHash, double multip)
	{
		String rv = "";
		
		ValorApplication app = ValorApplication.getApplication();
		
		int [] resources = (int [])app.getCityModel().getProperty("mResources");
		int currentPop = ((Integer)app.getCityModel().getProperty("mCurrPop")).intValue();
		int popCap = ((Integer)app.getCityModel().getProperty("mPopCap")).intValue();
		
		int popAvail = popCap - currentPop;
		
		// Values are parsed from their text, so a non-integer entry throws NumberFormatException.
		if (resources[0] < Integer.parseInt(infoHash.get("r_w").toString()) * multip)
		{
			rv += Translator.translate("tutorial_insufficient_wood") + "\n";
		}
		
		if (resources[1] < Integer.parseInt(infoHash.get("r_c").toString()) * multip)
		{
			rv += Translator.translate("tutorial_insufficient_clay") + "\n";
		}
		
		if (resources[2] < Integer.parseInt(infoHash.get("r_i").toString()) * multip)
		{
			rv += Translator.translate("tutorial_insufficient_iron") + "\n";
		}
		
		if (popAvail < Integer.parseInt(infoHash.get("p_u").toString()) * multip)
		{
			rv += Translator.translate("tutorial_insufficient_cap") + "\n";
		}
		
		return rv;
	}
	
	/**
	 * Only "build_1" and "battle_1" are checked; any other key passes. Failure lines are shown in
	 * one toast, and true means none occurred.
	 */
	public boolean canFinishTutorial()
	{
		ValorApplication app = ValorApplication.getApplication();
		String failmess = "";
		
		int targetObj = mCurrentObjective;
		
		if ("build_1".equals(key))
		{
			ArrayList<HashMap<String, Object>> hq_queue = (ArrayList<HashMap<String, Object>>)app.getDatalist().get("queue_hq");
			ArrayList<String> subqueue = (ArrayList<String>)app.getDatalist().get("active_subscriptions");
			
			int numQueue = 2;
			
			if (subqueue != null && subqueue.contains("build_queue"))
			{
				numQueue = 5;
			}
			
			// With the subscription and 3 queued entries, 5 - 3 = 2 slots are free; missing queue
			// data counts as an empty queue.
			int currentQueue = (hq_queue != null) ? (numQueue - hq_queue.size()) : numQueue;
			
			boolean queue_wrong = false;
        	
     	   // Objectives other than 0 and 1 leave queue_wrong false.
     	   switch (targetObj)
	       {
	       	case 0:
	       	   queue_wrong = (currentQueue < SLOTS_NEEDED_OBJECTIVE_0);
	       	   break;
	       	case 1:
	       	   queue_wrong = (currentQueue < SLOTS_NEEDED_OBJECTIVE_1);
	       	   break;
	       }
	       
	       if (targetObj < SPEEDUP_OBJECTIVE)
	       {
	       	// A slot shortage is reported only when queue data exists.
	       	if (hq_queue != null && queue_wrong)
	       	{
	       		failmess += (Translator.translate("tutorial_insufficient_queue")+"\n");
	       	}
	       }
	         
	        if (targetObj == SPEEDUP_OBJECTIVE)
	        {
	        	if (hq_queue != null && hq_queue.size() == 0)
	        	{
	        		failmess += (Translator.translate("tutorial_insufficient_in_queue")+"\n");
	        	}
	        }
	        
	        //Check the cost of the building in the queue based on the current objective.
	        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)app.getDatalist().get("buildings");
	        
	        for (HashMap<String, Object> info : buildings)
	        {
	        	if ("b_hq".equals(info.get("key")))
	        	{
	        		// Objective 0 scales the headquarters cost by 2.3, objective 1 by 1.0, and
	        		// objective 2 or later yields 0, which skips the check.
	        		double multi = getBuildingCostMultiplier(targetObj, 2);
	        		
	        		if (multi > 0.0)
	        		{
	        			failmess += checkResourceCosts(info, multi);
	        		}
	        	}
	        }
		}
		else if ("battle_1".equals(key))
		{
			//Check to see if we can actually do the tutorial:
			//	 1) Does the user have enough resources?
			//	 2) Does the user have enough space in city?
			
			//It's ok if the user doesn't have enough 'Training slots'
			HashMap<String, Object> data_list = (HashMap<String, Object>)app.getDatalist().get("troops");
			
			if (data_list != null)
			{
				ArrayList<HashMap<String, Object>> dataset = (ArrayList<HashMap<String, Object>>)data_list.get("b_b");
				
				if (dataset != null && dataset.size() > 0)
				{
					//This is the costs for the troop.
					HashMap<String, Object> info = dataset.get(0);
					
					failmess += checkResourceCosts(info);
				}
			}
		}
		
		if (failmess.length() > 0)
		{
			// Every line ends in a newline, so cutting at the last one drops only the trailing
			// break.
			String message = failmess.substring(0, failmess.lastIndexOf("\n"));
			Toast toast = Toast.makeText(app,  message, Toast.LENGTH_LONG);
			toast.show();
		}

		return (failmess.length() == 0);
	}
	
	//Call the starting of the tutorial. From here, everything just flows!
	public void startTutorial()
	{
		this.showStep();
		ValorApplication.getApplication().currentActivity.doLayout();
	}
	
	/**
	 * Resets the cursor, copies done flags from the models, then lets nextObjective pass leading
	 * completed objectives and show the first open step. If objective 0 is open, no step is shown
	 * here.
	 */
	public void syncTutorial()
	{
		mCurrentTutorialStep = 0;
		mCurrentObjective = 0;
		syncWithModels();
		
		//And make sure we kick the tutorial to the state it is in.
		while(mCurrentObjective < mObjectives.size() && mObjectives.get(mCurrentObjective).isCompleted)
		{
			this.nextObjective();
		}
	}
	
	/**
	 * Objectives are matched to models by id and take their done flag; an objective with no
	 * matching model keeps its flag.
	 */
	private void syncWithModels()
	{
		ValorApplication application = ValorApplication.getApplication();
		TutorialQuestModel model = application.getDataSource().mTutorials.get(key);
		if (model == null)
		{
			this.finishTutorial();
			application.getTutorialManager().mTutorialPackages.remove(key);
			//Toss it, but one should never be here!
		}
		else
		{
			ArrayList<TutorialObjectiveModel> models = (ArrayList<TutorialObjectiveModel>)model.getProperty(TutorialQuestModel.OBJECTIVES_LIST);
			for (TutorialObjective objective : mObjectives)
			{
				for (TutorialObjectiveModel current : models)
				{
					if (Integer.valueOf(objective.mID).equals(current.getProperty("mId")))
					{
						objective.isCompleted = ((Boolean)current.getProperty("mIsObjectiveDone")).booleanValue();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Detaches the overlay container from its parent view.
	 */
	public void finishTutorial()
	{
		((ViewGroup)mLayout.getParent()).removeView(mLayout);
	}
	
	/**
	 * Each call creates a new container, replacing the previous mLayout.
	 */
	private View generateFrame(Context context)
	{
		mLayout = new FrameLayout(context);
		
		FrameLayout layout = (FrameLayout)getCurrentStep().getView(context);
		mCurrentTutorialView = layout;
		mLayout.addView(mCurrentTutorialView);
		
		return mLayout;
	}
	
	public View getOverlay(Context context)
	{
		checkPostRequirements(null);
		// A last step passed here has finished the tutorial: there is no step left to show.
		if (ValorApplication.getApplication().getTutorialManager().mCurrentTutorial != this)
			return new View(context);
		return generateFrame(context);
	}
	
	/**
	 * connection is null for checks started locally and the server reply otherwise; a satisfied
	 * step advances by one.
	 */
	public void checkPostRequirements(Connection connection)
	{
		if (getCurrentStep() != null)
		{
			if (getCurrentStep().checkPostRequirements(connection))
			{
				nextStep();
			}
		}
	}

	public void onServerSend(Connection connection)
	{
	}
	
	public void onServerReturn(Connection connection)
	{
		checkPostRequirements(connection);
	}

	/**
	 * Dispatches on the view's tag string; other tags are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if ("end_tutorial".equals(v.getTag()))
		{
			ValorApplication.getApplication().getTutorialManager().finishTutorial(key);
		}
		else if ("next_step".equals(v.getTag()))
		{
			nextStep();
		}
		else if ("next_step_if_no_requirements".equals(v.getTag()))
		{
			nextStepIfNoPostRequirements();
		}
		else if ("check_post_requirements".equals(v.getTag()))
		{
			checkPostRequirements(null);
		}
	}
}
