/*
 * A Model subclass describing one tutorial objective. mapping() pairs each property name with its
 * data key, such as "obj", "done" and "is_progress", matching the objective entries in the core
 * tutorial data. propertyTypes() gives a default value whose type stands for each property. Both
 * maps are built lazily on first use and are unmodifiable.
 */
package com.brimevio.valor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TutorialObjectiveModel extends Model 
{
	/**
	 * Cached per instance, while MAPPING below is a single static cache shared by all instances.
	 */
	private Map<String, Object> PROPERTIES;
	
	private static final long serialVersionUID = 3751037112784493899L;
	
	public static final String OBJECTIVE_DESCRIPTION    = "mDescription";
    public static final String IS_OBJECTIVE_DONE        = "mIsObjectiveDone";
    public static final String OBJECTIVE_TYPE           = "mType";
    public static final String OBJECTIVE_ID             = "mId";
    public static final String SHOULD_DISPLAY_PROGRESS  = "mShouldDisplayProgress";

	public static final String DESCRIPTION_DATA_KEY         = "obj";
	public static final String DONE_DATA_KEY                = "done";
	public static final String TYPE_DATA_KEY                = "type";
	public static final String ID_DATA_KEY                  = "id";
	public static final String IS_PROGRESS_DATA_KEY         = "is_progress";


	@Override
	public Map<String, String> mapping()
    {
		if (MAPPING == null)
    	{
    		Map<String, String> aMap = new HashMap<String, String>();
    		aMap.put(OBJECTIVE_DESCRIPTION, DESCRIPTION_DATA_KEY);
    		aMap.put(IS_OBJECTIVE_DONE, DONE_DATA_KEY);
    		aMap.put(OBJECTIVE_TYPE, TYPE_DATA_KEY);
    		aMap.put(OBJECTIVE_ID, ID_DATA_KEY);
    		aMap.put(SHOULD_DISPLAY_PROGRESS, IS_PROGRESS_DATA_KEY);
    		
    		MAPPING = Collections.unmodifiableMap(aMap);
    	}
    	
    	return MAPPING;
    }
	
	@Override
	public Map<String, Object> propertyTypes() 
	{
	   if(PROPERTIES == null)
	   {
	       Map<String, Object> aMap = new HashMap<String, Object>();
	       // Each default is an empty string, false or 0, matching the text, flag or number kind
	       // of its property.
	       aMap.put(OBJECTIVE_DESCRIPTION, "");
	       aMap.put(IS_OBJECTIVE_DONE, false);
	       aMap.put(OBJECTIVE_TYPE, "");
	       aMap.put(OBJECTIVE_ID, 0);
	       aMap.put(SHOULD_DISPLAY_PROGRESS, false);
	       
	       PROPERTIES = Collections.unmodifiableMap(aMap);
	   }
	   
	   return PROPERTIES;
	};

    private static Map<String, String> MAPPING;
}
