/*
 * Builds one JSON POST request and runs it on an AsyncTask, then hands the parsed reply to an
 * Adapter or a PMActivity on the UI thread. The constructor merges the caller's body with the
 * saved wid, the city's vid, the last notification poll and device fields, and keeps the result in
 * json and mPost. ConnectionManager queues these objects and runs them; onPostExecute calls back
 * into it to free the slot. A reply that carries process_id does not reach the caller; instead a
 * follow-up request replaces this one after one second, for up to five follow-ups. Each instance
 * builds its own HttpClient and shuts it down when it finishes or is cancelled.
 */
package com.brimevio.valor;

import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brimevio.valor_utils.Translator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends AsyncTask<Void, Void, Void>
{
	/**
	 * Per-request client built in constructConnection and shut down in onPostExecute or
	 * onCancelled; sClient only points at the most recently built client and is cleared along with
	 * it.
	 */
	private HttpClient mClient;
	private static HttpClient sClient;
	private HttpPost mPost;

	/**
	 * serial and referrerString come from the "Settings" preferences; json holds the full request
	 * body, including the device fields that mBody lacks.
	 */
	private String serial;
	private String referrerString;
	private JSONObject json;
	
	/**
	 * Copied from the finished JSON so that equals and ConnectionManager's priority rule can
	 * compare requests without parsing the body again.
	 */
	String mUrl;
	String mWid;
	public int mVid = 0;
	long time = 0L;
	
	/**
	 * Caller's body plus the injected wid, vid and last_notification_poll; equals compares it, and
	 * processManagerCheck copies it into follow-up requests.
	 */
	public HashMap<String, Object> mBody;
	
	@SuppressWarnings("unused")
	protected String response;
	/**
	 * Parsed reply, or a map holding only "Error" when the request failed; onPostExecute adds the
	 * request body under "body" before delivering it.
	 */
	protected HashMap<String, Object> mResponse;
	/**
	 * When false, only the raw string in response is kept, and mResponse stays null unless an
	 * error fills it.
	 */
	protected boolean parseToHash = true;
	
	protected final PMActivity mCallingActivity;
	protected Adapter mAdapter;
	
	
//	Creates a HttpClient backed by a thread-safe connection manager
	private static HttpClient getHttpClient()
	{
		// Allows up to 10 pooled connections per route and in total, waits up to 10 s for a free
		// pooled connection, and up to 10 s to connect.
		final HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute()
		{
			@Override
			public int getMaxForRoute(final HttpRoute route)
			{
				return 10;
			}
		});
		ConnManagerParams.setTimeout(params, 10000);
		ConnManagerParams.setMaxTotalConnections(params, 10);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpProtocolParams.setUserAgent(params, "Android");
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		sClient = new DefaultHttpClient(cm, params);
		// Turns off Expect: 100-continue, so the JSON body goes out with the headers instead of
		// waiting for an interim reply.
		HttpProtocolParams.setUseExpectContinue(sClient.getParams(), false);
		return sClient;
	}
	
	public Connection(Adapter adapter, String rootUrl, String url, HashMap<String, Object> body)
	{
		mAdapter = adapter;
		// mCallingActivity must be set before appendURL runs, because appendURL reads preferences
		// through it.
		mCallingActivity = adapter.mCallingActivity;
		
		constructConnection(appendURL(rootUrl, url), body);
	}
	
	public Connection(PMActivity callingActivity, String rootUrl, String url, HashMap<String, Object> body)
	{
		mCallingActivity = callingActivity;
		constructConnection(appendURL(rootUrl, url), body);
	}
	
	/**
	 * rootUrl is a preference key, not a URL: the base stored under it in "Settings" is prefixed,
	 * falling back to the BASE_URL resource. For example, ("base_server", "village/get") gives
	 * base + "village/get". A null or blank rootUrl returns url unchanged.
	 */
	private String appendURL(String rootUrl, String url)
	{
		if(rootUrl != null && !rootUrl.trim().equals(""))
		{
	        SharedPreferences settings = mCallingActivity.getSharedPreferences("Settings", 0);
	        String base = settings.getString(rootUrl, mCallingActivity.getString(R.string.BASE_URL));
	        url = base + url;
		}
		
		return url;
	}
	
	private void constructConnection(String url, HashMap<String, Object> body)
	{


		ValorApplication application = ValorApplication.getApplication();
		//	Obtains serial to be inserted into the connection's JSON
        SharedPreferences settings = application.getSharedPreferences("Settings", 0);
        mClient = getHttpClient();
		
        
		if(url != null)
		{
			// Only spaces are percent-encoded; every other character passes through as given.
			url = url.replaceAll(" ", "%20");
		}
    
		if(body == null)
		{	
			body = new HashMap<String, Object>();
		}
		
		// A wid supplied by the caller wins; the saved wid is added only when "Settings" has a
		// "wid" entry.
		boolean overrideWid = (body != null && body.containsKey("wid")); 

		//	Inserts wid into body if connection creator does not override it
		if(settings.contains("wid") && !overrideWid)
		{
			String wid = ValorApplication.getSavedWID();
			body.put("wid", wid);
		}
		
		// inserts vid into body if it isn't overridden
		if(!body.containsKey("vid"))
		{
			// mVID must hold an integer string here, since parseInt throws otherwise; a vid of 0
			// or less is left out of the body.
			int vid = Integer.parseInt((String)application.getCityModel().getProperty("mVID"));
			if(vid > 0)
			{
				body.put("vid", vid);
			}
		}
		

		// inserts last_notification_poll value (entire JSON) into body if it exists
		Object notificationLastUpdated = application.getNotificationsModel().getProperty("mLastUpdated");
		if(notificationLastUpdated != null)
		{
			// The whole mLastUpdated value is sent as-is, so the server can compare against the
			// previous poll.
			body.put("last_notification_poll", notificationLastUpdated);
		}
	
		this.mBody = body;
		
		serial = settings.getString("serial", "");
		referrerString = settings.getString("referrer_id", "");
		String androidID = settings.getString("android_id", null);
		String deviceID = settings.getString("device_id", null);
		
		//	Insert serial and creation of request to client
		try
		{			
			
			if(body != null)
			{
				json = new JSONObject(body);
			}
			else
			{
				json = new JSONObject();
			}
		
			// Device and build fields go into json only, so they are not part of mBody and play no
			// part in equals.
			json.put("serial", serial);
			json.put("game_name", "Valor");
			json.put("version", "1.8.1");
			json.put("device_type", "android");
			json.put("referrer", referrerString);
		
			// Fallback version name, used only when the package lookup throws.
			String app_ver = "1.1.2";
			try
			{
				app_ver = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			json.put("android_version", app_ver);
			
			if(androidID != null)
			{
				json.put("android_id", androidID);
			}

			if(deviceID != null)
			{
				json.put("device_id", deviceID);
			}
			
			// Reads the ad wall flag from the manifest meta-data
			PackageItemInfo metaInfo = null;
			try
			{
				ValorApplication app = ValorApplication.getApplication();
				metaInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(),PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException nnfex)
            {
                    nnfex.printStackTrace();
            }
			
			// enable_ad_wall defaults to true when the manifest does not set it. The offerwall
			// code goes only with village/get requests and only once per sNeedsNewOfferWall flag,
			// because the flag is cleared right after the code is added.
			boolean enableAdWall = metaInfo.metaData.getBoolean("enable_ad_wall", true);
            if(url.endsWith("village/get") && enableAdWall && EOfferWallProvider.sNeedsNewOfferWall)
            {
            	EOfferWallProvider provider = ValorApplication.getApplication().getCurrentProvider();
            	json.put("offerwall",provider.mCode);
            	EOfferWallProvider.sNeedsNewOfferWall = false;
            }
			
			// Market type string specifying the market where Valor was downloaded from
			if ( ValorApplication.getApplication() != null )
			{
				// Any market type other than these two leaves market_type out.
				if ( ValorApplication.getApplication().getMarketRelease() == ValorApplication.MarketType.AMAZON )
					json.put( "market_type", "amazon" );
				else if ( ValorApplication.getApplication().getMarketRelease() == ValorApplication.MarketType.GOOGLEPLAY )
					json.put( "market_type", "google_play" );
			}
			
			if ( CompatibilityTester.device_model_product != null )
				json.put( "device_model", CompatibilityTester.device_model_product ); // Device make / model
			
			String currentAPIVersion = android.os.Build.VERSION.RELEASE;
			if ( currentAPIVersion != null )
				json.put( "device_os", currentAPIVersion ); // Device operating system release ( ex: 2.2.1, 2.3.6, 4.0.3 )
			
			// Insert MAC address, if available
			if ( ValorApplication.getApplication() != null )
			{
				String mac_address = ValorApplication.getApplication().getMacAddress();
				if ( mac_address != null )
					json.put( "mac_address", mac_address );				
			}


		
			// The request body is the JSON text as UTF-8 bytes, and the Accept header asks for a
			// JSON reply.
			mPost = new HttpPost(url);
			ByteArrayEntity baEntity = new ByteArrayEntity(json.toString().getBytes("UTF8"));
			baEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
			mPost.setEntity(baEntity);
			mPost.setHeader("Accept", "application/json");

			// These are assigned only when every step above succeeded; an exception above leaves
			// mUrl and mPost as they were.
			mUrl = url;
			
			if(json.has("wid"))
			{
				// vid was stored as an int, so getInt returns it directly; wid is expected to be a
				// String.
				mWid = (String)json.get("wid");
			}
			
			if(json.has("vid"))
			{
				mVid = json.getInt("vid");
			}
		}
		catch (JSONException e)
		{
			Log.e("CONNECTIONERROR", json.toString());
			e.printStackTrace();
		} catch (UnsupportedEncodingException e)
		{
			Log.e("DEBUG", "UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds hash as a nested object under key and rebuilds the entity so the POST carries the
	 * change; it takes effect only if called before the task executes. mBody is not updated, so
	 * equals and process polling do not see the added key.
	 */
	public void putHashInJSON (String key, HashMap<String, Object> hash) throws JSONException
	{
		JSONObject insertionJSON;
		try
		{
			insertionJSON = new JSONObject(hash);
			
			json.put(key, insertionJSON);
			
			ByteArrayEntity baEntity = new ByteArrayEntity(json.toString().getBytes("UTF8"));
			baEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
			mPost.setEntity(baEntity);
			
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw e;
		} catch (UnsupportedEncodingException e)
		{
			Log.e("DEBUG", "UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	protected HashMap<String, Object> getData()
	{
		return mBody;
	}
	
	/**
	 * Tolerates unquoted control characters. Malformed JSON, or a document that maps to null,
	 * yields an empty map instead of an exception; any other IOException goes to the caller, which
	 * in doInBackground becomes the connection-error message.
	 */
	public static HashMap<String, Object> parseJSONStringToHashMap(String jsonString) throws IOException
	{
		HashMap<String, Object> rv = null;
		JsonFactory f = new JsonFactory();
		f.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS,true);
        ObjectMapper mapper = new ObjectMapper(f);
        TypeReference<HashMap<String,Object>> typeRef 
                = new TypeReference<HashMap<String,Object>>() {};
        try
		{
			rv = mapper.readValue(jsonString, typeRef);
		} catch (JsonParseException e)
		{
			e.printStackTrace();
		} catch (JsonMappingException e)
		{
			e.printStackTrace();
		}
		if(rv == null)
		{
			rv = new HashMap<String, Object>();
		}
		
		return rv;

	}
	
	@Override
	protected void onCancelled()
	{
		// Aborting the in-flight request first stops execute from waiting on it before the pool is
		// shut down.
		mPost.abort();
		if(mClient != null)
		{
			mClient.getConnectionManager().shutdown();
		}
		super.onCancelled();
	}
	
	
	/**
	 * send does the actual calls to the server and gets the objects back that it sends along to parsing
	 */
	@Override
	protected Void doInBackground(Void... params)
	{

		try
		{
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for status codes below 300 and throws
			// HttpResponseException otherwise, which sends a 500 reply to the first catch below.
			response = mClient.execute(mPost, responseHandler);

			if(parseToHash)
			{
				mResponse = parseJSONStringToHashMap(response);
			}
		} catch (HttpResponseException e)
		{
			Log.e("DEBUG", "HttpResponseException: " + e.getMessage());
			e.printStackTrace();
	
			
			if(mResponse == null)
				mResponse = new HashMap<String, Object>();
			
			// Failures reach the activity or adapter only as an "Error" entry holding a translated
			// message, never as an exception.
			mResponse.put("Error", Translator.translate("There was an error connecting to our servers. Please try again later."));
		} catch (IOException e)
		{
			Log.e("DEBUG", "IOException: " + e.getMessage());
			e.printStackTrace();
			
			if(mResponse == null)
				mResponse = new HashMap<String, Object>();
			
			mResponse.put("Error", Translator.translate("Please Check Your Internet Connection"));
		}
		
		return null;
	}
	
	/**
	 * Returns true when the reply asked for polling and a follow-up was scheduled, which tells
	 * onPostExecute to deliver nothing. putAll runs after the new process_id is put, so a
	 * process_id or process_attempts already in mBody from an earlier poll takes precedence.
	 */
	protected boolean processManagerCheck()
	{
		if(mResponse != null && mCallingActivity != null)
		{
			Object processID = mResponse.get("process_id");
			if(processID != null)
			{
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("process_id", processID);
				body.putAll(mBody);
				
				// Attempts go 0, 1, 2, 3, 4 across successive polls; when the count reaches 5, the
				// error below is delivered, so at most five follow-ups are sent.
				if(body.get("process_attempts") == null)
				{
					body.put("process_attempts", 0);
				}
				else
				{
					int attempts = (Integer)body.get("process_attempts");
					attempts += 1;
					body.put("process_attempts", attempts);
				}
				
				if((Integer)body.get("process_attempts") < 5)
				{
					final Connection pending;
					if(mAdapter == null)
					{
						pending = new Connection(mCallingActivity, "base_server", "village/get_process_data", body);
					}
					else
					{
						pending = new Connection(mAdapter, "base_server", "village/get_process_data", body);
					}

					// The Handler posts to the looper of the thread running onPostExecute. The
					// delayed swap keeps this connection's active slot occupied until the
					// follow-up takes it over, so the follow-up runs without queueing.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
							@Override
							public void run() 
							{			
								ConnectionManager.getConnectionManager().replaceActiveConnection(pending, Connection.this);
							}
					}, 1000);
					
					
					return true;
				}
				else
				{
					if(mResponse == null)
						mResponse = new HashMap<String, Object>();
					
					mResponse.put("Error", Translator.translate("We're busy updating Valor for you and will be back shortly."));
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Hook for subclasses; it runs after "body" is attached but before the vid check and delivery,
	 * so it runs even for replies that are then dropped.
	 */
	protected void populateResponse(){
		// overridden by subclasses; called on every response
	}
	/**
	 * Hands the server response to the adapter or calling activity and releases the HTTP client.
	 */
	@Override
	protected void onPostExecute(Void params)
	{
		// While polling, this connection only releases its client; its active slot passes to the
		// follow-up in replaceActiveConnection.
		if(processManagerCheck())
		{
			mClient.getConnectionManager().closeExpiredConnections();
			mClient.getConnectionManager().closeIdleConnections(10000, TimeUnit.MILLISECONDS);
	    	mClient.getConnectionManager().shutdown();
	    	mClient = null;
	    	sClient = null;
	    	return;
		}
		else
		{
			// Frees the active slot and starts queued requests before this reply is delivered.
			ConnectionManager.getConnectionManager().finishConnectionAndLaunch(this);
		}
		//attaches the original JSON body to the response so the parse function can check against it
		if(mResponse == null)
			mResponse = new HashMap<String, Object>();
		
		// Attaches the request body under "body" so receivers can see which request this reply
		// answers.
		mResponse.put("body", mBody);

		populateResponse();
		
		
		ValorApplication application = ValorApplication.getApplication();
		
		// A request marked no_vid_override is dropped without delivery when the city model's
		// current mVID does not equal the body's vid; the client is still released.
		if(mBody != null && !application.getCityModel().getProperty("mVID").equals(mBody.get("vid")) && mBody.get("no_vid_override") != null)
		{
			mClient.getConnectionManager().closeExpiredConnections();
			mClient.getConnectionManager().closeIdleConnections(10000, TimeUnit.MILLISECONDS);
	    	mClient.getConnectionManager().shutdown();
	    	mClient = null;
	    	sClient = null;
	    	return;
		}
		
		if(mAdapter != null)
		{
			// onConnectionFinished runs before updateData; an adapter takes precedence, and the
			// activity receives the reply only when there is no adapter.
			mAdapter.onConnectionFinished(this);
		}
		if(mResponse != null)
		{
			if(mAdapter != null)
			{
				mAdapter.updateData(mResponse, true);
			}
			else
			if(mCallingActivity != null)
			{
				mCallingActivity.connectionAction(mResponse, true);
			}
		}
		
		// After the answer has updated the data, so that a requirement on that data (a collected
		// quest) can pass on this very answer.
		if(ValorApplication.getApplication().getTutorialManager().tutorialMode)
		{
			ValorApplication.getApplication().getTutorialManager().mCurrentTutorial.onServerReturn(this);
		}
			
		// Shutting down the manager closes this request's pool; both references are cleared so no
		// later call can reuse the closed client.
		mClient.getConnectionManager().closeExpiredConnections();
		mClient.getConnectionManager().closeIdleConnections(10000, TimeUnit.MILLISECONDS);
    	mClient.getConnectionManager().shutdown();
    	mClient = null;
    	sClient = null;

	}
	
	
	
	/**
	 * Used by ConnectionManager's duplicate check and by ArrayList.remove. Two connections match
	 * only when they have the same class, URL, vid and body, and neither body carries new_intent,
	 * so a request with new_intent never counts as a duplicate of another instance.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(other == null)
		{
			return false;
		}
		
		if(other == this)
		{
			return true;
		}
		
		if(other.getClass() != this.getClass())
		{
			return false;
		}
		
		Connection connection = (Connection)other;
		
		Class<? extends PMActivity> ownNewIntent = null;
		Class<? extends PMActivity> otherNewIntent = null;
		if(mBody != null)
		{
			ownNewIntent = (Class<? extends PMActivity>)mBody.get("new_intent");
		}
		
		if(connection.mBody != null)
		{
			otherNewIntent = (Class<? extends PMActivity>)connection.mBody.get("new_intent");
		}
		
		boolean equalBodies = false;
		
		if(mBody == null && connection.mBody == null)
		{
			equalBodies = true;
		}
		else if(mBody != null)
		{	
			if(mBody.equals(connection.mBody))
			{
				equalBodies = true;
			}
		}
		if(mUrl.equals(connection.mUrl) && mVid == connection.mVid && ownNewIntent == null && otherNewIntent == null &&  equalBodies)
		{
			return true;
		}
		
		return false;
	}
}
