/*
 * Keeps a guild's real-time chat running over a Pusher presence channel and hands what arrives to
 * weakly held listeners and observers. checkConnection starts the socket in the background.
 * onConnect stores the socket id and calls checkChannelSubscription, which requests an
 * authorization token and the chat history over HTTP. Both replies come back through updateData:
 * history entries become message events, and the token goes to handleAuthorization, which
 * subscribes and binds one handler per channel event. Every recorded event goes into a TreeSet
 * ordered by timestamp, and member logins are tracked in mPresent. onDisconnect clears the socket
 * state and calls checkConnection again.
 */
package com.brimevio.valor;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.justinschultz.pusherclient.ChannelListener;
import com.justinschultz.pusherclient.Pusher;
import com.justinschultz.pusherclient.PusherListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own Pusher listener in the constructor, so every socket-level callback lands
 * here before being relayed to mPusherListeners.
 */
public class GuildChat extends Adapter implements PusherListener
{
    public static final String PUSHER_APPID = "YOUR_PUSHER_APP_ID";
    /**
     * Handed to the Pusher constructor; every connection this class opens uses it.
     */
    public static final String PUSHER_KEY = "YOUR_PUSHER_KEY";
    
    public static final String PUSHER_ERROR = "error";
    public static final String PUSHER_CONNECTED = "connection_established";
    public static final String PUSHER_NEW_MESSAGE = "new-message";
    
    public static final String PUSHER_SUBSCRIPTION_SUCCEEDED = "pusher_internal:subscription_succeeded";
    public static final String PUSHER_SUBSCRIPTION_ERROR = "pusher_internal:subscription_error";
    
    public static final String PUSHER_MEMBER_ADDED = "pusher_internal:member_added";
    public static final String PUSHER_MEMBER_REMOVED = "pusher_internal:member_removed";
    
    /**
     * One Pusher event plus the time it is ordered by; the getters read fields from the payload's
     * "data" object and return null whenever that object or field is absent.
     */
    class Event
    {
        /**
         * The constructor changes the passed JSONObject in place: a string under "data" is
         * replaced by its parsed form, so later getJSONObject("data") calls work without a second
         * decode.
         */
        public Event(String event, String channel, Date timestamp, JSONObject data)
        {
            mEvent = event;
            mChannel = channel;
            mTimestamp = timestamp;

            try
            {
                if (data.has("data"))
                {
                    Object o = data.get("data");
                
                    if (o != null)
                    {
                        // Only string values are decoded; a value that is already a JSONObject,
                        // such as the wrapper built for history entries, is kept as is.
                        if (String.class.isInstance(o))
                        {
                            String s = (String) o;
                            
                            // A leading "[" selects array parsing and anything else is parsed as
                            // an object. For example, "[{...}]" becomes a JSONArray, while
                            // "{\"login\":\"a\"}" becomes a JSONObject.
                            if (s.startsWith("["))
                            {
                                JSONArray singleEncodedData = new JSONArray(s);
                                data.put("data", singleEncodedData);
                            }
                            
                            else
                            {
                                JSONObject singleEncodedData = new JSONObject(s);
                                data.put("data", singleEncodedData);
                            }
                        }
                    }
                }
            }
            
            catch (JSONException e)
            {
                // If parsing fails, "data" keeps the raw string, so every getter later catches a
                // JSONException and returns null.
                Log.e("CHAT", "Encountered JSON exception " + e.getMessage());
                e.printStackTrace();
            }
            
            mData = data;
        }
        
        /**
         * Checks for a top-level "login" in data first and falls back to user_info.login. If
         * neither is present, or data is not an object, it returns null.
         */
        public String getUserName()
        {
            String ret = null;
            
            try
            {
                JSONObject data = mData.getJSONObject("data");
                
                if (data.has("login"))
                {
                    ret = data.getString("login");
                }
                
                else if (data.has("user_info"))
                {
                    JSONObject userInfo = data.getJSONObject("user_info");
                    
                    if (userInfo.has("login"))
                    {
                        ret = userInfo.getString("login");
                    }
                }
            }
            
            catch (JSONException e)
            {
                Log.e("CHAT", "Retrieving user info: " + e.getMessage());
            }
            
            return ret;
        }
        
        public Date getTimestamp()
        {
            return mTimestamp;
        }
        
        public String getUserId()
        {
            String ret = null;
            
            try
            {
                JSONObject data = mData.getJSONObject("data");
                
                if (data.has("user_id"))
                {
                    ret = data.getString("user_id");
                }
            }
            
            catch (JSONException e)
            {
                Log.e("CHAT", "Retrieving user id: " + e.getMessage());
            }
            
            return ret;
        }
        
        public String getMessage()
        {
            String ret = null;
            
            try
            {
                JSONObject data = mData.getJSONObject("data");
                
                if (data.has("message"))
                {
                    ret = data.getString("message");
                }
            }
            
            catch (JSONException e)
            {
                Log.e("CHAT", "Retrieving message: " + e.getMessage());
            }
            
            return ret;
        }
        
        public String mEvent;
        public String mChannel;
        /**
         * This is the only key mEvents compares on, so it must not be null when the event is
         * queued.
         */
        public Date mTimestamp;
        public JSONObject mData;
    }
    
    public Pusher mPusher = null;
    /**
     * Listeners are held weakly so this long-lived object does not keep them alive. Cleared
     * references stay in the list and are skipped wherever get() returns null.
     */
    public ArrayList<WeakReference<PusherListener>> mPusherListeners = null;
    /**
     * Non-null only between onConnect and onDisconnect. The authorization request sends it, and
     * addPusherListener uses it to tell late listeners that the socket is already connected.
     */
    public String mPusherSocketID = null;
    
    /**
     * Set only in checkChannelSubscription, and only while connected. handleAuthorization
     * subscribes to it and history events are tagged with it, so it must be set before the token
     * reply arrives.
     */
    public String mGuildChatChannel = null;
    /**
     * Logins of members currently present. Entries are added once each, on subscription success or
     * member_added, and removed on member_removed.
     */
    public ArrayList<String> mPresent = null;
    /**
     * The channel returned by subscribe. It is reset to null on unsubscribe and disconnect so
     * stale bindings are not kept.
     */
    public Pusher.Channel mPresence = null;
    
    public ArrayList<WeakReference<GuildChatMessageObserver>> mObservers = null;
    
    public boolean mLayoutRequired = true;
    
    /**
     * Two events with equal timestamps compare as equal, so the set keeps only the first. This is
     * why unparseable history timestamps get distinct fallback values.
     */
    public TreeSet<Event> mEvents = new TreeSet<Event>(new Comparator<Event>() {
        @Override
        public int compare(Event left, Event right) {
            return left.mTimestamp.compareTo(right.mTimestamp);
        }            
    });

    /**
     * Acts in three cases: the guild channel changed to a new name; the channel was removed; or
     * the name is unchanged but no longer subscribed, as after a reconnect. In any other case it
     * returns without doing anything.
     */
    public void checkChannelSubscription()
    {
        ValorApplication application = ValorApplication.getApplication();
        String newChannel = (String) application.getDatalist().get("guild_channel");
        
        if ((newChannel != null && !newChannel.equals(mGuildChatChannel)) ||
            (newChannel == null && mGuildChatChannel != null) ||
            (newChannel != null && newChannel.equals(mGuildChatChannel) && !mPusher.isSubscribed(newChannel)))
        {
            String oldChatChannel = mGuildChatChannel; 
            
            // The old channel is left first so events from a previous guild stop arriving before
            // the new subscription starts.
            if (oldChatChannel != null &&
                mPusher.isSubscribed(oldChatChannel))
            {
                mPusher.unsubscribe(oldChatChannel);
                mPresence = null;
            }
            
            // When not connected, nothing is recorded, and the next onConnect runs this check
            // again. When newChannel is null, the old name stays in mGuildChatChannel, so later
            // calls re-enter but only unsubscribe if still subscribed.
            if (mPusher.isConnected() && newChannel != null)
            {
                mGuildChatChannel = newChannel;
                // The socket id must already be stored, which onConnect does before calling this.
                requestPresenceChannelAuthorizationToken(mPusherSocketID);
                requestChatHistory();
            }
        }
    }
    
    /**
     * Connects only when isChatEnabled passes and the data list holds a guild channel. A status of
     * kNoInit or kError triggers a connect; any other status leaves the connection alone.
     */
    public void checkConnection()
    {
        ValorApplication app = ValorApplication.getApplication();
        
        if (isChatEnabled() && app.getDatalist().containsKey("guild_channel"))
        {
            if (mPusher.getConnectionStatus() == Pusher.EConnectionStatus.kNoInit ||
                mPusher.getConnectionStatus() == Pusher.EConnectionStatus.kError)
            {
                // connect() runs on an AsyncTask because it blocks on the network and must stay
                // off the calling thread.
                AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        mPusher.connect();
                        
                        return null;
                    }
                };
                
                async.execute();
            }
        }
    }
    
    /**
     * Creating the object opens nothing; the socket opens only when checkConnection runs.
     */
    public GuildChat(Context context)
    {
        super(context);
        
        mPusher = new Pusher(PUSHER_KEY);
        mPusher.setPusherListener(this);
        
        mPusherListeners = new ArrayList<WeakReference<PusherListener>>();
        mPusherSocketID = null;
        
        mPresent = new ArrayList<String>();
        
        mObservers = new ArrayList<WeakReference<GuildChatMessageObserver>>();
        
        mLayoutRequired = true;
        mPresence = null;
        mGuildChatChannel = null;
    }
    
    /**
     * Receives the replies to the HTTP requests issued below and tells them apart by their keys.
     * The "history" key is checked first; a reply holding both "auth" and "channel_data" is a
     * token. Any other reply, and the succeeded flag, are ignored.
     */
    @Override
    public void updateData(HashMap<String, Object> data, boolean succeeded)
    {
         if (data.containsKey("history"))
        {
            // Each history entry is wrapped as { "data": entry } so it reads like a live message
            ArrayList<HashMap<String, Object>> chatHistory = (ArrayList<HashMap<String, Object>>) data.get("history");
            
            // Fallback timestamps for entries whose timestamp can't be parsed
            int fallbackTimestampMillis = 0;
            
            for (HashMap<String, Object> obj : chatHistory)
            {
                JSONObject wrapper = new JSONObject();
                
                // Builds a JSON copy of the entry, so the wrapper does not depend on the map
                // afterwards.
                JSONObject oldEventData = new JSONObject(obj);
                
                try
                {
                    wrapper.put("data", oldEventData);
                }
                
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }
                
                String timeStamp = (String) obj.get("timestamp");
                
                Date d = PMTime.dateFromChatServer(timeStamp);
                
                if (d == null)
                {
                    Log.e("GuildChat", "Couldn't parse the given timestamp (" + timeStamp + 
                                       "), intentionally creating timestamps dating back to January 1, 1970");
                    
                    // Each failed parse gets the next millisecond: the first bad entry gets 0 and
                    // the second gets 1. They stay distinct in mEvents and sort before every real
                    // date.
                    d = new Date(fallbackTimestampMillis++);
                }

                Event e = new Event(PUSHER_NEW_MESSAGE, mGuildChatChannel, d, wrapper);
                
                // Entries whose timestamp equals an event already held are dropped there without
                // notifying observers.
                handleNewMessage(e);
            }
        }
        
        else if (data.containsKey("auth") &&
                 data.containsKey("channel_data"))
        {
            String auth = (String) data.get("auth");
            String channelData = (String) data.get("channel_data");
            
            handleAuthorization(auth, channelData);
        }
    }
    
    /**
     * Must follow a token reply for the current mGuildChatChannel. It subscribes with the token
     * and binds one listener for each of the five channel events. Except for new messages, each
     * handler stamps its event with the current time.
     */
    public void handleAuthorization(String auth, String channelData)
    {
        mPresence = mPusher.subscribe(mGuildChatChannel, auth, channelData);
        
        // member-added
        mPresence.bind(PUSHER_MEMBER_ADDED, new ChannelListener()
        {
            @Override
            public void onMessage(JSONObject message)
            {
                handleMemberAdded(new Event(PUSHER_MEMBER_ADDED, mGuildChatChannel, PMTime.currentTime(), message));
            }
        });
        
        // member-removed
        mPresence.bind(PUSHER_MEMBER_REMOVED, new ChannelListener()
        {
            @Override
            public void onMessage(JSONObject message)
            {
                handleMemberRemoved(new Event(PUSHER_MEMBER_REMOVED, mGuildChatChannel, PMTime.currentTime(), message));
            }            
        });
        
        // subscription-success
        mPresence.bind(PUSHER_SUBSCRIPTION_SUCCEEDED, new ChannelListener()
        {
            @Override
            public void onMessage(JSONObject message)
            {
                handleSubscriptionSucceeded(new Event(PUSHER_SUBSCRIPTION_SUCCEEDED, mGuildChatChannel, PMTime.currentTime(), message));
            }
        });
        
        // subscription error
        mPresence.bind(PUSHER_SUBSCRIPTION_ERROR, new ChannelListener()
        {
            @Override
            public void onMessage(JSONObject message)
            {
                handleSubscriptionError(new Event(PUSHER_SUBSCRIPTION_ERROR, mGuildChatChannel, PMTime.currentTime(), message));
            }
        });
        
        // new message notification
        mPresence.bind(PUSHER_NEW_MESSAGE, new ChannelListener()
        {
            @Override
            public void onMessage(JSONObject message)
            {
                Date timeStamp = PMTime.currentTime();
                
                // The data section arrives double-encoded as a JSON string
                try
                {
                    // The payload's data field arrives as a JSON string; it is parsed here so the
                    // server's own timestamp can be read. Because the parsed object replaces the
                    // string, the Event constructor does not parse it again.
                    JSONObject data = new JSONObject(message.getString("data"));
                    message.put("data", data);
                    // If the data or the timestamp field cannot be read, the exception leaves
                    // timeStamp at the current time. A null from the parser is handled just below.
                    timeStamp = PMTime.dateFromChatServer(message.getJSONObject("data").getString("timestamp"));
                } catch (JSONException jsone)
                {
                    jsone.printStackTrace();
                }
                
                if (timeStamp == null)
                {
                    timeStamp = PMTime.currentTime();
                }
                
                handleNewMessage(new Event(PUSHER_NEW_MESSAGE, "messages", timeStamp, message));
            }
        });
    }
    
    /**
     * The identity check keeps each listener at most once. A listener added while connected gets
     * onConnect at once with the stored socket id, and that call runs while the list lock is held.
     */
    public void addPusherListener(PusherListener listener)
    {
        synchronized (mPusherListeners)
        {
            boolean alreadyAdded = false;
            
            for (WeakReference<PusherListener> ref : mPusherListeners)
            {
                if (ref.get() == listener)
                {
                    alreadyAdded = true;
                    break;
                }
            }
            
            if (!alreadyAdded)
            {
                mPusherListeners.add(new WeakReference<PusherListener>(listener));
                
                if (mPusherSocketID != null)
                {
                    listener.onConnect(mPusherSocketID);
                }
            }
        }
    }
    
    public void removePusherListener(PusherListener listener)
    {
        synchronized (mPusherListeners)
        {
        	// Matches with equals on the referent. Cleared references never match, and only the
        	// first match is removed.
        	for (int i = 0; i < mPusherListeners.size(); ++i)
            {
                if (listener.equals(mPusherListeners.get(i).get()))
                {
                    mPusherListeners.remove(i);
                    break;
                }
            }
        }
    }
    
    /**
     * Same identity check as addPusherListener, but with no replay: observers hear only events
     * that arrive after they register.
     */
    public void addGuildChatMessageObserver(GuildChatMessageObserver observer)
    {
        synchronized (mObservers)
        {
            boolean alreadyAdded = false;
            
            for (WeakReference<GuildChatMessageObserver> ref : mObservers)
            {
                if (ref.get() == observer)
                {
                    alreadyAdded = true;
                    break;
                }
            }
            
            if (!alreadyAdded)
            {
                mObservers.add(new WeakReference<GuildChatMessageObserver>(observer));
            }
        }
    }
    
    public void removeGuildChatMessageObserver(GuildChatMessageObserver observer)
    {
        synchronized (mObservers)
        {
        	// Matches with equals on the referent; only the first match is removed.
        	for (int i = 0; i < mObservers.size(); ++i)
            {
                if (observer.equals(mObservers.get(i).get()))
                {
                    mObservers.remove(i);
                    break;
                }
            }
        }
    }
    
    /** A copy taken under the list's lock, so callbacks can run while the list changes. */
    private static <T> ArrayList<T> copyOf(ArrayList<T> list)
    {
        synchronized (list)
        {
            return new ArrayList<T>(list);
        }
    }
    
    /** Returns false when the set already holds an event of that time (it is not added). */
    public boolean addToEventQueue(Event event)
    {
        synchronized (mEvents)
        {
            return mEvents.add(event);
        }
    }
    
    /**
     * Records the event, then reads the member list back as text and parses it as a JSON array. If
     * that fails, the loop below does not run and no logins are added, but observers are still
     * told.
     */
    public void handleSubscriptionSucceeded(Event event)
    {
        addToEventQueue(event);
        JSONArray data = null;
        
        try
        {
            String s = event.mData.getString("data");
            data = new JSONArray(s);
        }
        
        catch (JSONException jsone)
        {
            jsone.printStackTrace();
        }
        
        for (int i = 0; data != null && i < data.length(); ++i)
        {
            try
            {
                // An entry lacking user_info.login is logged and skipped; the remaining entries
                // are still processed.
                JSONObject logInfo = data.getJSONObject(i);
                String login = logInfo.getJSONObject("user_info").getString("login");
                
                if (!mPresent.contains(login))
                {
                    mPresent.add(login);
                }
            }
            
            catch (JSONException e)
            {
                Log.e("CHAT", e.getMessage());
            }
        }
        
        // A copy: GuildActivity removes itself from the observers when it hears of the join.
        for (WeakReference<GuildChatMessageObserver> observer : new ArrayList<WeakReference<GuildChatMessageObserver>>(mObservers))
        {
            GuildChatMessageObserver ob = observer.get();
            
            if (ob != null)
            {
                ob.OnGuildJoined(event);
            }
        }
    }
    
    public void handleMemberAdded(Event event)
    {
        addToEventQueue(event);
        // getUserName may return null when the payload lacks a login field.
        String id = event.getUserName();
        
        if (!mPresent.contains(id))
        {
            mPresent.add(id);
        }
        
        for (WeakReference<GuildChatMessageObserver> observer : copyOf(mObservers))
        {
            GuildChatMessageObserver ob = observer.get();
            
            if (ob != null)
            {
                ob.OnGuildMemberAdded(event);
            }
        }
    }
    
    public void handleMemberRemoved(Event event)
    {
        addToEventQueue(event);
        String id = event.getUserName();
        // Removes the first matching login; a login not in the list leaves it unchanged.
        mPresent.remove(id);

        for (WeakReference<GuildChatMessageObserver> observer : copyOf(mObservers))
        {
            GuildChatMessageObserver ob = observer.get();
            
            if (ob != null)
            {
                ob.OnGuildMemberRemoved(event);
            }
        }
    }
    
    public void handleNewMessage(Event event)
    {
        // A message the set already holds (history brings a pushed one again) is not told twice.
        if (!addToEventQueue(event))
        {
            return;
        }
        
        // Observers are called while the list lock is held, so adds and removes from other threads
        // wait until every observer has been told.
        synchronized (mObservers)
        {
            for (WeakReference<GuildChatMessageObserver> observer : mObservers)
            {
                GuildChatMessageObserver ob = observer.get();
                
                if (ob != null)
                {
                    ob.OnGuildMessageReceived(event);
                }
            }
        }
    }
    
    /**
     * Only logs; the event is neither queued nor passed to observers, and mPresence still holds
     * the channel returned by subscribe.
     */
    public void handleSubscriptionError(Event event)
    {
        Log.e("CHAT", "Could not subscribe to " + event.mChannel + ":" + event.mData.toString());
    }
    
    /**
     * Public word list of lowercase strings, some with digits or symbols in place of letters and a
     * few in braces. Being a public array field, its contents can be changed from outside.
     */
    public String mProfanities[] = {
            "4r5e",
            "5h1t",
            "5hit",
            "a55",
            "{anal}",
            "ar5e",
            "arrse",
            "arse",
            "ass-fucker",
            "assfucker",
            "assfukka",
            "asshole",
            "asswhole",
            "b00bs",
            "ballbag",
            "balls",
            "ballsack",
            "blowjob",
            "boiolas",
            "boobs",
            "booobs",
            "boooobs",
            "booooobs",
            "booooooobs",
            "buceta",
            "fucker",
            "buttmuch",
            "c0ck",
            "c0cksucker",
            "cawk",
            "chink",
            "{cipa}",
            "cl1t",
            "clit",
            "clit",
            "clits",
            "cnut",
            "cock",
            "cock-sucker",
            "cockface",
            "cockhead",
            "cockmunch",
            "cockmuncher",
            "cocksucker",
            "cocksuka",
            "cocksukka",
            "{cok}",
            "cokmuncher",
            "coksucka",
            "cox",
            "{cum}",
            "cunt",
            "cyalis",
            "dickhead",
            "dirsa",
            "dlck",
            "dog-fucker",
            "dogging",
            "doosh",
            "fag",
            "faggitt",
            "faggot",
            "annyfuckerfanyy",
            "fcuk",
            "fcuker",
            "fcuking",
            "feck",
            "fecker",
            "fook",
            "fooker",
            "fuck",
            "fuck",
            "fucka",
            "fucker",
            "fuckhead",
            "fuckin",
            "fucking",
            "fuckingshitmotherfucker",
            "fuckwhit",
            "fuckwit",
            "fuk",
            "fuker",
            "fukker",
            "fukkin",
            "fukwhit",
            "fukwit",
            "fux",
            "fux0r",
            "gaylord",
            "heshe",
            "hoare",
            "hoer",
            "hore",
            "jackoff",
            "jism",
            "kawk",
            "knobead",
            "knobed",
            "knobhead",
            "knobjocky",
            "knobjokey",
            "m0f0",
            "m0fo",
            "m45terbate",
            "ma5terb8",
            "ma5terbate",
            "master-bate",
            "masterb8",
            "masterbat*",
            "masterbat3",
            "masterbation",
            "masterbations",
            "masturbate",
            "mo-fo",
            "mof0",
            "mofo",
            "motherfucker",
            "motherfuckka",
            "muthafecker",
            "muthafuckker",
            "muther",
            "mutherfucker",
            "n1gga",
            "n1gger",
            "nazi",
            "nigg3r",
            "nigg4h",
            "nigga",
            "niggah",
            "niggas",
            "niggaz",
            "nigger",
            "nlgger",
            "nob jokey",
            "nobhead",
            "nobjocky",
            "nobjokey",
            "numbnuts",
            "nutsack",
            "penis",
            "penisfucker",
            "phuck",
            "pigfucker",
            "pimpis",
            "piss",
            "pissflaps",
            "porn",
            "p0rn",
            "prick",
            "pron",
            "pusse",
            "pussi",
            "pussy",
            "rimjaw",
            "rimming",
            "schlong",
            "scroat",
            "scrote",
            "scrotum",
            "sh!+",
            "sh!t",
            "sh1t",
            "shag",
            "shagger",
            "shaggin",
            "shagging",
            "shemale",
            "shi+",
            "shit",
            "shit",
            "shitdick",
            "shite",
            "shited",
            "shitey",
            "shitfuck",
            "shithead",
            "shitter",
            "slut",
            "smut",
            "snatch",
            "t1tt1e5",
            "t1tties",
            "teets",
            "teez",
            "testical",
            "testicle",
            "titfuck",
            "tits",
            "titt",
            "tittie5",
            "tittiefucker",
            "titties",
            "tittyfuck",
            "tittywank",
            "titwank",
            "tw4t",
            "twat",
            "twathead",
            "twatty",
            "twunt",
            "twunter",
            "wank",
            "wanker",
            "wanky",
            "whoar",
            "whore",
            "willies",
            "willy"
    };

    /**
     * Needs mGuildChatChannel to be set, and only logs otherwise. The reply reaches updateData as
     * "auth" and "channel_data", which drives the subscription.
     */
    public void requestPresenceChannelAuthorizationToken(String socketID)
    {
        if (mGuildChatChannel == null)
        {
            Log.e("CHAT", "Tried to request presence channel authorization token without a guild chat channel");
        }
        
        else
        {
            HashMap<String, Object> body = new HashMap<String, Object>();
            
            ValorApplication application = ValorApplication.getApplication();

            String wid = ValorApplication.getSavedWID();

            // The stored serial is sent as the user id; empty strings stand in for missing
            // settings.
            String uid = application.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("serial", "");
            
            SharedPreferences settings = application.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            
            // Paths are joined by simple concatenation, so base_server must end in "/". For
            // example, a base of X/ produces X/chat/auth?user_id=... with the five values in this
            // order.
            String urlPath = String.format("%schat/auth?user_id=%s&wid=%s&game_name=Valor&channel_name=%s&socket_id=%s",
                                           settings.getString("base_server", ""),
                                           uid,
                                           wid,
                                           mGuildChatChannel,
                                           socketID);

            Connection getPresenceAuthorization = new Connection(this, "", urlPath, body);
            getPresenceAuthorization.execute();
        }
    }
    
    /**
     * Asks for the history of the channel named in the data list, which checkChannelSubscription
     * has just copied into mGuildChatChannel. The reply goes to the application's GuildChat
     * through updateData under the "history" key.
     */
    public void requestChatHistory()
    {
        ValorApplication application = ValorApplication.getApplication();
        
        // Without a registered GuildChat, no request is made and there is nowhere to deliver a
        // reply.
        if (application.getGuildChat() != null)
        {
            HashMap<String, Object> body = new HashMap<String, Object>();
            String chatChannel = (String) application.getDatalist().get("guild_channel");
            body.put("channel_name", chatChannel);
            // This GuildChat has no activity to read the settings from, so the URL is whole here.
            String url = application.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("base_server", "") + "chat/history";
            Connection connection = new Connection(application.getGuildChat(), "", url, body);
            
            // Queued at background priority
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
        }
    }
    
	/**
	 * Unsubscribes the current channel before disconnecting, then clears mPresence. The socket id
	 * is left for onDisconnect to clear.
	 */
	public void shutdownChat()
	{
		mPusher.unsubscribe(mGuildChatChannel);
		mPusher.disconnect();
		mPresence = null;
	}
	
	/**
	 * Both sides must agree. The server side needs chat_enabled true and char_gid above 0; for
	 * example, chat_enabled true with char_gid 0 gives false. The client side needs
	 * GuildChatActivity present and enabled in the manifest and a guild with a non-empty name.
	 */
	public static boolean isChatEnabled()
	{
		boolean serverIsOKWithGuildChat     = false;
		boolean clientIsOKWithGuildChat     = false;
		boolean disabledFromAndroidManifest = false;
		boolean isChatEnabled               = false;
		
		ValorApplication application = ValorApplication.getApplication();
        
        try
        {
        	ComponentName componentName = new ComponentName(application, com.brimevio.valor.GuildChatActivity.class);
        	
        	// A missing activity and a disabled one are treated alike, and either turns chat off.
        	ActivityInfo info = application.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
        	
        	if (!info.enabled)
        	{
        	    disabledFromAndroidManifest = true;
        	}
        }
        
        catch (PackageManager.NameNotFoundException e)
        {
        	disabledFromAndroidManifest = true;
        }
        
        // A missing key defaults to 0 here and to false below, so absent server data disables
        // chat.
        Integer char_gid = 0;
        
        if (application.getDatalist().containsKey("char_gid"))
        {
        	char_gid = (Integer) application.getDatalist().get("char_gid");
        }
        
    	boolean chat_enabled = false;
    	
    	if (application.getDatalist().containsKey("chat_enabled"))
    	{
    		chat_enabled = (Boolean) application.getDatalist().get("chat_enabled");
    	}
    	
    	if (chat_enabled && char_gid > 0)
    	{
    		serverIsOKWithGuildChat = true;
    	}
    	
		GuildModel guildModel = application.getUser_2().getGuildModel();
		
		if (!disabledFromAndroidManifest &&
    		guildModel != null &&
    		guildModel.getGuildName() != null &&
    		guildModel.getGuildName().length() > 0)
    	{
    		clientIsOKWithGuildChat = true;
    	}
        
    	isChatEnabled = (clientIsOKWithGuildChat && serverIsOKWithGuildChat);
    	
    	return isChatEnabled;
	}

	@Override
	public void onConnect(String socketId)
	{
	    mPusherSocketID = socketId;
	    
	    for (WeakReference<PusherListener> listener : copyOf(mPusherListeners))
	    {
	        PusherListener l = listener.get();
	        
	        if (l != null)
	        {
	            l.onConnect(socketId);
	        }
	    }
	    
	    checkChannelSubscription();
    }

    @Override
    public void onMessage(JSONObject message)
    {
        for (WeakReference<PusherListener> listener : copyOf(mPusherListeners))
        {
            PusherListener l = listener.get();
            
            if (l != null)
            {
                l.onMessage(message);
            }
        }
    }

    @Override
    public void onDisconnect()
    {
        mPusherSocketID = null;
        mPresence = null;
        
        for (WeakReference<PusherListener> listener : copyOf(mPusherListeners))
        {
            PusherListener l = listener.get();
            
            if (l != null)
            {
                l.onDisconnect();
            }
        }
        
        checkConnection();
    }
}
