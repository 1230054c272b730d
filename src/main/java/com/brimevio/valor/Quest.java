package com.brimevio.valor;

import java.util.HashMap;

/**
 * This class is used to represent a quest in a player's possession.
 */
public class Quest	{
	private String mName;
	/**
	 * Parallel to mAwardKeys: mAward[i] is the amount for the award named by mAwardKeys[i].
	 */
	private int[] mAward;
	private int mLevel;
	private boolean mDone;
	private char mGid;
	private String mObjective;
	private String mDescription;
	private int mId;
	/**
	 * True only for list entries built by the name-only constructor, because init always sets it
	 * to false.
	 */
	private boolean mIsHeader;
	private String mType;
	private String[] mAwardKeys;

	/**<p><tt>init</tt> is used to initialize data common to all constructors used.</p>
	 * @param name The title of the quest
	 * @param award An array of awards granted on completion.  The resources given come first, in the order wood, crystal, iron (r_w, r_c, r_i).
	 * @param level The experience level to be granted on completion.
	 * @param done Flag representing completion.  True on completion.
	 * @param gid Group identifier of the quest.
	 * @param objective 	Narrative summary, including name of the NPC providing the quest.
	 * @param description  Details of the quest.
	 * @param id  Unique identifier of the quest.
	 * @param type  Type of quest.
	 * @param keys  The array of keys representing the type of awards granted.  Matches index and structure with award
	 */
	public void init(String name, int[] award, int level, boolean done, char gid, String objective, String description, int id, String type, String[] keys)	{
		// The award and key arrays are kept by reference, so later changes made through the
		// caller's arrays show up here.
		mName = name;
		mAward = award;
		mLevel = level;
		mDone = done;
		mGid = gid; 
		mObjective = objective;
		mDescription = description;
		mId = id;
		mIsHeader = false;
		mType = type;
		mAwardKeys = keys;
	}
	
	/**<p>Constructor which takes additional parameters.</p>
	 * @param name The title of the quest
	 * @param award An array of awards granted on completion.  The resources given come first, in the order wood, crystal, iron (r_w, r_c, r_i).
	 * @param level The experience level to be granted on completion.
	 * @param done Flag representing completion.  True on completion.
	 * @param gid Group identifier of the quest.
	 * @param objective 	Narrative summary, including name of the NPC providing the quest.
	 * @param description  Details of the quest.
	 * @param id  Unique identifier of the quest.
	 * @param type  Type of quest.
	 * @param keys  The array of keys representing the type of awards granted.  Matches index and structure with award
	 */
	public Quest (String name, int[] award, int level, boolean done, char gid, String objective, String description, int id, String type, String[] keys )	{
		init(name, award, level, done, gid, objective, description, id, type, keys);
	}
	
	/**<p>Constructor used to parse from data structures retrieved from the server to cache.</p>
	 * @param aQuest Reference to a data structure stored as a hashmap
	 */
	public Quest (HashMap<String, Object> aQuest)	{
		String name, objective,description;
		char gid;
		int[] award = null;
		String[] keys = null;
		
		// Every key read below except award must be present. A missing one makes toString() throw
		// NullPointerException, and a numeric field that does not parse throws
		// NumberFormatException.
		name = aQuest.get("name").toString();
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> awardData = (HashMap<String, Object>)aQuest.get("award");
		
		if (awardData != null) {
			// Both arrays are sized to the number of award entries.
			award = new int[awardData.size()];
			keys = new String[awardData.size()];
			int i = 0 ;
			// HashMap iteration order is unspecified, so the resources that are given come first,
			// in the order r_w, r_c, r_i; every other award takes the next slot after them.
			for (String key : new String[] {"r_w", "r_c", "r_i"}) {
				if (awardData.containsKey(key)) {
					award[i] = Integer.parseInt(awardData.get(key).toString());
					keys[i] = key;
					i++;
				}
			}
			for (String key : awardData.keySet()) {
				if (!key.equals("r_w") && !key.equals("r_c") && !key.equals("r_i")) {
					award[i] = Integer.parseInt(awardData.get(key).toString());
					keys[i] = key;
					i++;
				}
			}
		}
		
		int level = Integer.parseInt(aQuest.get("level").toString());
		// Only the value 1 marks the quest done. 0 or any other integer means not done.
		boolean done = Integer.parseInt(aQuest.get("done").toString()) == 1 ? true : false;
		// Only the first character of gid is kept, and an empty string throws
		// StringIndexOutOfBoundsException.
		gid = aQuest.get("gid").toString().charAt(0);
		objective = aQuest.get("obj").toString(); 
		description = aQuest.get("descr").toString();
		int id = Integer.parseInt(aQuest.get("id").toString());
		String type = aQuest.get("type").toString();
		
		// award and keys stay null when the map has no award entry.
		init(name, award, level, done, gid, objective, description, id, type, keys);
	}
	
	/**<p>Indicates whether a grouping title for a list of quests</p>
	 * @return boolean True if the item is a header title
	 */
	protected boolean isHeader() {
		return mIsHeader;
	}
	
	/**<p>Retrieve the title of the quest</p>
	 * 
	 * @return String Title of quest
	 */
	protected String getName()	{
		return mName;
	}
	
	/**<p>Retrieve a array holding the rewards upon completion</p>
	 * @return Array of resources to be provided on completion.
	 */
	protected int[] getAward()	{
		return mAward;
	}
	
	/**<p>Retrieve a list of keys representing the types of awards being granted so the
	 * UI may display these to user.</p>
	 * @return Array of keys representing the types of awards received.
	 */
	protected String[] getAwardKeys()	{
		return mAwardKeys;
	}
	
	/**<p>Retrieve the difficulty level of the quest</p>
	 * @return Current level associated with the quest
	 */
	protected int getLevel()	{
		return mLevel;
	}
	
	
	/**<p>Retrieve flag indicating whether the quest has been completed</p>
	 * @return boolean  Flag indicating completion.  True for completed.
	 */
	protected boolean isDone()	{
		return mDone;
	}
	
	/**<p>Retrieve the group identifier of the quest</p>
	 * 
	 * @return The first character of the gid value.
	 */
	protected char getGid()	{
		return mGid;
	}
	
	/**<p>Retrieve the narrative summary of the quest</p>
	 * 
	 * @return String Quests summary including name of the quest giver
	 */
	protected String getObjective()	{
		return mObjective;
	}
	
	/**<p>Retrieve the more detailed description of the quest</p>
	 * @return String Description of the quest requirements to complete.
	 */
	protected String getDescription()	{
		return mDescription;
	}
	
	/**<p>Retrieve the unique identifier of the quest</p>
	 * 
	 * @return 	Unique id of the quest
	 */
	protected int getId()	{
		return mId;
	}
	
	/**<p>Retrieve the type of the quest</p>
	 * @return type The category the quest falls into
	 */
	public String getType()	{
		return mType;
	}

	/**
	 * Builds a header row for a grouped list. Only the name is set, and every other field keeps
	 * its default (null, 0, false).
	 */
	public Quest(String name) {
		mName = name;
		// only used when the name is the only thing passed in
		mIsHeader = true;
	}
}
