/*
 * Downloads one image with an HTTP GET in the background and hands it to the base Connection's
 * response map. doInBackground fills mImageResponse from downloadImage(mUrl), and populateResponse
 * later copies it into mResponse under IMAGE_KEY and TIMESTAMP_KEY. setShouldConvertToBitmap
 * chooses whether IMAGE_KEY holds a decoded Bitmap or the open InputStream.
 */
package com.brimevio.valor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageConnection extends Connection {
	protected static final String IMAGE_KEY = "image";
	protected static final String TIMESTAMP_KEY = "header_date";
	protected final Map<String, Object> mImageResponse = new HashMap<String, Object>(); 
	public boolean shouldConvertToBitmap = false;
	
	public ImageConnection(Adapter adapter, String apiUrl, String url,
			HashMap<String, Object> requestParameters) {
		super(adapter, apiUrl, url, requestParameters);
	}
	
	public ImageConnection(PMActivity activity, String apiUrl, String url,
			HashMap<String, Object> requestParameters) {
		super(activity, apiUrl, url, requestParameters);
	}
	
	public ImageConnection setShouldConvertToBitmap(boolean value){
		shouldConvertToBitmap = value;
		return this;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		mImageResponse.putAll(downloadImage(mUrl));
	
		return null;
	}

	@Override
	protected boolean processManagerCheck() {
		return false;
	}
	
	@Override
	protected void populateResponse(){
		if(null != mImageResponse){
			mResponse.putAll(mImageResponse);
		}
	}
	
	private Map<String, Object> downloadImage(String urlString){
		Map<String, Object> returnValue = new HashMap<String, Object>();
		InputStream is = null;
		Object bitmap = null;
		HttpURLConnection httpConnection = null;
		String headerDate = null;
		try {
			//Synchronous
			httpConnection = getHttpConnection(urlString);
			// Without bitmap conversion, any status but 200 leaves the stream null, so only the
			// Date header can be stored.
			if(httpConnection.getResponseCode() == 200){
				is =  httpConnection.getInputStream();
			}

			Object dateHeader = httpConnection.getHeaderFields().get("Date");
			// The value is the header list's toString, so it keeps the list's bracketed form
			// rather than a bare header string.
			String timestamp = null != dateHeader ? ((List) dateHeader).toString() : null;
			headerDate = timestamp;
			// Without conversion the raw stream becomes the image value and the connection is left
			// open in finally so the receiver can still read it; closing it falls to that
			// receiver.
			bitmap = is;
			if(shouldConvertToBitmap){
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
				if(null != is){
					is.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Disconnect only when nothing remains to be read: after decoding, or when no stream
			// was opened.
			if(null != httpConnection && (shouldConvertToBitmap || null == is)){
				httpConnection.disconnect();
			}
		}
		if(null != headerDate){
			returnValue.put(TIMESTAMP_KEY, headerDate);
		}
		if(null != bitmap){
			returnValue.put(IMAGE_KEY, bitmap);
		}
		
		return returnValue;
	}

	private HttpURLConnection getHttpConnection(String urlString) throws IOException  {  
	    HttpURLConnection httpConnection = null;  
	    URL url = new URL(urlString);  
	    URLConnection conn = url.openConnection();  
	    try {  
	        httpConnection = (HttpURLConnection) conn;  
	        httpConnection.setRequestMethod("GET");  
	        httpConnection.connect();  
	    } catch (Exception ex1) {  
	        ex1.printStackTrace();  
	    }  
	    return httpConnection;  
	}
}
