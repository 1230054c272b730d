/*
 * One condition a tutorial step must meet, given by a numeric type code and a value whose meaning
 * depends on the type. checkRequirement picks the check by type: the current activity class,
 * whether a building is affordable, a server reply confirming a build or a troop recruitment, or
 * the absence of a quest. Unknown type codes raise IllegalArgumentException. Checks that read a
 * Connection return false when it is null, so they pass only on a server reply.
 */
package com.brimevio.valor;

import android.os.Bundle;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class TutorialRequirement
{
	public int mType;
	public int mValue;
    
	public TutorialRequirement(int type, int value)
	{
		mType = type;
		mValue = value;
	}
    
	//Verify the requirements
	public boolean checkRequirement(Connection connection) throws IllegalArgumentException
	{
		boolean rv = false;
        
		switch (mType)
		{
	  //Checks whether the current activity is the requested one.
	  case 1:
	  {
	      rv = this.checkEnterActivity();
	      break;
	  }
	  //Checks whether the requested building can be afforded.
	  case 102:
	  {
		  rv = this.canConstructBuilding();
		  break;
	  }
	  //Verify the returning connection to determine if the building with the requested key was constructed
	  case 103:
	  {
		  rv = this.constructedBuilding(connection);
		  break;
	  }
	  //Checks whether the requested quest has been collected.
	  case 104:
	  {
		  rv = this.hasCollectedQuest();
		  break;
	  }
	  //Recruiting of troops
	  case 105:
	  {
		  rv = this.recruitingTroops(connection);
		  break;
	  }
	  default:
	  {
		  throw new IllegalArgumentException("Unrecognized requirement code");
	  }
    }
    return rv;
}

/**
 * Shows a custom dialog with a fixed title, image and button; only the body varies.
 */
public void constructErrorMessage(String input)
{
  Bundle data = new Bundle();
  data.putString("title", "Tutorial failed!");
  data.putString("body", input);
  data.putString("image", "sad");
  data.putString("button", "OK");
  
  ValorApplication.getApplication().currentActivity.showDialog(ValorDialog.CUSTOM, data);
}

/**
 * True only when the reply has no "Error" entry and its body has a BUILD_ACTION and a key equal to
 * the one mapped from mValue. The value is mapped only after the error check, so an unknown value
 * with an error reply returns false instead of throwing.
 */
public boolean constructedBuilding(Connection connection)
{
  boolean rv = false;
  if (connection != null)
  {
	  HashMap<String, Object> response = connection.mResponse;
	  HashMap<String, Object> pay = (HashMap<String, Object>)connection.mResponse.get("body");
	  
	  if (response.get("Error") == null)
	  {
	  	String key = "";
	  	switch(mValue)
	  	{
	  		case 401: //city hall
	  		{
	  		  key = "b_hq";
	  		  break;
	  		}
	  		case 402: //barracks
	  		{
	  		  key = "b_b";
	  		  break;
	  		}
	  		case 405: //lumber mill
	  		{
	  		  key = "b_w";
	  		  break;
	  		}
	  		default:
	  		{
	  		  throw new IllegalArgumentException("Unrecognized activity code");
	  		}
	  	}
	  	
	  	if (pay != null && pay.get("BUILD_ACTION") != null && pay.get("key") != null && key.equals(pay.get("key")))
	  	{
	  	  rv = true;
	  	}
	  }
  }   
  
  return rv;
}

public boolean recruitingTroops(Connection connection)
{
  boolean rv = false;
  
  if (connection != null)
  {
	HashMap<String, Object> response = connection.mResponse;
    HashMap<String, Object> pay = (HashMap<String, Object>)connection.mResponse.get("body");
	  
    // Both spellings of the error key must be absent; the body needs only to contain
    // "troop_building_key", whatever its value.
    if (response.get("error") == null && response.get("Error") == null && pay != null && pay.containsKey("troop_building_key"))
    {
      rv = true;
    }
  }
  
  return rv;
}
  
public boolean checkEnterActivity() throws IllegalArgumentException
{
  Class<? extends PMActivity> mEntering = null;
  
  switch (mValue)
  {
	 case 1: //city hall
	 {
	 	 mEntering = CityHallActivity.class;
	     break;
	 }
	 case 302: //GCO
	 {
	 	 mEntering = GCOActivity.class;
	 	 break;
	 }
	 case 303: //tutorial status
	 {
	 	 mEntering = TutorialStatusActivity.class;
  	   	 break;
	 }
	 case 304: //speed up
	 {
	 	 mEntering = SpeedUpActivity.class;
  	   	 break;
	 }
	case 305: //recruit
	{
		mEntering = RecruitActivity.class;
		break;
	}
	case 306: //mail
	{
		mEntering = MailReportsActivity.class;
		break;
	}
	case 307: //report
	{
		mEntering = ReportActivity.class;
		break;
	}
	case 308: //city details
	{
		mEntering = CityDetailsActivity.class;
		break;
	}
	case 309: //field map
	{
		mEntering = MapGLGame.class;
		break;
	}
  	default:
  	{
  	  throw new IllegalArgumentException("Unrecognized activity code");
  	}
  }
  // Compares classes exactly, so a subclass of the target activity does not count.
  return ValorApplication.getApplication().currentActivity.getClass() == mEntering;
}
  
/**
 * Finds the first city building with the mapped key; a positive result from canBuildObjectWithCost
 * means affordable, otherwise a dialog shows the translated text followed by the building name. No
 * matching building returns false with no dialog.
 */
public boolean canConstructBuilding() throws IllegalArgumentException
{ 
  boolean rv = false;
  String mBuildingKey = "";
  String mBuildingConstant = "";
	 	   
  switch (mValue)
  {
	   case 401: //city hall
	   {
	     mBuildingKey = "b_hq";
	     mBuildingConstant = "city_hall";
	     
	     break;
	   }
	   case 402: //barracks
	   {
	     mBuildingKey = "b_b";
	     mBuildingConstant = "barracks";
         
	     break;
	   }
	   case 405: //lumber mill
	   {
	     mBuildingKey = "b_w";
	     mBuildingConstant = "lumbermill";
         
	     break;
	   }
	   default:
	   {
	     throw new IllegalArgumentException("Unrecognized building code");
	   }
  }
	  
  //Search for the building Key and see if we can have it.
  CityModel citymodel = ValorApplication.getApplication().getCityModel();
  
  ArrayList<CityHallBuilding> buildings = (ArrayList<CityHallBuilding>)citymodel.getProperty("mBuildings");
  
  for (CityHallBuilding building : buildings)
  {
	   if (building.mKey.equals(mBuildingKey))
	   {
	       if (citymodel.canBuildObjectWithCost(building.getResourcesToNextUpgrade()) > 0)
	       {
		       rv = true;
	       }
	       else
	       {
	         this.constructErrorMessage(Translator.translate("tut_req_construct_building_fail") + mBuildingConstant);
	       }
	       
	       break;
	   }
  }
  
  return rv;
}

/**
 * True when the quest key is no longer in the data source's tutorials map. Values other than 500
 * and 501 return false rather than throwing.
 */
public boolean hasCollectedQuest()
{
  boolean rv = false;
  
  String questkey = null;
  switch (mValue)
  {
	  case 500:
	    questkey = "core";
	  	break;
	  case 501:
	    questkey = "build_1";
	  	break;
  }
  
  if (questkey != null)
  {	  
    HashMap<String, TutorialQuestModel> tutorials = ValorApplication.getApplication().getDataSource().mTutorials;
	  if (!tutorials.containsKey(questkey))
	  {
		  rv = true;
	  }
  }
  
  return rv;
}
}
