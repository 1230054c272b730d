/*
 * Turns the server map for a guild roster into GuildMemberModel objects and records the guild id
 * and whether the roster belongs to the user's own guild. updateData replaces the member list on
 * every call, then passes the map to the superclass. GuildMembersActivity reads the list, the id
 * and the own-guild flag when it builds its table and sends its requests.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildMembersAdapter extends Adapter {
    /**
     * Replaced, never appended to, by each updateData call; null until the first call.
     */
    private ArrayList<GuildMemberModel> mGuildMembers;
    /**
     * Only setIsAdmin changes this; updateData leaves it as it is.
     */
    private boolean mIsAdmin = false;
    private String mGuildId;
    private boolean mIsOwnGuild = false;

    protected boolean isAdmin() {
    	return mIsAdmin;
    }
    
    protected void setIsAdmin(boolean isAdmin) {
    	mIsAdmin = isAdmin;
    }
    
    protected String getGuildId() {
    	return mGuildId;
    }
    
    protected boolean isOwnGuild() {
    	return mIsOwnGuild;
    }

    public GuildMembersAdapter(Context context) {
        super(context);
    }

    /**
     * A "target_guild_info" key marks another guild, even if its value is null. When "guild_info"
     * is present its members are used, even if "target_guild_info" is also there; otherwise the
     * members of target_guild_info are used. A missing body keeps the old id and leaves the list
     * empty.
     */
    public void updateData(HashMap<String, Object> datain, boolean connection) {
        if (datain.containsKey("target_guild_info")) {
            mIsOwnGuild = false;
        } else {
            mIsOwnGuild = true;
        }

        if (datain.containsKey("guild_info")) {
            mGuildMembers = new ArrayList<GuildMemberModel>();
            HashMap<String, Object> guildInfo = (HashMap<String, Object>) datain.get("guild_info");
            HashMap<String, Object> body = (HashMap<String, Object>) datain.get("body");
            if (guildInfo != null && body != null) {
                // The body must hold a non-null "id"; toString stores a numeric id as its text
                // form.
                mGuildId = body.get("id").toString();
                if (guildInfo.containsKey("members")) {
                    ArrayList<HashMap<String, Object>> members = (ArrayList<HashMap<String,Object>>)guildInfo.get("members");
                    for (HashMap<String, Object> memberp : members) {
                        mGuildMembers.add(new GuildMemberModel(memberp));
                    }
                }
            }
        } else {
            mGuildMembers = new ArrayList<GuildMemberModel>();
            HashMap<String, Object> body = (HashMap<String, Object>) datain.get("body");
            if (body != null) {
                mGuildId = body.get("id").toString();

                HashMap<String, Object> target_guild_info = (HashMap<String, Object>) datain.get("target_guild_info");
                if (target_guild_info != null) {
                    ArrayList<HashMap<String, Object>> members = (ArrayList<HashMap<String, Object>>) target_guild_info.get("members");
                    for (HashMap<String, Object> memberp : members) {
                        mGuildMembers.add(new GuildMemberModel(memberp));
                    }
                }
            }
        }

        // Runs last, after the list, the id and the flag have been set.
        super.updateData(datain, connection);
    }

    public ArrayList<GuildMemberModel> getGuildMembers() {
        return mGuildMembers;
    }
}
