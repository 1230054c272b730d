// Stand-in for the game's server, which can't be had: guilds, their forums and diplomacy, guild chat, and the push service that carries the chat.
package com.brimevio.valor.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The guild paths, answered from the guilds of the asking player's world copy (seeded from the
 * "guilds" key of world.json), and the push service of guild chat. The push client polls
 * push/poll for the events of its socket; a socket subscribes to a presence channel with the
 * signature that chat/auth gave, and what is posted to chat/message is pushed to every socket
 * on that guild's channel.
 */
public class GuildPaths
{
	private static final String SECRET = "stand-in push secret";
	private static final int POSTS_PER_PAGE = 10;
	private static final String[] RANKS = {"Warlord", "General", "Captain", "Warrior"};

	public static class Member
	{
		public int mUserId, mLevel, mVillages, mPoints;
		public String mLogin;
	}

	public static class Post
	{
		public int mId, mUserId;
		public String mLogin, mBody;
		public long mUpdated;
	}

	public static class Topic
	{
		public int mId;
		public String mTitle;
		public boolean mSticky, mLocked;
		public List<Post> mPosts = new ArrayList<Post>();
		public long mUpdated;
	}

	public static class Forum
	{
		public int mId;
		public String mTitle, mDescription;
		public boolean mLocked;
		public List<Topic> mTopics = new ArrayList<Topic>();
		public long mUpdated;
	}

	public static class Guild
	{
		public int mId;
		public String mName, mTag, mDescription, mNews = "";
		public final Map<Integer, Member> mMembers = new LinkedHashMap<Integer, Member>();
		/** Players invited and not yet joined: user id to login. */
		public final Map<Integer, String> mInvited = new LinkedHashMap<Integer, String>();
		/** "a" allies, "n" pacts, "e" enemies: guild ids. */
		public final Map<String, Set<Integer>> mDiplomacy = new LinkedHashMap<String, Set<Integer>>();
		public final List<Forum> mForums = new ArrayList<Forum>();
		public final List<Map<String, Object>> mChat = new ArrayList<Map<String, Object>>();

		Guild()
		{
			for (String type : new String[] {"a", "n", "e"})
			{
				mDiplomacy.put(type, new LinkedHashSet<Integer>());
			}
		}

		String channel()
		{
			return "presence-guild-" + mId;
		}

		int admins()
		{
			int n = 0;
			for (Member m : mMembers.values())
			{
				if (m.mLevel == 0) n++;
			}
			return n;
		}
	}

	/** The guilds of one world copy, and the guilds that invited its player. */
	public static class Guilds
	{
		public final Map<Integer, Guild> mAll = new LinkedHashMap<Integer, Guild>();
		private int mNextId = 1;
	}

	/** A push connection: its subscribed channels and the events waiting for its next poll. */
	private static class Socket
	{
		final Set<String> mChannels = new LinkedHashSet<String>();
		final Map<String, Map<String, Object>> mPresence = new LinkedHashMap<String, Map<String, Object>>();
		final List<Object> mQueue = new ArrayList<Object>();
	}

	private final ObjectMapper mMapper = new ObjectMapper();
	private final Map<String, Socket> mSockets = new LinkedHashMap<String, Socket>();
	private int mNextSocket = 1;

	static void register(Map<String, GameServer.Handler> handlers)
	{
		GuildPaths p = new GuildPaths();
		handlers.put("g/show_logic", p::showLogic);
		handlers.put("g/create", p::create);
		handlers.put("g/accept_invite", p::acceptInvite);
		handlers.put("g/edit_news", p::editNews);
		handlers.put("g/profile", p::profile);
		handlers.put("g/members", p::members);
		handlers.put("g/set_access_level", p::setAccessLevel);
		handlers.put("g/kick", p::kick);
		handlers.put("g/leave", p::leave);
		handlers.put("g/destroy", p::destroy);
		handlers.put("g/show_invite_list", p::inviteList);
		handlers.put("g/invite", p::invite);
		handlers.put("g/uninvite", p::uninvite);
		handlers.put("g/diplomacy", p::showLogic);
		handlers.put("g/add_diplomacy", p::addDiplomacy);
		handlers.put("g/remove_diplomacy", p::removeDiplomacy);
		handlers.put("forums/sub_forums", p::forums);
		handlers.put("topics", p::topics);
		handlers.put("topics/show", p::posts);
		handlers.put("posts/create", p::reply);
		handlers.put("forums/create", p::createForum);
		handlers.put("topics/create", p::createTopic);
		handlers.put("forums/update", p::updateForum);
		handlers.put("topics/update", p::updateTopic);
		handlers.put("forums/destroy", p::destroyForum);
		handlers.put("topics/destroy", p::destroyTopic);
		handlers.put("chat/auth", p::chatAuth);
		handlers.put("chat/history", p::chatHistory);
		handlers.put("chat/message", p::chatMessage);
		handlers.put("push/connect", p::pushConnect);
		handlers.put("push/subscribe", p::pushSubscribe);
		handlers.put("push/unsubscribe", p::pushUnsubscribe);
		handlers.put("push/poll", p::pushPoll);
		handlers.put("push/disconnect", p::pushDisconnect);
	}

	// ---------------------------------------------------------------- state

	/** The guilds of this world copy, read from the seed the first time they are asked for. */
	@SuppressWarnings("unchecked")
	static Guilds guilds(Game game)
	{
		if (game.mGuilds != null) return game.mGuilds;
		Guilds all = new Guilds();
		long now = System.currentTimeMillis();
		for (Object o : (List<Object>) game.mSeed.get("guilds"))
		{
			Map<String, Object> g = (Map<String, Object>) o;
			Guild guild = new Guild();
			guild.mId = Game.num(g, "id");
			guild.mName = (String) g.get("name");
			guild.mTag = (String) g.get("tag");
			guild.mDescription = (String) g.get("description");
			guild.mNews = (String) g.get("news");
			for (Object mo : (List<Object>) g.get("members"))
			{
				Map<String, Object> m = (Map<String, Object>) mo;
				int userId = Game.num(m, "user_id");
				addMember(guild, userId, game.login(userId), Game.num(m, "level"), m.get("villages") == null ? 0 : Game.num(m, "villages"), m.get("points") == null ? 0 : Game.num(m, "points"));
			}
			for (Object id : (List<Object>) g.get("invited"))
			{
				guild.mInvited.put(((Number) id).intValue(), game.login(((Number) id).intValue()));
			}
			for (Map.Entry<String, Object> e : Game.map(g, "diplomacy").entrySet())
			{
				for (Object id : (List<Object>) e.getValue())
				{
					guild.mDiplomacy.get(e.getKey()).add(((Number) id).intValue());
				}
			}
			for (Object fo : (List<Object>) g.get("forums"))
			{
				Map<String, Object> f = (Map<String, Object>) fo;
				Forum forum = new Forum();
				forum.mId = all.mNextId++;
				forum.mTitle = (String) f.get("title");
				forum.mDescription = (String) f.get("description");
				forum.mLocked = Boolean.TRUE.equals(f.get("locked"));
				guild.mForums.add(forum);
				for (Object to : (List<Object>) f.get("topics"))
				{
					Map<String, Object> t = (Map<String, Object>) to;
					Topic topic = new Topic();
					topic.mId = all.mNextId++;
					topic.mTitle = (String) t.get("title");
					topic.mSticky = Boolean.TRUE.equals(t.get("sticky"));
					forum.mTopics.add(topic);
					long at = now - ((List<Object>) t.get("posts")).size() * 60000L;
					for (Object po : (List<Object>) t.get("posts"))
					{
						Map<String, Object> p = (Map<String, Object>) po;
						addPost(all, guild, forum, topic, Game.num(p, "user_id"), (String) p.get("login"), (String) p.get("body"), at += 60000L);
					}
				}
			}
			long at = now - 3600000L;
			for (Object co : (List<Object>) g.get("chat"))
			{
				Map<String, Object> c = (Map<String, Object>) co;
				guild.mChat.add(chatEntry(Game.num(c, "user_id"), (String) c.get("login"), (String) c.get("message"), at += 60000L));
			}
			all.mAll.put(guild.mId, guild);
			all.mNextId = Math.max(all.mNextId, guild.mId + 1);
		}
		game.mGuilds = all;
		return all;
	}

	private static Member addMember(Guild guild, int userId, String login, int level, int villages, int points)
	{
		Member m = new Member();
		m.mUserId = userId;
		m.mLogin = login;
		m.mLevel = level;
		m.mVillages = villages;
		m.mPoints = points;
		guild.mMembers.put(userId, m);
		return m;
	}

	private static Post addPost(Guilds all, Guild guild, Forum forum, Topic topic, int userId, String login, String body, long now)
	{
		Post post = new Post();
		post.mId = all.mNextId++;
		post.mUserId = userId;
		post.mLogin = login;
		post.mBody = body;
		post.mUpdated = now;
		topic.mPosts.add(post);
		topic.mUpdated = forum.mUpdated = now;
		return post;
	}

	/** The guild named by id: its number, or its tag or name as the links and rescind rows give it. */
	static Guild find(Game game, Object id)
	{
		for (Guild g : guilds(game).mAll.values())
		{
			if (text(id).equals(String.valueOf(g.mId)) || text(id).equalsIgnoreCase(g.mTag) || text(id).equalsIgnoreCase(g.mName)) return g;
		}
		return null;
	}

	/** The guild the player belongs to, or null. */
	static Guild own(Game game)
	{
		return guildOf(game, game.mUserId);
	}

	/** The guild a player (any player of the world) belongs to, or null. */
	static Guild guildOf(Game game, int userId)
	{
		for (Guild g : guilds(game).mAll.values())
		{
			if (g.mMembers.containsKey(userId)) return g;
		}
		return null;
	}

	/**
	 * A member whose cities are in the world (the player himself among them) has his cities and
	 * points of the current world counted from it; the seed's figures stand for the others.
	 */
	private static Member counted(Game game, Member m)
	{
		boolean holds = false;
		int villages = 0, points = 0;
		for (Game.City c : game.mCities.values())
		{
			if (c.mUserId != m.mUserId) continue;
			holds = true;
			if (c.mWid != game.mCurrentWorld) continue;
			villages++;
			points += game.points(c);
		}
		if (holds)
		{
			m.mVillages = villages;
			m.mPoints = points;
		}
		return m;
	}

	private static Map<String, Object> chatEntry(int userId, String login, String message, long at)
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, Object> entry = Game.row("login", login);
		entry.put("user_id", userId);
		entry.put("message", message);
		entry.put("timestamp", f.format(new Date(at)));
		return entry;
	}

	// ---------------------------------------------------------------- answers

	/**
	 * The guild keys of every city answer and guild answer: guild_info (the whole guild for a
	 * member, the invitations for a player without one), char_gid, chat_enabled, guild_channel
	 * and the time of the guild's last forum post.
	 */
	static void fill(Game game, Map<String, Object> a, long now)
	{
		Guild guild = own(game);
		if (guild == null)
		{
			List<Object> invites = new ArrayList<Object>();
			for (Guild g : guilds(game).mAll.values())
			{
				if (g.mInvited.containsKey(game.mUserId))
				{
					Map<String, Object> invite = Game.row("gname", g.mName);
					invite.put("vgid", g.mId);
					invites.add(invite);
				}
			}
			a.put("guild_info", Game.row("invites", invites));
			a.put("char_gid", -1);
			a.put("chat_enabled", false);
			a.put("guild_channel", null);
			return;
		}
		Map<String, Object> info = info(game, guild);
		info.put("news", guild.mNews);
		info.put("admin", guild.mMembers.get(game.mUserId).mLevel == 0 ? 1 : 0);
		info.put("num_admins", guild.admins());
		Map<String, Object> diplomacy = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Set<Integer>> e : guild.mDiplomacy.entrySet())
		{
			Map<String, Object> names = new LinkedHashMap<String, Object>();
			for (int id : e.getValue())
			{
				Guild other = guilds(game).mAll.get(id);
				if (other != null) names.put(other.mName, id);
			}
			diplomacy.put(e.getKey(), names);
		}
		info.put("diplomacy", diplomacy);
		a.put("guild_info", info);
		a.put("char_gid", guild.mId);
		a.put("chat_enabled", true);
		a.put("guild_channel", guild.channel());
		long lastPost = 0;
		for (Forum f : guild.mForums)
		{
			lastPost = Math.max(lastPost, f.mUpdated);
		}
		a.put("guild_last_post_time", Game.date(lastPost));
	}

	/** What anyone may see of a guild: its name, tag, description, details and members. */
	private static Map<String, Object> info(Game game, Guild guild)
	{
		Map<String, Object> info = Game.row("id", guild.mId);
		info.put("name", guild.mName);
		info.put("tag", guild.mTag);
		info.put("description", guild.mDescription);
		List<Object> members = new ArrayList<Object>();
		int points = 0;
		for (Member m : guild.mMembers.values())
		{
			counted(game, m);
			Map<String, Object> row = Game.row("login", m.mLogin);
			row.put("user_id", m.mUserId);
			row.put("rank", RANKS[m.mLevel]);
			row.put("level", m.mLevel);
			row.put("admin", m.mLevel == 0 ? 1 : 0);
			row.put("num_villages", m.mVillages);
			row.put("total_points", m.mPoints);
			members.add(row);
			points += m.mPoints;
		}
		info.put("members", members);
		info.put("total_points", points);
		List<Object> details = new ArrayList<Object>();
		details.add(Game.row("Tag", guild.mTag));
		details.add(Game.row("Points", String.valueOf(points)));
		details.add(Game.row("Members", String.valueOf(guild.mMembers.size())));
		details.add(Game.row("", guild.mDescription));
		info.put("guild_details", details);
		return info;
	}

	private static Map<String, Object> answer(Game game, long now)
	{
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		fill(game, a, now);
		return a;
	}

	private static Map<String, Object> success(Game game, String text, long now)
	{
		Map<String, Object> a = answer(game, now);
		a.put("Success", text);
		return a;
	}

	/** The player's guild when he is an admin of it; else null. */
	private static Guild adminGuild(Game game)
	{
		Guild guild = own(game);
		return guild != null && guild.mMembers.get(game.mUserId).mLevel == 0 ? guild : null;
	}

	// ---------------------------------------------------------------- guild handlers

	private Map<String, Object> showLogic(Game game, Map<String, Object> body, long now)
	{
		return answer(game, now);
	}

	private Map<String, Object> create(Game game, Map<String, Object> body, long now)
	{
		String name = text(body.get("name")), tag = text(body.get("tag")), description = text(body.get("description"));
		if (own(game) != null) return GameServer.error("You are already in a guild.");
		if (name.length() < 1 || name.length() > 20) return GameServer.error("The guild name must be 1 to 20 characters long.");
		if (tag.length() < 1 || tag.length() > 6) return GameServer.error("The guild tag must be 1 to 6 characters long.");
		if (description.length() < 1 || description.length() > 200) return GameServer.error("The description must be 1 to 200 characters long.");
		Guilds all = guilds(game);
		for (Guild g : all.mAll.values())
		{
			if (g.mName.equalsIgnoreCase(name) || g.mTag.equalsIgnoreCase(tag)) return GameServer.error("That guild name or tag is taken.");
		}
		Guild guild = new Guild();
		guild.mId = all.mNextId++;
		guild.mName = name;
		guild.mTag = tag;
		guild.mDescription = description;
		addMember(guild, game.mUserId, game.mLogin, 0, 0, 0);
		all.mAll.put(guild.mId, guild);
		return answer(game, now);
	}

	private Map<String, Object> acceptInvite(Game game, Map<String, Object> body, long now)
	{
		Guild guild = guilds(game).mAll.get(GameServer.intOf(body.get("id"), -1));
		if (guild == null || !guild.mInvited.containsKey(game.mUserId)) return GameServer.error("That invitation is no longer open.");
		if (own(game) != null) return GameServer.error("You are already in a guild.");
		guild.mInvited.remove(game.mUserId);
		addMember(guild, game.mUserId, game.mLogin, 3, 0, 0);
		return success(game, "Welcome to " + guild.mName + "!", now);
	}

	private Map<String, Object> editNews(Game game, Map<String, Object> body, long now)
	{
		Guild guild = adminGuild(game);
		if (guild == null) return GameServer.error("Only the guild's Warlords can change the announcement.");
		guild.mNews = text(body.get("news"));
		return success(game, "The announcement is saved.", now);
	}

	/** g/profile: the guild of id, as target_guild_info. */
	private Map<String, Object> profile(Game game, Map<String, Object> body, long now)
	{
		Guild guild = find(game, body.get("id"));
		if (guild == null) return GameServer.error("There is no such guild.");
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("target_guild_info", info(game, guild));
		return a;
	}

	/** g/members: the own guild's members under guild_info (with the whole guild), another's under target_guild_info. */
	private Map<String, Object> members(Game game, Map<String, Object> body, long now)
	{
		Guild guild = find(game, body.get("id"));
		if (guild == null) return GameServer.error("There is no such guild.");
		if (guild == own(game)) return answer(game, now);
		return Game.row("target_guild_info", info(game, guild));
	}

	private Map<String, Object> setAccessLevel(Game game, Map<String, Object> body, long now)
	{
		Guild guild = adminGuild(game);
		int level = GameServer.intOf(body.get("level"), -1);
		if (guild == null) return GameServer.error("Only the guild's Warlords can change ranks.");
		Member m = guild.mMembers.get(GameServer.intOf(body.get("user_id"), -1));
		if (m == null || level < 0 || level > 3) return GameServer.error("There is no such member or rank.");
		if (m.mLevel == 0 && level != 0 && guild.admins() == 1) return GameServer.error("The guild needs at least one Warlord.");
		m.mLevel = level;
		return success(game, m.mLogin + " is now " + RANKS[level] + ".", now);
	}

	private Map<String, Object> kick(Game game, Map<String, Object> body, long now)
	{
		Guild guild = adminGuild(game);
		if (guild == null) return GameServer.error("Only the guild's Warlords can remove members.");
		int userId = GameServer.intOf(body.get("user_id"), -1);
		Member m = guild.mMembers.get(userId);
		if (m == null || userId == game.mUserId) return GameServer.error("You cannot remove that member.");
		guild.mMembers.remove(userId);
		return success(game, m.mLogin + " has been removed from the guild.", now);
	}

	private Map<String, Object> leave(Game game, Map<String, Object> body, long now)
	{
		Guild guild = own(game);
		if (guild == null) return GameServer.error("You are not in a guild.");
		if (guild.mMembers.get(game.mUserId).mLevel == 0 && guild.admins() == 1) return GameServer.error("The last Warlord cannot leave the guild.");
		guild.mMembers.remove(game.mUserId);
		return success(game, "You have left " + guild.mName + ".", now);
	}

	private Map<String, Object> destroy(Game game, Map<String, Object> body, long now)
	{
		Guild guild = adminGuild(game);
		if (guild == null) return GameServer.error("Only the guild's Warlords can delete it.");
		guilds(game).mAll.remove(guild.mId);
		for (Guild g : guilds(game).mAll.values())
		{
			for (Set<Integer> ids : g.mDiplomacy.values())
			{
				ids.remove(guild.mId);
			}
		}
		return success(game, guild.mName + " has been deleted.", now);
	}

	// ---------------------------------------------------------------- invitations

	/** The own guild with the players it invited, as guild_info.invite_list {user id: login}. */
	private Map<String, Object> inviteList(Game game, Map<String, Object> body, long now)
	{
		Guild guild = own(game);
		if (guild == null) return GameServer.error("You are not in a guild.");
		Map<String, Object> a = answer(game, now);
		Map<String, Object> list = new LinkedHashMap<String, Object>();
		for (Map.Entry<Integer, String> e : guild.mInvited.entrySet())
		{
			list.put(String.valueOf(e.getKey()), e.getValue());
		}
		Game.map(a, "guild_info").put("invite_list", list);
		return a;
	}

	/** g/invite: a player of the world, by login, who is in no guild. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> invite(Game game, Map<String, Object> body, long now)
	{
		Guild guild = own(game);
		String login = text(body.get("login")).trim();
		if (guild == null || guild.mMembers.get(game.mUserId).mLevel > 1) return GameServer.error("Only Warlords and Generals can invite.");
		int userId = -1;
		for (Object o : (List<Object>) game.mSeed.get("players"))
		{
			Map<String, Object> p = (Map<String, Object>) o;
			if (login.equalsIgnoreCase(text(p.get("login")))) userId = Game.num(p, "user_id");
		}
		for (Guild g : guilds(game).mAll.values())
		{
			for (Member m : g.mMembers.values())
			{
				if (m.mLogin.equalsIgnoreCase(login)) return GameServer.error(m.mLogin + " is already in a guild.");
			}
		}
		if (userId < 0) return GameServer.error("There is no player called " + login + ".");
		guild.mInvited.put(userId, login);
		Map<String, Object> a = inviteList(game, body, now);
		a.put("Success", login + " has been invited.");
		return a;
	}

	private Map<String, Object> uninvite(Game game, Map<String, Object> body, long now)
	{
		Guild guild = own(game);
		if (guild == null || guild.mInvited.remove(GameServer.intOf(body.get("user_id"), -1)) == null) return GameServer.error("There is no such invitation.");
		Map<String, Object> a = inviteList(game, body, now);
		a.put("Success", "The invitation is withdrawn.");
		return a;
	}

	// ---------------------------------------------------------------- diplomacy

	private Map<String, Object> addDiplomacy(Game game, Map<String, Object> body, long now)
	{
		Guild guild = adminGuild(game), other = find(game, body.get("tag"));
		String type = text(body.get("type"));
		if (guild == null) return GameServer.error("Only the guild's Warlords can change diplomacy.");
		if (other == null || other == guild) return GameServer.error("There is no other guild with that tag.");
		if (!guild.mDiplomacy.containsKey(type)) return GameServer.error("Unknown relation.");
		for (Set<Integer> ids : guild.mDiplomacy.values())
		{
			ids.remove(other.mId);
		}
		guild.mDiplomacy.get(type).add(other.mId);
		return success(game, "Diplomacy with " + other.mName + " is set.", now);
	}

	private Map<String, Object> removeDiplomacy(Game game, Map<String, Object> body, long now)
	{
		Guild guild = adminGuild(game), other = find(game, body.get("id"));
		if (other == null) other = find(game, body.get("tag"));
		if (guild == null) return GameServer.error("Only the guild's Warlords can change diplomacy.");
		if (other == null || !guild.mDiplomacy.containsKey(text(body.get("type"))) || !guild.mDiplomacy.get(text(body.get("type"))).remove(other.mId)) return GameServer.error("There is no such relation.");
		return success(game, "The relation with " + other.mName + " is rescinded.", now);
	}

	// ---------------------------------------------------------------- forum

	private static Guild forumGuild(Game game, Map<String, Object> body)
	{
		Guild guild = own(game);
		return guild != null && text(body.get("group_id")).equals(String.valueOf(guild.mId)) ? guild : null;
	}

	private static Forum forum(Guild guild, Object id)
	{
		for (Forum f : guild.mForums)
		{
			if (text(id).equals(String.valueOf(f.mId))) return f;
		}
		return null;
	}

	/** The topic of id, with its forum first: {forum, topic}. */
	private static Object[] topic(Guild guild, Object id)
	{
		for (Forum f : guild.mForums)
		{
			for (Topic t : f.mTopics)
			{
				if (text(id).equals(String.valueOf(t.mId))) return new Object[] {f, t};
			}
		}
		return null;
	}

	private Map<String, Object> forums(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		if (guild == null) return GameServer.error("You are not in this guild.");
		List<Object> list = new ArrayList<Object>();
		for (Forum f : guild.mForums)
		{
			Map<String, Object> row = Game.row("Id", f.mId);
			row.put("Title", f.mTitle);
			row.put("Description", f.mDescription);
			row.put("Locked", String.valueOf(f.mLocked));
			row.put("Topic Count", f.mTopics.size());
			row.put("Updated At", Game.date(f.mUpdated));
			list.add(row);
		}
		return Game.row("Forums", list);
	}

	/** The topics of a forum, sticky ones first. */
	private Map<String, Object> topics(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		Forum forum = guild == null ? null : forum(guild, body.get("forum_id"));
		if (forum == null) return GameServer.error("There is no such forum.");
		List<Object> list = new ArrayList<Object>();
		for (boolean sticky : new boolean[] {true, false})
		{
			for (Topic t : forum.mTopics)
			{
				if (t.mSticky != sticky) continue;
				Map<String, Object> row = Game.row("Topic Id", t.mId);
				row.put("Title", t.mTitle);
				row.put("Self", String.valueOf(t.mPosts.get(0).mUserId == game.mUserId));
				row.put("Sticky", String.valueOf(t.mSticky));
				row.put("Locked", String.valueOf(t.mLocked));
				row.put("Posts", t.mPosts.size());
				row.put("Updated At", Game.date(t.mUpdated));
				list.add(row);
			}
		}
		return Game.row("Topics", list);
	}

	/** A page of a topic's posts (the first when no page is asked for). */
	private Map<String, Object> posts(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		Object[] found = guild == null ? null : topic(guild, body.get("topic_id"));
		if (found == null) return GameServer.error("There is no such topic.");
		Topic topic = (Topic) found[1];
		int pages = (topic.mPosts.size() + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE;
		int page = Math.max(1, Math.min(pages, GameServer.intOf(body.get("page"), 1)));
		List<Object> list = new ArrayList<Object>();
		for (Post p : topic.mPosts.subList((page - 1) * POSTS_PER_PAGE, Math.min(topic.mPosts.size(), page * POSTS_PER_PAGE)))
		{
			Map<String, Object> row = Game.row("Post Id", p.mId);
			row.put("Body", p.mBody);
			row.put("User Name", p.mLogin);
			row.put("User Id", p.mUserId);
			row.put("Self", String.valueOf(p.mUserId == game.mUserId));
			long minutes = Math.max(0, now - p.mUpdated) / 60000;
			row.put("Updated At", minutes < 60 ? minutes + " minutes ago" : minutes < 1440 ? minutes / 60 + " hours ago" : minutes / 1440 + " days ago");
			list.add(row);
		}
		Map<String, Object> a = Game.row("Posts", list);
		Map<String, Object> t = Game.row("Title", topic.mTitle);
		t.put("Post Count", topic.mPosts.size());
		a.put("Topic", t);
		return a;
	}

	private Map<String, Object> reply(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		Object[] found = guild == null ? null : topic(guild, body.get("topic_id"));
		if (found == null) return GameServer.error("There is no such topic.");
		if (((Topic) found[1]).mLocked && guild.mMembers.get(game.mUserId).mLevel > 0) return GameServer.error("This topic is locked.");
		if (text(body.get("body")).trim().length() == 0) return GameServer.error("The post is empty.");
		addPost(guilds(game), guild, (Forum) found[0], (Topic) found[1], game.mUserId, game.mLogin, text(body.get("body")), now);
		Map<String, Object> a = posts(game, body, now);
		a.put("Success", "Your reply is posted.");
		return a;
	}

	private static boolean flag(Object o)
	{
		return "1".equals(text(o)) || "true".equals(text(o));
	}

	private Map<String, Object> createForum(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		if (guild == null || guild.mMembers.get(game.mUserId).mLevel > 0) return GameServer.error("Only the guild's Warlords can create forums.");
		if (text(body.get("forum_title")).trim().length() == 0) return GameServer.error("The forum needs a title.");
		Forum forum = new Forum();
		forum.mId = guilds(game).mNextId++;
		forum.mTitle = text(body.get("forum_title"));
		forum.mDescription = text(body.get("forum_description"));
		forum.mLocked = flag(body.get("forum_locked"));
		forum.mUpdated = now;
		guild.mForums.add(forum);
		return Game.row("Success", "The forum is created.");
	}

	private Map<String, Object> createTopic(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		Forum forum = guild == null ? null : forum(guild, body.get("forum_id"));
		if (forum == null) return GameServer.error("There is no such forum.");
		if (forum.mLocked && guild.mMembers.get(game.mUserId).mLevel > 0) return GameServer.error("This forum is locked.");
		if (text(body.get("title")).trim().length() == 0 || text(body.get("body")).trim().length() == 0) return GameServer.error("The topic needs a title and a text.");
		Topic topic = new Topic();
		topic.mId = guilds(game).mNextId++;
		topic.mTitle = text(body.get("title"));
		topic.mLocked = flag(body.get("locked"));
		topic.mSticky = flag(body.get("sticky"));
		forum.mTopics.add(topic);
		addPost(guilds(game), guild, forum, topic, game.mUserId, game.mLogin, text(body.get("body")), now);
		return Game.row("Success", "The topic is created.");
	}

	private Map<String, Object> updateForum(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		Forum forum = guild == null ? null : forum(guild, body.get("forum_id"));
		if (forum == null || guild.mMembers.get(game.mUserId).mLevel > 0) return GameServer.error("Only the guild's Warlords can change forums.");
		forum.mTitle = text(body.get("forum_title"));
		forum.mLocked = flag(body.get("forum_locked"));
		Map<String, Object> a = forums(game, body, now);
		a.put("Success", "The forum is saved.");
		return a;
	}

	private Map<String, Object> updateTopic(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		Object[] found = guild == null ? null : topic(guild, body.get("topic_id"));
		if (found == null || guild.mMembers.get(game.mUserId).mLevel > 0) return GameServer.error("Only the guild's Warlords can change topics.");
		Topic topic = (Topic) found[1];
		topic.mTitle = text(body.get("title"));
		topic.mLocked = flag(body.get("locked"));
		topic.mSticky = flag(body.get("sticky"));
		body.put("forum_id", ((Forum) found[0]).mId);
		Map<String, Object> a = topics(game, body, now);
		a.put("Success", "The topic is saved.");
		return a;
	}

	private Map<String, Object> destroyForum(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		Forum forum = guild == null ? null : forum(guild, body.get("id"));
		if (forum == null || guild.mMembers.get(game.mUserId).mLevel > 0) return GameServer.error("Only the guild's Warlords can delete forums.");
		guild.mForums.remove(forum);
		return Game.row("Success", "The forum is deleted.");
	}

	private Map<String, Object> destroyTopic(Game game, Map<String, Object> body, long now)
	{
		Guild guild = forumGuild(game, body);
		Object[] found = guild == null ? null : topic(guild, body.get("topic_id"));
		if (found == null || guild.mMembers.get(game.mUserId).mLevel > 0) return GameServer.error("Only the guild's Warlords can delete topics.");
		((Forum) found[0]).mTopics.remove(found[1]);
		return Game.row("Success", "The topic is deleted.");
	}

	// ---------------------------------------------------------------- chat

	/** chat/auth: the signature with which the socket may join the guild's presence channel. */
	private Map<String, Object> chatAuth(Game game, Map<String, Object> body, long now)
	{
		Guild guild = own(game);
		String socket = text(body.get("socket_id")), channel = text(body.get("channel_name"));
		if (guild == null || !guild.channel().equals(channel)) return GameServer.error("You are not in this guild.");
		Map<String, Object> data = Game.row("user_id", game.mUserId);
		data.put("user_info", Game.row("login", game.mLogin));
		String channelData = json(data);
		Map<String, Object> a = Game.row("auth", sign(socket, channel, channelData));
		a.put("channel_data", channelData);
		return a;
	}

	private Map<String, Object> chatHistory(Game game, Map<String, Object> body, long now)
	{
		Guild guild = own(game);
		if (guild == null || !guild.channel().equals(body.get("channel_name"))) return GameServer.error("You are not in this guild.");
		return Game.row("history", new ArrayList<Object>(guild.mChat));
	}

	/** chat/message: kept in the guild's history and pushed to everyone on its channel. */
	private Map<String, Object> chatMessage(Game game, Map<String, Object> body, long now)
	{
		Guild guild = own(game);
		String message = text(body.get("chat_message"));
		if (guild == null || !guild.channel().equals(body.get("channel_name"))) return GameServer.error("You are not in this guild.");
		if (message.trim().length() == 0) return GameServer.error("The message is empty.");
		Map<String, Object> entry = chatEntry(game.mUserId, game.mLogin, message, now);
		guild.mChat.add(entry);
		push(guild.channel(), "new-message", json(entry), null);
		return new LinkedHashMap<String, Object>();
	}

	// ---------------------------------------------------------------- push service

	private static String sign(String socket, String channel, String channelData)
	{
		// In the Pusher protocol, a presence channel's auth is the app key, a colon, and the hex
		// HMAC-SHA256 of "socket_id:channel_name:channel_data" under the app secret. This stub
		// instead prefixes a fixed label to the Java hashCode of the secret joined with that text.
		// Its signatures therefore match only what this same method produces, and a real Pusher
		// client library cannot check them.
		return "stand-in:" + Integer.toHexString((SECRET + socket + ":" + channel + ":" + channelData).hashCode());
	}

	private void push(String channel, String event, String data, Socket except)
	{
		for (Socket s : mSockets.values())
		{
			if (s != except && s.mChannels.contains(channel))
			{
				Map<String, Object> e = Game.row("event", event);
				e.put("channel", channel);
				e.put("data", data);
				s.mQueue.add(e);
			}
		}
	}

	private Map<String, Object> pushConnect(Game game, Map<String, Object> body, long now)
	{
		String id = mNextSocket++ + "." + (now % 100000);
		mSockets.put(id, new Socket());
		return Game.row("socket_id", id);
	}

	/** A presence subscription: the members present go to the new socket, its arrival to the others. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> pushSubscribe(Game game, Map<String, Object> body, long now)
	{
		Socket socket = mSockets.get(text(body.get("socket_id")));
		String channel = text(body.get("channel")), channelData = text(body.get("channel_data"));
		if (socket == null) return GameServer.error("unknown socket");
		if (!sign(text(body.get("socket_id")), channel, channelData).equals(body.get("auth")))
		{
			Map<String, Object> e = Game.row("event", "pusher_internal:subscription_error");
			e.put("channel", channel);
			e.put("data", "{\"type\":\"AuthError\"}");
			socket.mQueue.add(e);
			return new LinkedHashMap<String, Object>();
		}
		Map<String, Object> me;
		try
		{
			me = mMapper.readValue(channelData, Map.class);
		}
		catch (Exception ex)
		{
			return GameServer.error("bad channel data");
		}
		socket.mChannels.add(channel);
		socket.mPresence.put(channel, me);
		List<Object> present = new ArrayList<Object>();
		for (Socket s : mSockets.values())
		{
			// Pusher tracks presence by user_id and sends member_added only when a user's first
			// connection joins. Here the list is deduplicated only by equal channel data, and
			// member_added is pushed on every subscription, even from a user who is already
			// present on another socket.
			if (s.mChannels.contains(channel) && !present.contains(s.mPresence.get(channel))) present.add(s.mPresence.get(channel));
		}
		push(channel, "pusher_internal:member_added", json(me), socket);
		Map<String, Object> e = Game.row("event", "pusher_internal:subscription_succeeded");
		e.put("channel", channel);
		// In Pusher, a presence channel's subscription_succeeded data is an object {"presence":
		// {"ids", "hash", "count"}}. In this stub it is a plain JSON list of each present member's
		// channel data, so a client that expects the Pusher shape will not find its members here.
		e.put("data", json(present));
		socket.mQueue.add(e);
		return new LinkedHashMap<String, Object>();
	}

	private Map<String, Object> pushUnsubscribe(Game game, Map<String, Object> body, long now)
	{
		Socket socket = mSockets.get(text(body.get("socket_id")));
		if (socket != null) leaveChannel(socket, text(body.get("channel")));
		return new LinkedHashMap<String, Object>();
	}

	private void leaveChannel(Socket socket, String channel)
	{
		if (socket.mChannels.remove(channel))
		{
			// Pusher's member_removed carries only {"user_id": ...} and is sent only when a user's
			// last connection leaves the channel. This stub sends the whole channel data,
			// including user_info, each time any socket of that user leaves.
			push(channel, "pusher_internal:member_removed", json(socket.mPresence.remove(channel)), socket);
		}
	}

	/** The events that waited for this socket; an unknown socket is told so (it has been dropped). */
	private Map<String, Object> pushPoll(Game game, Map<String, Object> body, long now)
	{
		Socket socket = mSockets.get(text(body.get("socket_id")));
		if (socket == null) return GameServer.error("unknown socket");
		Map<String, Object> a = Game.row("events", new ArrayList<Object>(socket.mQueue));
		socket.mQueue.clear();
		return a;
	}

	private Map<String, Object> pushDisconnect(Game game, Map<String, Object> body, long now)
	{
		Socket socket = mSockets.remove(text(body.get("socket_id")));
		if (socket != null)
		{
			for (String channel : new ArrayList<String>(socket.mChannels))
			{
				leaveChannel(socket, channel);
			}
		}
		return new LinkedHashMap<String, Object>();
	}

	// ---------------------------------------------------------------- helpers

	private String json(Object o)
	{
		try
		{
			return mMapper.writeValueAsString(o);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static String text(Object o)
	{
		return o == null ? "" : o.toString();
	}
}
