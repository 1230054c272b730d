/*
 * Schedules Connections in two priority queues, index 0 for immediate and 1 for background, with
 * at most two running at once. addConnectionAndLaunch purges stale queued work, rejects duplicates
 * and enqueues, then launches until the slots are full or nothing is eligible.
 * Connection.onPostExecute calls finishConnectionAndLaunch, and processManagerCheck swaps a
 * follow-up into the finished request's slot through replaceActiveConnection. Background requests
 * whose wid or vid no longer match the saved state are dropped, and their onPostExecute runs
 * without any network call.
 */
package com.brimevio.valor;

import android.content.Intent;

import java.util.ArrayList;

public class ConnectionManager
{
	/**
	 * Created lazily by getConnectionManager and shared across the process.
	 */
	public static ConnectionManager mManager;
	public static final int NUMBER_OF_TOTAL_ACTIVE_CONNECTIONS = 2;
	public static final int NUMBER_OF_PRIORITIES = 2;
	
	/**
	 * Priority values are indexes into mQueuedConnections.
	 */
	public static int IMMEDIATE_PRIORITY = 0;
	public static int BACKGROUND_PRIORITY = 1;
	
	public ArrayList<Connection> mActiveConnections = new ArrayList<Connection>();
	public ArrayList<ArrayList<Connection>> mQueuedConnections = new ArrayList<ArrayList<Connection>>();
	
	
	public ConnectionManager()
	{
		for(int i = 0; i < NUMBER_OF_PRIORITIES; i++)
		{
			mQueuedConnections.add(new ArrayList<Connection>());
		}
	}
	
	public static ConnectionManager getConnectionManager()
	{
		if(mManager == null)
		{
			mManager = new ConnectionManager();
		}
		
		return mManager;
	}
	
	//checks incoming connection against the active and queued connections
	private boolean isDuplicateConnection(Connection incomingConnection)
	{
		for(int i = 0; i < mActiveConnections.size(); i++)
		{
			Connection activeConnection = mActiveConnections.get(i);
			if(activeConnection.equals(incomingConnection))
			{
				return true;
			}
		}
			
		for(int i = 0; i < mQueuedConnections.size(); i++)
		{
			ArrayList<Connection> priorityQueue = mQueuedConnections.get(i);
			for(int j = 0; j < priorityQueue.size(); j++)
			{
				Connection queuedConnection = priorityQueue.get(j);
				if(queuedConnection.equals(incomingConnection))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	private boolean addConnection(int priority, Connection connection)
	{
		if(priority < 0 || priority > NUMBER_OF_PRIORITIES)
		{
			return false;
		}
		// drops queued connections that no longer pass their priority rule
		getNextPriority();
		
	
		if(isDuplicateConnection(connection))
		{
			return false;
		}
		
		// An immediate request starts SpinnerActivity on the current activity before it is queued;
		// a rejected duplicate returns earlier and shows no spinner.
		if(priority == IMMEDIATE_PRIORITY)
		{
			ValorApplication application;
			PMActivity activity;
			application = ValorApplication.getApplication();
			activity = application.currentActivity;
			Intent spinner = new Intent(activity, SpinnerActivity.class); 
			activity.startActivityForResult(spinner, 0);
		}
		
		ArrayList<Connection> priorityQueue = mQueuedConnections.get(priority);
		priorityQueue.add(connection);
		return true;
	}
	
	private boolean finishConnection(Connection connection)
	{
		// remove uses equals, so it removes the first active connection equal to this one, which
		// may be another instance.
		if(connection != null)
			return mActiveConnections.remove(connection);
		else
			return false;
	}
	
	public boolean addConnectionAndLaunch(int priority, Connection connection)
	{
		boolean result = addConnection(priority, connection);
		//  This could add more than one because more than one spot in our Active Connections could be open.
		while(true)
		{
			if(!launchConnection())
			{
				break;
			}
		}
		
		return result;
	}
	
	public boolean finishConnectionAndLaunch(Connection connection)
	{
		boolean result = finishConnection(connection);
		while(true)
		{
			if (!launchConnection())
			{
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Immediate requests always pass. A background request passes when the saved wid is null or
	 * matches its wid, and when the vid is 0, matches, or the body lacks no_vid_override. For
	 * example, a saved wid of "A" against a request with wid "B" fails; an empty mVID counts as
	 * vid 0.
	 */
	private boolean getNextPriorityRule(int connectionsPriority, Connection connection)
	{
		ValorApplication application = ValorApplication.getApplication();
		String wid = ValorApplication.getSavedWID();
		int vid = 0;
		if(!"".equals((String)application.getCityModel().getProperty("mVID")))
		vid = Integer.parseInt((String)application.getCityModel().getProperty("mVID"));
		
		if(connectionsPriority == IMMEDIATE_PRIORITY)
		{
			return true;
		}
		else if(connectionsPriority == BACKGROUND_PRIORITY)
		{
			if( (wid == null 				|| 
				 connection.mWid == null 	|| 
				 connection.mWid.equals(wid)) && 
				  (vid == 0 || connection.mVid == vid || !connection.mBody.containsKey("no_vid_override")))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Scans the queues in priority order and removes heads that fail their rule, calling
	 * onPostExecute on each so its callbacks still run; it returns the first queue index with an
	 * eligible head, or -1.
	 */
	private int getNextPriority()
	{
		for(int i = 0; i < mQueuedConnections.size(); i++)
		{
			
			ArrayList<Connection> priorityQueue = mQueuedConnections.get(i);
			while(priorityQueue.size() > 0)
			{
				Connection connection = priorityQueue.get(0);
				if(getNextPriorityRule(i, connection))
				{
					return i;
				}
				
				priorityQueue.remove(0);
				connection.onPostExecute(null);
			}
		}
		return -1;
	}
	
	public boolean launchConnection()
	{
		if(mActiveConnections.size() >= NUMBER_OF_TOTAL_ACTIVE_CONNECTIONS)
		{
			return false;
		}
		
		int priority = getNextPriority();
		if(priority < 0)
		{
			return false;
		}
		
		ArrayList<Connection> priorityQueue = mQueuedConnections.get(priority);
		if(priorityQueue.size() > 0)
		{
			Connection connection = priorityQueue.get(0);
			// Moved to the active list before execute so the slot count is correct while the task
			// runs.
			mActiveConnections .add(connection);
			priorityQueue.remove(0);
			connection.execute();
			
			return true;
		}
		
		return false;
	}

	/**
	 * Succeeds only when oldConnection is still active, matched by equals. The new connection
	 * skips the queue and the limit check, but the active count stays the same.
	 */
	public boolean replaceActiveConnection(Connection newConnection, Connection oldConnection)
	{
		if(newConnection == null || oldConnection == null)
		{
			return false;
		}
		
		if(!mActiveConnections.remove(oldConnection))
		{
			return false;
		}
		else
		{
			mActiveConnections.add(newConnection);
			newConnection.execute();
			
			return true;
		}
	}
}
