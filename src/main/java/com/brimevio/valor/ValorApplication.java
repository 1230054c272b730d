/*
 * Application subclass that sets up process-wide services at launch and then serves as a static
 * hub that other code reaches through getApplication(). onCreate starts crash reporting, caches,
 * sound, tutorial and tracking, writes a persistent device serial and version info into the
 * "Settings" preferences, and creates the DataSource that owns the models. connectionAction feeds
 * each server response into flags, the DataSource, notifications, the server-time offset and
 * tutorial state, and the model getters read back from that DataSource. Music and guild chat are
 * paused and resumed under hibernate flags, and changeWorld resets world-specific state when the
 * saved world id changes.
 */
package com.brimevio.valor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.brimevio.valor_utils.FlagManager;
import com.brimevio.valor_utils.SettingsManager;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY",
	mode = ReportingInteractionMode.TOAST,
	resToastText = R.string.crash_toast_text, // optional, displayed as soon as the crash occurs, before collecting data which can take a few seconds
	resDialogText = R.string.crash_dialog_text,
	resNotifIcon = android.R.drawable.stat_notify_error, // optional. default is a warning sign
	resNotifTitle = R.string.crash_notif_title,
	resNotifText = R.string.crash_notif_text,
	resNotifTickerText = R.string.crash_notif_ticker_text,
	resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
	resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
	resDialogOkToast = R.string.crash_dialog_ok_toast,
	resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
	sharedPreferencesName = "Settings",
	sharedPreferencesMode = Context.MODE_PRIVATE,
	customReportContent = {
			ReportField.APP_VERSION_CODE,
			ReportField.APP_VERSION_NAME,
			ReportField.PHONE_MODEL,
			ReportField.ANDROID_VERSION,
			ReportField.TOTAL_MEM_SIZE,
			ReportField.AVAILABLE_MEM_SIZE,
			ReportField.CUSTOM_DATA,
			ReportField.IS_SILENT,
			ReportField.STACK_TRACE,
			ReportField.USER_COMMENT,
			ReportField.USER_APP_START_DATE,
			ReportField.USER_CRASH_DATE,
			ReportField.DUMPSYS_MEMINFO,
	}
	)
public class ValorApplication extends Application {
	
	// Assigned in onCreate; the static helpers such as showGCO, getMarketRelease and
	// threadedAsyncTaskManager go through it, so they depend on onCreate having run.
	private static ValorApplication sValorApplication = null;
	
	private DataSource mDataSource;
	
	// global task manager for caching
	private ThreadedAsyncTaskManager mCachingTaskManager;
	
	// These lists outlive single responses and are handed to ValorNotification each time a
	// response carries queue_hq or beginners_protection_on.
	private ArrayList<Runnable> mBuildingQueueRunnables = new ArrayList<Runnable>();
	private ArrayList<Runnable> mBeginnerProtectionRunnables = new ArrayList<Runnable>();
	
	// for music
	boolean shouldHibernateBackgroundMusic = true;
	// for guild chat
	boolean shouldHibernateBackgroundGuildChat = true;
	private GuildChat mGuildChat;
	public boolean countStart = true;
	public boolean inWorld = false;
	public String lastWorld = "0";
	
	private TutorialManager mTutorialManager;
	
	public PMActivity currentActivity = null;
	
	public long hibernateTime = -1;
	
	public static void setApplication(ValorApplication valorApplication) {
		sValorApplication = valorApplication;
	}
	
	public static ValorApplication getApplication() {
		return sValorApplication;
	}
	
	// Returns false whenever CompatibilityTester.showGCO is off; otherwise it returns the "gco_on"
	// preference, which is true when never saved.
	public static boolean showGCO() {
		boolean show = false;
		if (CompatibilityTester.showGCO) {
			SharedPreferences settings = getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			show = settings.getBoolean("gco_on", true);
		}
		return show;
	}
	
	@Override
	public void onCreate() {
		// Flurry's uncaught-exception capture is switched off and ACRA is initialised before the
		// rest of startup, so crashes in the later steps reach ACRA.
		FlurryAgent.setCaptureUncaughtExceptions(false);
		ACRA.init(this);
		super.onCreate();
		ImageManager.initCache(this);
		ValorApplication.setApplication(this);
		SoundManager.init(this);
		Tutorial.init(this);
		
		AppsFlyerLib.sendTracking(this, "YOUR_APPSFLYER_DEV_KEY");
		
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		Editor preferencesEditor = settings.edit();
		// getIdentifier returns 0 when the build defines no enable_crash_reports bool. If the
		// resource exists, it overrides acra.enable on every launch; if not, acra.enable is set to
		// true only when no value has been stored yet.
		int crashReportFlagId = this.getResources().getIdentifier("enable_crash_reports", "bool", this.getPackageName());
		if (crashReportFlagId > 0) {
			boolean enableCrashReporting = this.getResources().getBoolean(crashReportFlagId);
			preferencesEditor.putBoolean("acra.enable", enableCrashReporting);
		} else if (!settings.contains("acra.enable")) {
			preferencesEditor.putBoolean("acra.enable", true);
		}
		
		// Save serial information if not already saved
		if (!settings.contains("serial")) {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, androidId;
			tmDevice = tm.getDeviceId();
			androidId = Settings.System.getString(super.getContentResolver(), Settings.System.ANDROID_ID);
			String deviceUniqueIdentifier = tmDevice;
			if (deviceUniqueIdentifier != null && (deviceUniqueIdentifier.contains("*") || deviceUniqueIdentifier.contains("000000"))) deviceUniqueIdentifier = null;
			if (deviceUniqueIdentifier == null) {
				deviceUniqueIdentifier = androidId;
				if ("9774d56d682e549c".equals(deviceUniqueIdentifier)) deviceUniqueIdentifier = null;
			}
			if (deviceUniqueIdentifier == null) {
				deviceUniqueIdentifier = UUID.randomUUID().toString();
				deviceUniqueIdentifier = deviceUniqueIdentifier.replaceAll("-", "h");
			}
			while (deviceUniqueIdentifier.length() < 40) {
				deviceUniqueIdentifier += "h";
			}
			if (tmDevice != null) preferencesEditor.putString("device_id", tmDevice);
			if (androidId != null) preferencesEditor.putString("android_id", androidId);
			preferencesEditor.putString("serial", deviceUniqueIdentifier);
		}
		
		// The editor is committed first, so on the launch that first generates the serial these
		// reads see the new values.
		preferencesEditor.commit();
		ErrorReporter.getInstance().putCustomData("serial", settings.getString("serial", ""));
		ErrorReporter.getInstance().putCustomData("android_id", settings.getString("android_id", ""));
		
		// "Amazon" and "GooglePlay" manifest values are tagged by name; any other value is
		// reported as "unknown".
		if (getMarketRelease() == MarketType.AMAZON) {
			ErrorReporter.getInstance().putCustomData("market_type", "amazon");
		} else if (getMarketRelease() == MarketType.GOOGLEPLAY) {
			ErrorReporter.getInstance().putCustomData("market_type", "google_play");
		} else {
			ErrorReporter.getInstance().putCustomData("market_type", "unknown");
		}
		
		
		// build several standard compat defaults
		CompatibilityTester.init(this);
		CompatibilityTester.printDeviceInfo();
		
		
		// Init the threaded manager for caching and stuff
		mCachingTaskManager = new ThreadedAsyncTaskManager(null);

		// connectionAction and every model getter below dereference this DataSource, so they need
		// onCreate to have reached this point.
		setDataSource(new DataSource(this));

		PackageManager pm = getPackageManager();
		PackageInfo info;

		try {
			info = pm.getPackageInfo(this.getPackageName(), 0);

			int oldVersionCode = settings.getInt("current_version_code", 0);
			String oldVersionName = settings.getString("current_version_name", "");
			int currentVersionCode = info.versionCode;
			String currentVersionName = info.versionName;
			// Fires when either the code or the name differs from the saved one. On a first
			// install the saved values are 0 and "", so the translation defaults and initial flag
			// values are applied then as well.
			if (currentVersionCode != oldVersionCode || !currentVersionName.equals(oldVersionName)) {
				// perform updates for version change
				Translator.translationDefaults();
				FlagManager.setInitialValues();
				
				//Save current version
				preferencesEditor.putInt("current_version_code", currentVersionCode);
				preferencesEditor.putString("current_version_name", currentVersionName);
			}
		} catch (NameNotFoundException nnfex) {
			nnfex.printStackTrace();
		}
		// This commit saves the edits made since the earlier commit, including the version.
		preferencesEditor.commit();
		
		
		Translator.translationDefaults();
		
		mTutorialManager = new TutorialManager();
	}

	
	// Does nothing unless the "music" preference is on (it defaults to true). A positive rsrc
	// stops the current track and loads that resource. An rsrc of 0 or less keeps the loaded track
	// and only updates looping before playing.
	public void playMusic(int rsrc, boolean loop) {
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		boolean playMusic = settings.getBoolean("music", true);
		
		if (playMusic) {
			if (rsrc > 0) {
				MusicManager.stop();
				MusicManager.init(this, rsrc);
			}
			MusicManager.setLooping(loop);
			MusicManager.play();
		}
	}
	
	// Any exception while reading Wi-Fi info is swallowed, so the result may be null.
	public String getMacAddress(){
		
		String mac = null;
		
		try{
	  
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			mac = wInfo.getMacAddress();
		}
	    catch(Exception e){
	    	
	    }
	     
	    return mac;
	 
	}
	
	static enum MarketType {AMAZON, GOOGLEPLAY};
	
	private static MarketType mMarketType;
	// Reads the "market_type" manifest meta-data and caches the result in mMarketType. Any value
	// other than "Amazon" or "GooglePlay" yields null, and because null is what gets stored, the
	// lookup runs again on the next call.
	public static MarketType getMarketRelease() {
		
		MarketType rv;
		
		if (mMarketType != null) {
			rv = mMarketType;
		} else {
		
			rv = null;
			ApplicationInfo ai = null;
			
			try {
				ValorApplication app = ValorApplication.getApplication();
				PackageManager pm = app.getPackageManager();
				ai = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			
			} catch (NameNotFoundException nnfex) {
				nnfex.printStackTrace();
			}
			
			// market is read from the "market_type" manifest meta-data
			String mtype = ai.metaData.get("market_type").toString();
			
			if (mtype.equals("Amazon")) {
				rv = MarketType.AMAZON;
			} else if (mtype.equals("GooglePlay"))  {
				rv = MarketType.GOOGLEPLAY;
			}
			
			mMarketType = rv;
		}
		
		return rv;
	}
	
	// When shouldHibernateBackgroundMusic is false, the pause is skipped and hibernateTime keeps
	// its old value, which is -1 before any pause.
	public void pauseBackgroundMusic() {
		if (shouldHibernateBackgroundMusic) {
			MusicManager.pause();
			hibernateTime = System.currentTimeMillis();
		}
	}
	
	// Sets the hibernate flag back to true for the next pause. It plays through MusicManager
	// without loading a track, and only when the "music" preference is on.
	public void resumeBackgroundMusic() {
		shouldHibernateBackgroundMusic = true;
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		boolean playMusic = settings.getBoolean("music", true);
		if (playMusic) {
			MusicManager.play();
		}
	}
	
	// Shuts chat down but keeps the GuildChat object, so resumeBackgroundGuildChat can reconnect
	// the same instance through thawChat.
	public void pauseBackgroundGuildChat() {
		
		if (shouldHibernateBackgroundGuildChat && mGuildChat != null) {
			mGuildChat.shutdownChat();
		}
		
	}
	
	public void resumeBackgroundGuildChat() {
		shouldHibernateBackgroundGuildChat = true;
		thawChat();
	}
	
	// === DATA SOURCE ===
	public void setDataSource(DataSource ds) {
		mDataSource = ds;
	}

	public DataSource getDataSource() {
		return mDataSource;
	}
	
	// === Threaded task manager for threading =======
	public static ThreadedAsyncTaskManager threadedAsyncTaskManager() {
		
		return getApplication().getThreadedAsyncTaskManager();
	}
	
	public ThreadedAsyncTaskManager getThreadedAsyncTaskManager(){
		
		return mCachingTaskManager;
	}
	
	//------ CONTROL
	
	public void connectionAction(HashMap<String, Object> response) {
		// A null response is ignored. The translations and help entries are removed from the
		// caller's own map before the DataSource processes it, so processServerResponse never sees
		// them.
		if (response != null) {
			// drop keys not handled here
			response.remove("translations");
			response.remove("help");
			
			// Prepare config flags
			if (response.containsKey("config")) {
				// Config flags are applied before the models are processed; the value must be a
				// HashMap<String, Object> or the cast throws.
				HashMap<String, Object> info = (HashMap<String, Object>)response.get("config");
				FlagManager.setValues(info);
			}
			// Prepare model objects
			getDataSource().processServerResponse(response);
			
			ArrayList<HashMap<String, Object>> queueDataList = (ArrayList<HashMap<String, Object>>)response.get("queue_hq");
			if (queueDataList != null) {
				ValorNotification.setupQueueNotification(this, mBuildingQueueRunnables, queueDataList);
			}
			if (response.containsKey("beginners_protection_on")) {
				ValorNotification.setupBeginnersNotification(this, mBeginnerProtectionRunnables, response);
			}
			if (response.get("current_server_time")!= null){
				Date serverDate = PMTime.dateFromServer((String)response.get("current_server_time"));
				long serverTime = serverDate.getTime();
				long appTime = System.currentTimeMillis();
			
				// The offset is server time minus device time; a server clock 5,000 ms ahead of
				// the device stores +5000.
				long delta = serverTime - appTime;
				PMTime.timeDelta = delta;
			}
			Object tutorialCompleted = response.get("tutorial_complete");
			if (tutorialCompleted != null){
				// The value's string form must parse as an integer. Anything above 0, such as "1",
				// marks the tutorial complete, and a non-numeric string throws
				// NumberFormatException.
				Tutorial.setComplete(Integer.parseInt(tutorialCompleted.toString()) > 0);
			}
			
			HashMap<String, HashMap<String, Object>> stepsInfo = (HashMap<String, HashMap<String, Object>>) response.get("tutorial_client");
			if (stepsInfo != null){
				Tutorial.setStepsInfo(stepsInfo);
			}
			
			ArrayList<Object> order = (ArrayList<Object>) response.get("tutorial_order");
			if (order != null){
				Tutorial.setOrder(order);
			}
			
		}
	}
	
	// Falls back to kNone when there is no datalist; otherwise the "offerwall" entry, possibly
	// null, is mapped by OfferWallActivity.getProvider.
	public EOfferWallProvider getCurrentProvider() {
		EOfferWallProvider currentProvider = EOfferWallProvider.kNone;
		if(getDatalist()!=null){
			String offerwall = (String) getDatalist().get("offerwall");
			currentProvider = OfferWallActivity.getProvider(offerwall);
		}
		return currentProvider;
	}
	
	public GuildChat getGuildChat(){
		return mGuildChat;
	}
	
	/*
	 * --- Models for DataSource
	 */
	public CityModel getCityModel() {
		return getDataSource().mCityModel;
	}

	public NotificationsModel getNotificationsModel() {
		return getDataSource().mNotificationsModel;
	}

	public MapModel getMapModel() {
		return getDataSource().mMapModel;
	}

	public User getUser_2() {
		return getDataSource().mUser;
	}

	public World getWorld(){
		return getDataSource().mWorld;
	}
	public HashMap<String, Object> getDatalist(){
		return getDataSource().datalist;
	}


	public void onEnterWorld(){
	}

	// Looks only at the topmost task: returns true when its top activity belongs to another
	// package, and false when it is this app or no task is returned.
	protected boolean isApplicationInBackground() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List< RunningTaskInfo > taskList = am.getRunningTasks(1);
		if (!taskList.isEmpty()) {
			ComponentName topActivity = taskList.get(0).topActivity;
			if (!topActivity.getPackageName().equals(this.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	// After this, the next thawChat builds a fresh GuildChat.
	public void onLeaveWorld(){
		
		if (mGuildChat != null) {
			mGuildChat.shutdownChat();
			mGuildChat = null;

		}
		getDatalist().remove("guild_channel");
	}

	// With chat enabled, it creates the GuildChat on first use, then reconnects if the Pusher
	// connection is down or otherwise rechecks the channel subscription. With chat disabled, any
	// existing chat is shut down and dropped.
	public void thawChat() {

		if (GuildChat.isChatEnabled()) {
			if (mGuildChat == null) {
				mGuildChat = new GuildChat(null);
			}
			if (!mGuildChat.mPusher.isConnected()) {
				mGuildChat.checkConnection();
			} else {
				mGuildChat.checkChannelSubscription();
			}
		} else if (mGuildChat !=null) {
			mGuildChat.shutdownChat();
			mGuildChat = null;
		}
	}

	// The saved world id may be stored as a string or an int.
	public static String getSavedWID(){
		// A null or blank stored string reads as "0". On a ClassCastException the key is read as
		// an int instead, so a stored 12 comes back as "12".
		String value;
		try{
		value = SettingsManager.stringForKey("wid");
		if(value == null || value.trim().equals("")){
			value = "0";
		}}catch (ClassCastException cce){	
			value = Integer.toString(SettingsManager.intForKey("wid"));	
		}
		return value;
	}

	public boolean changeWorld(String wid) {
		
		String old_wid = getSavedWID();
		// A null wid never counts as a change. Because a blank saved id reads as "0", calling with
		// "0" when nothing is saved is also no change.
		boolean changed = (wid != null && (old_wid==null || !old_wid.equals(wid)));
		
		// The new id is saved as a string, then the tutorial manager, the world data and the map
		// flag are all reset.
		if (changed) {
			// Then reset the wid in the shared prefs
			SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
			Editor spe = sp.edit();
			spe.putString("wid", wid);
			spe.commit();
			
			mTutorialManager = new TutorialManager();
			
			getDataSource().setupWorld();
			PMActivity.needNewMap = true;
		}

		return changed;
	}

	public String getModelCacheDir() {
		return getCacheDir().toString();
	}

	public TutorialManager getTutorialManager() {
		return mTutorialManager;
	}

}
