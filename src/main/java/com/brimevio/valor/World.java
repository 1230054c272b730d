package com.brimevio.valor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class World
{
	public String name;
	
	
	/**
	 * Moves to the village "direction" steps away in the list, wrapping both ways. Nothing happens
	 * if the current city is not in the list.
	 */
	public void tabCity (int direction)
	{
		ValorApplication delegate = ValorApplication.getApplication();
		
		ArrayList<Object> villages = (ArrayList<Object>)delegate.getDatalist().get("villages");
		if(villages != null)
		{
			for(int i = 0; i < villages.size(); i++)
			{
				if(delegate.getCityModel().getProperty("mVID").equals(villages.get(i).toString())) 
				{
					// The Java remainder keeps the dividend's sign, so it is fixed up. With 3
					// villages, index 0 and direction -1, -1 % 3 = -1, and +3 gives 2.
					int newcity = (i + direction) % villages.size();
					if(newcity < 0)
					{
						newcity += villages.size();
					}
					// A single village maps to itself, so no switch happens.
					if(newcity != i)
					{
						// An uncached city is fetched from the server, and the reply goes to the
						// current activity's adapter.
						if(!switchCity(villages.get(newcity).toString()))
						{
							PMActivity currentActivity = delegate.currentActivity;
							
							// send server request to get the data
							HashMap<String, Object> data2 = new HashMap<String, Object>();
							data2.put("vid", villages.get(newcity).toString());
							Connection connection = new Connection(currentActivity.pmAdapter, "base_server", "village/get" , data2);
							ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
						}
						else
						{
							HashMap<String, Object> data2 = new HashMap<String, Object>();
							data2.put("vid", delegate.getCityModel().getProperty("mVID")); 
							data2.put("no_vid_override", 1);
							delegate.currentActivity.refreshAction(data2);
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * check if city is cached and switch to its cached model if it is
	 * @param vid id city we want to load
	 * @return true if found and successfully switched to the city
	 */
	public boolean switchCity(String vid)
	{
		ValorApplication delegate = ValorApplication.getApplication();
		CityModel model = delegate.getCityModel();
		// The outgoing model is queued for writing before it is replaced.
		ValorApplication.threadedAsyncTaskManager().add(new ModelWriterTask(model));
		// trying to decode the city passed in
		CityModel cachedModel = new CityModel();
		
		boolean result = cachedModel.decode(delegate.getModelCacheDir() + CityModel.getCacheFilename(ValorApplication.getSavedWID(), vid));

		if(result)
		{
			// The model is replaced only on a successful decode. On failure the current model
			// stays and false is returned.
			delegate.getDataSource().mCityModel = cachedModel;
			
			delegate.getCityModel().writeData(delegate.getDatalist());

			// we notify the currentActivity that the model has been changed and it will have to be refreshed;
			delegate.currentActivity.update();
		}
		// returning the result to the calling method 
		return(result);
	}
	
	/**
	 * called when this world has been removed from the list of user's villages and we should clear the cached
	 * entries
	 */
	public void deleteCachedCityModels(String wid, ArrayList<Object> villages)
	{
		String cacheDir = ValorApplication.getApplication().getModelCacheDir();
		deleteCityModelsFromCache(cacheDir, wid, villages);
	}
	
	/**
	 * Deletes the cache file of each village in the world. Missing files are skipped, and a null
	 * list does nothing.
	 */
	public static void deleteCityModelsFromCache(String cacheDir, String wid, ArrayList<Object> villages)
	{
		if(villages !=  null)
		{
			Iterator<Object> it = villages.iterator();
			while(it.hasNext() == true)
			{
				String vid = it.next().toString();
				String cacheName = cacheDir + CityModel.getCacheFilename(wid, vid);
				File cityCache = new File(cacheName);
				// remove city cache
				if(cityCache.exists() == true)
				{
					cityCache.delete();
				}
			}
		}
	}
}
