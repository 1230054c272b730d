/*
 * Manages tutorial packages keyed by name, using a static table that maps each key to its XML
 * asset path. addTutorial creates and loads a package; startTutorial syncs it and, if it can
 * finish, makes it current and turns tutorialMode on. finishTutorial clears the current package,
 * removes packages whose quest data is gone, and lays out the current activity again. Savage
 * tutorials switch MapGLGame.findNearestBarb on during setup and off during cleanup.
 */
package com.brimevio.valor;

import com.brimevio.valor_utils.JSONHelper;

import java.io.IOException;
import java.util.HashMap;

public class TutorialManager {
    // generic tutorial data to build all basic tutorial information
	// needed such as awards and other operations in a tutorial
	private static final String CORE_TUTORIAL_DATA = "{\"name\":\"Tutorial\",\"award\":[{\"type\":\"gold\",\"quantity\":5},{\"type\":\"amulet\",\"quantity\":2}],\"objectives\":[{\"type\":\"queue\",\"id\":1,\"obj\":\"View City\",\"is_progress\":1,\"done\":0},{\"type\":\"queue\",\"id\":2,\"obj\":\"Build Barracks\",\"is_progress\":1,\"done\":0},{\"type\":\"queue\",\"id\":3,\"obj\":\"Build Lumbermill\",\"is_progress\":1,\"done\":0}],\"done\":0,\"desc\":\"Description Text.\",\"level\":1}";

    /**
     * Static and shared by all managers, so it is filled only by the first constructor.
     */
    private static HashMap<String, String> TUTORIAL_MAPPING;

    // boolean representative if a tutorial is currently displaying
    public boolean tutorialMode = false;
    
    // the current tutorial package running
    public TutorialPackage mCurrentTutorial;
    public HashMap<String, TutorialPackage> mTutorialPackages;

    public TutorialManager() {

        setTutorialMapping();
        tutorialMode = false;

        mTutorialPackages = new HashMap<String, TutorialPackage>();
    }
    // Parses the built-in core tutorial data.
    public static HashMap<String, Object> coreTutorialData()
    {
        HashMap<String, Object> tutorialInfo = null;
        try {
            tutorialInfo = JSONHelper.parseJSONStringToHashMap(CORE_TUTORIAL_DATA);
        } catch (IOException e) {
            e.printStackTrace();
        }
       return tutorialInfo;
    }

    private void setTutorialMapping() {

        if (TUTORIAL_MAPPING == null) {

            TUTORIAL_MAPPING = new HashMap<String, String>();
            TUTORIAL_MAPPING.put("core",
                    "tutorial/tutorial_core.xml");
            TUTORIAL_MAPPING.put("build_1",
                    "tutorial/tutorial_build_1.xml");
            TUTORIAL_MAPPING.put("battle_1",
                    "tutorial/tutorial_battle_1.xml");
            TUTORIAL_MAPPING.put("savage_1",
                    "tutorial/tutorial_savage_1.xml");
        }
    }

    // creates a tutorial package and loads the associated xml
    public void addTutorial(String key) {
        
        TutorialQuestModel questmodel = ValorApplication.getApplication()
                .getDataSource().mTutorials.get(key);
        
        // A key needs both quest data in the data source and a mapped XML path; otherwise nothing
        // is added. Adding the same key again replaces the earlier package.
        if (questmodel == null || !TUTORIAL_MAPPING.containsKey(key))
            return;
        
        TutorialPackage tutorial = new TutorialPackage(key);
        mTutorialPackages.put(key, tutorial);
        tutorial.load(TUTORIAL_MAPPING.get(key));
    }

    // first time setups for tutorial
    public void setupTutorial(String key)
    {
    	if(key==null)
    	{
    		return;
    	}
    	// Only keys starting with "savage" change the map flag; cleanTutorial reverses it for the
    	// same keys.
    	if(key.startsWith("savage"))
    	{
    		MapGLGame.findNearestBarb = true;
        }
    }
    public void cleanTutorial(String key)
    {
    	if(key==null)
    	{
    		return;
    	}
    	if(key.startsWith("savage"))
    	{
    		MapGLGame.findNearestBarb = false;
        }
    }
    
    public void startTutorial(String key) {
        TutorialPackage myTutorial = mTutorialPackages.get(key);
        if (myTutorial == null)
            return;
        
        myTutorial.syncTutorial();
        // syncTutorial must run before the check. If the check fails, the package stays registered
        // but does not become current.
        if (myTutorial.canFinishTutorial()) {
            mCurrentTutorial = myTutorial;
            tutorialMode = true;
            setupTutorial(key);
            mCurrentTutorial.startTutorial();
        }
    }
    
    public void finishTutorial(String key) 
    {
        ValorApplication delegate = ValorApplication.getApplication();
        
        // The current tutorial is finished only when its key matches; key must not be null here.
        if (mCurrentTutorial != null && key.equals(mCurrentTutorial.key)) {
            cleanTutorial(key);
            mCurrentTutorial.finishTutorial();
            tutorialMode = false;
            mCurrentTutorial = null;
        }

        TutorialQuestModel questmodel = delegate.getDataSource().mTutorials
                .get(key);
        // Packages whose quest data still exists are kept, so they can be started again.
        if (questmodel == null) {
            mTutorialPackages.remove(key);
        }

        // The map screen is skipped; every other current activity rebuilds its layout so tutorial
        // views can update.
        if (delegate.currentActivity.getClass() != MapGLGame.class) {
            delegate.currentActivity.doLayout();
        }

    }

}
