/*
 * Holds one guild's client-side state, all filled by setters from parsed server maps: identity,
 * points, level, admin flags, detail rows, forum, members, invites and diplomacy lists.
 * setDiplomacy turns a nested map into three arrays of light GuildModel objects that carry only a
 * name and an id. A separate map records local touch timestamps keyed by forum id.
 * buildTouchedMapFromFile loads that map from app-private storage. addTouchedTS and
 * hasBeenTouchedSinceUpdated update and read it in memory, and writeTouchedMapToDisk saves it
 * under the same file name, so both calls need the same world/player key.
 */
package com.brimevio.valor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GuildModel {
	
	/**
	 * The file name is prefix + worldId_PlayerId + extension; for example the key "7_42" gives
	 * guildEntryMap7_42.ser, so each world/player pair keeps its own touched map.
	 */
	private static final String ENTRY_MAP_FILENAME_PREFIX = "guildEntryMap";
	private static final String ENTRY_MAP_FILENAME_EXTENSION = ".ser";
	/**
	 * Stays "-1" until setGuildId is called; models built by setDiplomacy take their id from the
	 * server map.
	 */
	private String mGuildId = "-1";
	private String mGuildTag;
	private String mGuildName;
	private String mGuildDescription;
	private int mGuildPoints;
	private ArrayList<HashMap<String, Object>> mDetails;
	private int mLevel = -1;
	private boolean mIsAdmin = false;
	private int mNumAdmins;
	private ArrayList<GuildInvite> mIncomingInvites;
	private ArrayList<GuildInvite> mOutgoingInvites; //those that I send
	private GuildForum mForum;
	/**
	 * These start as empty arrays rather than null, so the getters can be iterated before
	 * setDiplomacy has run.
	 */
	private GuildModel[] mAllies = new GuildModel[0];
	private GuildModel[] mNaps = new GuildModel[0];
	private GuildModel[] mEnemies = new GuildModel[0];
	private ArrayList<GuildMemberModel> mGuildMembers;
	/**
	 * Maps a forum id to its last local touch time; buildTouchedMapFromFile replaces this whole
	 * map when a saved file exists.
	 */
	private HashMap<String, Long> mGuildEntryTouched = new HashMap<String,Long>();
	private String mAnnouncement = "";
	
	
	
	/**
	 * 
	 * an array list of invites sent -- yet to be approved
	 * @param invitesSent
	 */
	protected void setOutgoingInvites(ArrayList<GuildInvite> invitesSent){
		mOutgoingInvites = invitesSent;
	}
	
	protected ArrayList<GuildInvite> getOutgoingInvites() {
		return mOutgoingInvites;
	}
	
	/**
	 * Expects "e", "a" and "n" entries, each a map from guild name to guild id, and builds the
	 * enemies, allies and naps arrays from them in that order. Each array is sized to its map, so
	 * two enemy entries give a length-2 mEnemies. Element order follows HashMap key iteration, not
	 * name order.
	 */
	@SuppressWarnings("unchecked")
	protected void setDiplomacy(HashMap<String, Object> diplomacy){
		
		HashMap<String, Object> map = (HashMap<String, Object>) diplomacy.get("e");
		mEnemies = new GuildModel[map.size()];
		int i = 0;
		for (String key: map.keySet()){
			
			String guildName = key;
			// The id may arrive as any object type; toString() turns it into the String id the
			// model stores.
			String guildId = map.get(guildName).toString();
			
			GuildModel model = new GuildModel();
			model.setGuildName(guildName);
			model.setGuildId(guildId);
			mEnemies[i] = model;
			i++;
		}
		
		map = (HashMap<String, Object>) diplomacy.get("a");
		mAllies = new GuildModel[map.size()];
		i = 0;
		for (String key: map.keySet()){
			
			String guildName = key;
			String guildId = map.get(guildName).toString();
			
			GuildModel model = new GuildModel();
			model.setGuildName(guildName);
			model.setGuildId(guildId);
			mAllies[i] = model;
			i++;
		}
		
		map = (HashMap<String, Object>) diplomacy.get("n");
		mNaps = new GuildModel[map.size()];
		i = 0;
		for (String key: map.keySet()){
			
			String guildName = key;
			String guildId = map.get(guildName).toString();
			
			GuildModel model = new GuildModel();
			model.setGuildName(guildName);
			model.setGuildId(guildId);
			mNaps[i] = model;
			i++;
		}
		
	}

	protected GuildModel[] getEnemies() {
		return mEnemies;
	}

	protected GuildModel[] getAllies() {
		return mAllies;
	}

	protected GuildModel[] getNaps() {
		return mNaps;
	}

	protected void setGuildForum(GuildForum forum) {
		mForum = forum;
		
	}
	
	protected GuildForum getGuildForum(){
		return mForum;
	}
	
	protected ArrayList<HashMap<String, Object>> getGuildDetails(){
		return mDetails;
	}

	/**
	 * A null argument is ignored, so the earlier details stay in place rather than being cleared.
	 */
	protected void setGuildDetails(ArrayList<HashMap<String, Object>> guild_details) {
		if (guild_details != null){
			mDetails = guild_details;
		}
	}

	protected String getGuildTag() {
		return mGuildTag;
	}

	protected void setGuildTag(String guildTag) {
		mGuildTag = guildTag;
	}

	protected String getGuildDescription() {
		return mGuildDescription;
	}

	protected void setGuildDescription(String guildDescription) {
		mGuildDescription = guildDescription;
	}

	protected String getGuildId() {
		return mGuildId;
	}

	protected void setGuildId(String guildId) {
		this.mGuildId = guildId;
	}

	protected String getGuildName() {
		return mGuildName;
	}

	protected void setGuildName(String guildName) {
		mGuildName = guildName;
	}

	protected int getGuildPoints() {
		return mGuildPoints;
	}

	protected void setGuildPoints(int guildPoints) {
		this.mGuildPoints = guildPoints;
	}
	
	protected void setIsAdmin(boolean isAdmin){
		mIsAdmin = isAdmin;
	}
	
	protected boolean isAdmin(){		
		return mIsAdmin;
	}
	
	
	protected void setLevel(int level) {
	   mLevel = level;		
	}
	
	protected int getLevel(){
		return mLevel;
	}
	
	/**
	 * set number of admins in a guild
	 * @param numAdmins # of admins
	 */
	protected void setNumberOfAdmins(int numAdmins){  
		this.mNumAdmins = numAdmins;
	}
	
	/**
	 * get number of admins in a guild
	 * @return
	 */
	protected int getNumberOfAdmins(){ 
		return mNumAdmins;
	}
	
	/**
	 * true if this guild model has invites.
	 * @return
	 */
	protected boolean hasInvites(){
		// Returns false both when the list was never created and when it is empty.
		if (mIncomingInvites != null)
			if (mIncomingInvites.size() != 0)
				
				return true;
		return false;
		
	}
	
	/**
	 * Copies the list into a new array in list order. Returns null, not an empty array, when no
	 * invite has been added or after deleteInvites.
	 */
	protected GuildInvite[] getInvites(){
		
		if (mIncomingInvites != null){
			GuildInvite[] invites = new GuildInvite[mIncomingInvites.size()];
			for (int i=0; i < mIncomingInvites.size(); i++){				
				invites[i] = mIncomingInvites.get(i);
			}
			
			return invites;
		}
		
		return null;
	}
	
	/**
	 * add an incoming invite.
	 * @param invite
	 */
	protected void addInvite(GuildInvite invite){
		
		// The list is created lazily on the first add, which is why readers check it for null.
		if (mIncomingInvites == null)
			mIncomingInvites = new ArrayList<GuildInvite>();
		mIncomingInvites.add(invite);		
	}
	
	protected void deleteInvites(){
		// Drops the list entirely, so hasInvites becomes false and getInvites returns null until
		// the next addInvite.
		mIncomingInvites = null;
	}

	protected void setGuildMembers(ArrayList<GuildMemberModel> guildMembers) {
		mGuildMembers = guildMembers;
		
	}
	
	protected ArrayList<GuildMemberModel> getGuildMembers(){
		return mGuildMembers;
	}
	
	public void setAnnouncement(String Announcement){
		mAnnouncement = Announcement;
	}
	
	public String getAnnouncement(){
		return mAnnouncement;
	}

	/**
	 * mark a forum id as touched with a timestamp
	 * @param id
	 * @param ts
	 */
	public void addTouchedTS(String id,Long ts)
	{
		mGuildEntryTouched.put(id, ts);
	}

	/**
	 * determine if a forum id has been touched after update time
	 * @param id
	 * @param updated
	 * @return
	 */
	public boolean hasBeenTouchedSinceUpdated(String id,long updated)
	{
		// An id that was never touched counts as time 0, and the comparison is strict. Touched
		// 1500 with updated 1000 gives true, touched 1000 with updated 1000 gives false, and a
		// missing id with updated 1000 gives false.
		Long lastTouched = mGuildEntryTouched.get(id);
		if (lastTouched == null) lastTouched = 0L;
		return (lastTouched > updated);
	}

	/**
	 * try and read the touched map from disk
	 * @param ctx	context used to open the file
	 */
	@SuppressWarnings("unchecked")
	public void buildTouchedMapFromFile(Context ctx,String worldId_PlayerId)
	{
		FileInputStream fis = null;
		HashMap<String,Long> map = null;
		File f = ctx.getFileStreamPath(ENTRY_MAP_FILENAME_PREFIX +worldId_PlayerId+ENTRY_MAP_FILENAME_EXTENSION);
		// When no file exists, the in-memory map is left as it was.
		if (f.exists())
		{
			try {
				fis = ctx.openFileInput(ENTRY_MAP_FILENAME_PREFIX +worldId_PlayerId+ENTRY_MAP_FILENAME_EXTENSION);
			}
			catch (FileNotFoundException fnfex) {
				fnfex.printStackTrace();
			}
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				map = (HashMap<String,Long>)ois.readObject();
				ois.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A failed or empty read resets the map to empty, so later lookups treat every id as
			// untouched.
			if (map == null)
			{
				mGuildEntryTouched = new HashMap<String,Long>();
			}
			else
			{
				mGuildEntryTouched = map;
			}
		}
	}

	/**
	 * write out the touched map to file
	 * @param ctx	context used to open the file
	 */
	public void writeTouchedMapToDisk(Context ctx,String worldId_PlayerId)
	{
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any earlier file with the current map's contents.
			fos = ctx.openFileOutput(ENTRY_MAP_FILENAME_PREFIX +worldId_PlayerId+ENTRY_MAP_FILENAME_EXTENSION,Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException fnfex) {
			fnfex.printStackTrace();
		}
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mGuildEntryTouched);
			oos.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public HashMap<String,Long> getTouchedMap()
	{
		// Returns the live map, so the caller's changes affect later touch checks and what gets
		// written to disk.
		return mGuildEntryTouched;
	}

}
