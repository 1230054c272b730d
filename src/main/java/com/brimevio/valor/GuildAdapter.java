/*
 * Keeps the logged-in user's GuildModel in step with guild answers from the server. The
 * constructor makes sure the user has a GuildModel. updateData passes any guild_info block to
 * readGuildInfo before handing the data to the base Adapter. readGuildInfo fills the model with
 * the full guild when the answer is a member's, or replaces it with pending invitations otherwise.
 * The requested name, tag and description are stored values with plain getters and setters.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildAdapter extends Adapter
{
	private PMActivity mCtx;
	// the following fields remember the details of a pending guild request
	private String	   mRequestedName;
	private String 	   mRequestedTag;
	private String     mRequestedDescription;
	
	protected void setRequestedName(String name) { mRequestedName = name; }
	protected String getRequestedName() { return mRequestedName; }
	protected void setRequestedTag (String tag) { mRequestedTag = tag; }
	protected String getRequestedTag() { return mRequestedTag; }
	protected void setRequestedDescription(String description) { mRequestedDescription = description; }
	protected String getRequestedDescription() { return mRequestedDescription; }

	public GuildAdapter(Context context) 
	{
		super(context);
		// The context must be a PMActivity, since its delegate supplies the user whose model is
		// checked.
		mCtx = (PMActivity) context;
		
		GuildModel gname = mCtx.delegate.getUser_2().getGuildModel();
		
		if(gname == null)
		{
			mCtx.delegate.getUser_2().setGuildModel(new GuildModel());
		}		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData (HashMap <String, Object> data, boolean aCPos)
	{
		// Stays -2 when body carries no id.
		int id = -2;
		
		if(data.get("guild_info") != null)
		{					
			HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
			HashMap<String, Object> guild_info = (HashMap<String, Object>) data.get("guild_info");

			if(body != null)
			{
				if(body.containsKey("REFRESH_ACTION"))
				{
					// REFRESH_ACTION must be stored as an Integer for this cast to succeed.
					int refresh_action = (Integer) body.get("REFRESH_ACTION");
					
					if(refresh_action != 0)
					{
						// A forced refresh drops the guild info unless the id is -1.
						if(body.containsKey("id"))
						{
							id = Integer.parseInt(body.get("id").toString());
							
							if(id != -1)
							{
								// Only the map passed on to super.updateData loses guild_info. The
								// local guild_info reference still reaches readGuildInfo below, so
								// the model is updated either way.
								data.remove("guild_info");
							}
						}
					}
				}	
			}
			
			readGuildInfo(mCtx.delegate.getUser_2(), guild_info);
		}
		
		super.updateData(data, aCPos);
	}

	/**
	 * Copies a guild_info answer into the user's GuildModel: the whole guild for a member, else
	 * the pending invitations. DataSource calls it for every answer, so the model is filled before
	 * the Guild tab is opened.
	 */
	@SuppressWarnings("unchecked")
	static void readGuildInfo(User user, HashMap<String, Object> guild_info)
	{
		// A news or body entry marks a member's answer. Otherwise invites are read, and an answer
		// with neither changes nothing.
		if (guild_info.get("news") != null || guild_info.get("body") != null)
		{
			// Yes, this user is in a guild
			
			if (user.getGuildModel() == null)
			{
				user.setGuildModel(new GuildModel());
			}
			final GuildModel guildModel = user.getGuildModel();
			// A member has no invitations left to answer (after establishing a guild too).
			guildModel.deleteInvites();
			if (guild_info.get("news") != null)
			{
				guildModel.setAnnouncement(guild_info.get("news").toString());
			}
	
			// id, name, tag, description, num_admins and admin must all be present. total_points
			// is optional, defaults to 0, and must be an Integer when present.
			String guildID = guild_info.get("id").toString();
			String guildName = guild_info.get("name").toString();
			int gold = 0;
			
			if (guild_info.containsKey("total_points"))
			{
				gold = (Integer)guild_info.get("total_points");
			}
			
			String guildTag = guild_info.get("tag").toString();
			String description = guild_info.get("description").toString();
			int adminLevel = Integer.parseInt(guild_info.get("num_admins").toString());
			
			ArrayList<HashMap<String, Object>> guildDetails = (ArrayList<HashMap<String, Object>>) guild_info.get("guild_details");
			
			HashMap<String, Object> diplomacy = (HashMap<String, Object>) guild_info.get("diplomacy"); 
			
			if(diplomacy != null)
			{
				guildModel.setDiplomacy(diplomacy);
			}
			
			guildModel.setGuildId(guildID);
			guildModel.setGuildName(guildName);
			guildModel.setGuildPoints(gold);						
			guildModel.setGuildDescription(description);
			guildModel.setGuildTag(guildTag);
			guildModel.setGuildDetails(guildDetails);
			guildModel.setNumberOfAdmins(adminLevel);
			
			if(guild_info.containsKey("members"))
			{
				ArrayList<HashMap<String, Object>> members = (ArrayList<HashMap<String, Object>>) guild_info.get("members");
				ArrayList<GuildMemberModel> memberModels = new ArrayList<GuildMemberModel>();
				
				for(HashMap<String, Object> member: members)
				{
					memberModels.add(new GuildMemberModel(member));
					// The member whose login matches the user sets the user's level. Level 0 marks
					// the user as admin, but the admin field read after the loop decides the final
					// value.
					if(member.get("login").equals(user.getLogin()))
					{
						//set the user's guild level
						int level = Integer.parseInt(member.get("level").toString());
						guildModel.setLevel(level);
						
						if(level == 0)
						{
							guildModel.setIsAdmin(true);
						}
					}
				}
				guildModel.setGuildMembers(memberModels);
			}
			
			// This overrides any isAdmin set from the member list: admin 1 gives true and any
			// other value gives false.
			if(Integer.parseInt(guild_info.get("admin").toString()) == 1)
			{
				guildModel.setIsAdmin(true);
			}
			else
			{
				guildModel.setIsAdmin(false);
			}			
		}	
		else if(guild_info.get("invites") != null)
		{
			ArrayList<HashMap<String, Object>> invites = (ArrayList<HashMap<String, Object>>) guild_info.get("invites");
			
			// Loop through the invites and add them to the model
			if(invites.size() > 0)
			{
				GuildModel tempModel = new GuildModel();
				
				for (HashMap<String, Object> invite : invites)
				{
					// Each invite must carry gname and vgid.
					String name = invite.get("gname").toString();
					String guildID = invite.get("vgid").toString();
					GuildInvite guild = new GuildInvite(name, guildID);
					tempModel.addInvite(guild);
				}
				
				user.setGuildModel(tempModel);
			}
		}
	}
}
