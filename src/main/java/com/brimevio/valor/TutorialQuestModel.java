/*
 * Model for one tutorial quest: maps local property names to keys in server data and gives default
 * values for them. On update it also builds or refreshes its child lists of reward and objective
 * models from the "award" and "objectives" arrays, matching children to source entries by
 * position.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TutorialQuestModel extends Model {

    private static final long serialVersionUID = 6279001606223357198L;
    
    public static final String IS_QUEST_DONE = "mIsQuestDone";
    public static final String QUEST_NAME = "mQuestName";
    public static final String QUEST_DESCRIPTION = "mDescription";
    public static final String QUEST_LEVEL = "mQuestLevel";
    
    public static final String DESCRIPTION_DATA_KEY = "desc";
    public static final String NAME_DATA_KEY = "name";
    public static final String DONE_DATA_KEY = "done";
    public static final String LEVEL_DATA_KEY = "level";
    
    public static final String OBJECTIVES_LIST = "mObjectivesList";
    public static final String OBJECTIVES_DATA_KEY = "objectives";
    
    public static final String REWARDS_LIST = "mRewardsList";
    public static final String REWARDS_DATA_KEY = "award";
    
	/**
	 * Built lazily on first use and wrapped unmodifiable; PROPERTIES is per instance and MAPPING
	 * is shared by the class.
	 */
	private Map<String, Object> PROPERTIES;
	private static Map<String, String> MAPPING;
	
	@Override
	public Map<String, String> mapping() {
		// The two child lists are left out of the mapping because performUpdate fills them through
		// updateModels.
		if ( MAPPING == null ) {
			Map<String, String> aMap = new HashMap<String, String>();
			
			aMap.put(TutorialQuestModel.QUEST_DESCRIPTION, TutorialQuestModel.DESCRIPTION_DATA_KEY);
			aMap.put(TutorialQuestModel.IS_QUEST_DONE, TutorialQuestModel.DONE_DATA_KEY);
			aMap.put(TutorialQuestModel.QUEST_LEVEL, TutorialQuestModel.LEVEL_DATA_KEY);
			aMap.put(TutorialQuestModel.QUEST_NAME, TutorialQuestModel.NAME_DATA_KEY);
			
			MAPPING = Collections.unmodifiableMap(aMap);
		}
		
		return MAPPING;
	}

	@Override
	public Map<String, Object> propertyTypes() {
		if ( PROPERTIES == null ) {
			Map<String, Object> aMap = new HashMap<String, Object>();
			
			aMap.put(TutorialQuestModel.QUEST_DESCRIPTION, "");
			aMap.put(TutorialQuestModel.IS_QUEST_DONE, false);
			aMap.put(TutorialQuestModel.QUEST_LEVEL, 0);
			aMap.put(TutorialQuestModel.QUEST_NAME, "");
			aMap.put(TutorialQuestModel.REWARDS_LIST, new ArrayList<TutorialRewardModel>());
			aMap.put(TutorialQuestModel.OBJECTIVES_LIST, new ArrayList<TutorialObjectiveModel>());
			
			PROPERTIES = Collections.unmodifiableMap(aMap);
		}
		
		return PROPERTIES;
	}

	@Override
	protected boolean performUpdate(Map<String, Object> data)
	{
		// Scalar properties are updated by the superclass first; the result is true if any part
		// changed.
		boolean didChange = super.performUpdate(data);
		
		didChange |= this.updateModels(TutorialQuestModel.REWARDS_DATA_KEY, data, 
			TutorialQuestModel.REWARDS_LIST, TutorialRewardModel.class);
		
		didChange |= this.updateModels(TutorialQuestModel.OBJECTIVES_DATA_KEY, data, 
				TutorialQuestModel.OBJECTIVES_LIST, TutorialObjectiveModel.class);
		
		return didChange;
	}
	
	/**
	 * An empty current list means creation: one new model per source entry. Otherwise existing
	 * models are updated by index, so three stored objectives take entries 0 to 2 in place. A
	 * missing key or empty source array leaves the list unchanged.
	 */
	public <T extends Model> boolean updateModels(String key, Map<String, Object> data, 
		String modelPropertyKey, Class<T> modelClass)
	{
		boolean didChange = false;
		if (data.containsKey(key))
		{
			ArrayList<HashMap<String, Object>> modelSourceData = 
				(ArrayList<HashMap<String, Object>>)data.get(key);
			ArrayList<T> modelData = (ArrayList<T>)
				this.getProperty(modelPropertyKey);
			
			boolean isCreation = (modelData.size() == 0);
			
			if (modelSourceData.size() > 0)
			{
				for (int i = 0; i < modelSourceData.size(); i++)
				{
					HashMap<String, Object> currentSource = modelSourceData.get(i);
					T updateModel = null;
					if (isCreation)
					{
						try
						{
							updateModel = modelClass.newInstance();
						}
						catch (IllegalAccessException e)
						{
							e.printStackTrace();
						}
						catch (InstantiationException e)
						{
							e.printStackTrace();
						}
						modelData.add(updateModel);
					}
					else
					{
						updateModel = modelData.get(i);		
					}
					
					didChange |= updateModel.performUpdate(currentSource);
				}
				
				// Storing the list again lets setProperty's change flag join the result.
				didChange |= this.setProperty(modelPropertyKey, modelData);
			}
		}
		
		return didChange;
	}
	
	/**
	 * Relies on the default false from propertyTypes when the server sent no "done" value.
	 */
	public boolean isDone()
	{
		return ((Boolean)getProperty(TutorialQuestModel.IS_QUEST_DONE)).booleanValue();
	}
}
