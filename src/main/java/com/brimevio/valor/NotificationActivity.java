/*
 * Shows the notifications from the delegate's notifications model as a list of cells, and
 * refreshes them by launching a background request to the notifications API. When the screen
 * pauses it calls setNotificationsRead on the model; if that returns true, a task is queued that
 * writes the model to its cache. Tapping a cell acts on its NotificationAttribute: it opens a URL
 * in the in-app web screen or in another app, starts a named activity with the attribute data as
 * extras, or opens an offer wall provider. Adapter creation in onCreate and data loading in
 * onResume are skipped while mStartingIntro is set.
 */
package com.brimevio.valor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimevio.amazoniap.AmazonActivity;
import com.brimevio.dungeons.Dungeons;
import com.brimevio.valor_utils.Translator;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NotificationActivity extends OfferWallActivity {

	Adapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter exists only when the intro is not starting; onResume checks the same flag
		// before using it.
		if (!mStartingIntro) {
			mAdapter = new Adapter(this);
			pmAdapter = mAdapter;
		}
	}
	
	public void onResume() {
	    super.onResume();
	    if (!mStartingIntro) {
		    mAdapter.updateData(delegate.getDatalist(), false);
	    }
	}
	
	protected void onPause() {
		NotificationsModel model = delegate.getNotificationsModel();
	    boolean status = model.setNotificationsRead();
	    if (status) {
	            // The write is handed to the background task manager before super.onPause runs, so
	            // the pause does not wait on file output.
	            ThreadedAsyncTaskManager tman = delegate.getThreadedAsyncTaskManager();
	            ModelWriterTask saveModelTask = new ModelWriterTask(model);
	            tman.add(saveModelTask);
	    }
		super.onPause();
	}
	
	/**
	 * Matches by prefix, so "server_down" gives "server"; any category without a known prefix
	 * gives an empty suffix.
	 */
	private String getCategorySuffix(String category) {
		String suffix = "";
		if (category.startsWith("server")) {
			suffix = "server";
		} else if (category.startsWith("forum")) {
			suffix = "forum";
		} else if (category.startsWith("tournament")) {
			suffix = "tournament";
		}
		return suffix;
	}
	
	@SuppressLint("SimpleDateFormat") 
	@Override
	protected void doLayout() { 
		super.doLayout();
		
		NotificationsModel model = delegate.getNotificationsModel();
		ArrayList<NotificationModel> array = (ArrayList<NotificationModel>)model.getProperty("mNotifications");

		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
		
		// The unseen count is concatenated in before translation, so Translator receives the whole
		// string including the number.
		mTitleBar = new TitleBar(this, 
				Translator.translate("Notifications (" + model.getProperty("mNumUnseenNotifications") + ")"),
				"top_bar_forum", 
				ValorWebActivity.class);
		mContentView.addView(mTitleBar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
        
		// XXX: How do I dynamically scroll the table?
		int rows = array.size();
		
		for (int i = 0; i < rows; i++) {
			NotificationModel notification = array.get(i);
			NotificationCell cell = new NotificationCell(this);
			cell.setModel(notification);
			cell.setText((String)notification.getProperty("mText"));
			Drawable img1 = ImageManager.getImageDrawable(this, ImageManager.getImageName((String)notification.getProperty("mImage")));
			// When the notification's own image name resolves to no drawable, this falls back to
			// an image named notification_ plus the category.
			cell.setImage(img1 != null ? img1 : ImageManager.getImageDrawable(this, ImageManager.getImageName("notification_" + notification.getProperty("mCategory"))));
			final String category = (String)notification.getProperty("mCategory");
			String suffix = getCategorySuffix(category);
			// Known categories use the shared minicon_server, minicon_forum or minicon_tournament
			// image; any other category uses an image named after the category itself.
			cell.setMinicon(ImageManager.getImageDrawable(this, suffix.length() > 0 ? "minicon_" + suffix : category));
			// mDate holds seconds since the epoch, so 1500 becomes 1500000 milliseconds; reading
			// it as Number accepts both Integer and Long values.
			long timestamp = Long.valueOf(((Number)notification.getProperty("mDate")).longValue())*1000;
			Date theDate = new Date(timestamp);
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yy hh:mm a");
			cell.setDate(formatDate.format(theDate));
			cell.setIsRead((Boolean)notification.getProperty("mIsRead"));
			// Clicks come back to onClick below, which recognizes the cell by its
			// notification_item tag.
			cell.setOnClickListener(this);
			mCellLayout.addView(cell);
		}	
        
		setLayout();
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> params) {
		if (params == null) { 
			// A null argument is replaced so the spin flag can still be added; super.refreshAction
			// and the connection both receive this same map.
			params = new HashMap<String, Object>();
		}
		params.put("spin", "1");
		super.refreshAction(params);
		Connection connection = new Connection(mAdapter, "base_server", "api/notifications", params);
    	// The request is queued at background priority on the shared ConnectionManager and
    	// launched right away, with mAdapter passed to the Connection.
    	ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);	    
    }
	
	public void onClick(View v) {
		super.onClick(v);
		if (v == null) {
			return;
		}

		final Object tag = v.getTag();
		
		// NotificationCell sets this tag in its constructor.
		if ("notification_item".equals(tag)) {
			NotificationCell cell = (NotificationCell)v;
			NotificationModel model = cell.mModel;
			if (model != null) {
                NotificationAttribute attribute = (NotificationAttribute)model.getProperty(NotificationModel.mAttribute);
                if (attribute != null) {
				
                	final String attrStr = attribute.code;
                	final String url = attribute.url;
                	final HashMap<String, Object> data = attribute.data;

                	if (attrStr != null) {
                		// url and url_native both need a non-null URL; url opens it inside
                		// ValorWebActivity through the url extra, while url_native hands it to
                		// whatever app handles ACTION_VIEW.
                		if (attrStr.equals("url") && attribute.url != null) {
                			Intent intent = new Intent (this, ValorWebActivity.class);
                    		intent.putExtra("url", url);
                            startActivity(intent);
                		} else if (attrStr.equals("url_native") && attribute.url != null) {
                			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url));
                			try {
                				// A failure to start, such as no app for the URI, is ignored.
                				startActivity( browse );
                			} catch(Exception e) {}
                		} else if (attrStr.equals("controller") && data != null) {
                			// class takes precedence over offerwall when both are present.
                			final String className = (String)data.get("class");
                			final String provider = (String)data.get("offerwall");
                			if (className != null) {
                    			Class<?> classRef = null;
                			    try {
                			    	// An unknown class name leaves classRef null, so nothing is
                			    	// started.
                			    	classRef = Class.forName(className);
                			    	// Amazon releases use AmazonActivity in place of Dungeons
                	    			if (classRef.equals(Dungeons.class) && ValorApplication.getMarketRelease() == ValorApplication.MarketType.AMAZON) {
                	    				classRef = AmazonActivity.class;
                	    			}
                			    } catch (ClassNotFoundException e) { /* do nothing */ }
                			    if (classRef != null) {
                					Intent intent = new Intent (this, classRef);	
                					// Every entry becomes an extra, class itself included; each
                					// value must be Serializable, since it is cast before
                					// putExtra.
                					Set<Map.Entry<String, Object>> set = data.entrySet();
                					for (Map.Entry<String, Object> entry : set) {
                						final Serializable value = (Serializable) entry.getValue();
                						intent.putExtra(entry.getKey(), value);
                					}
                					startActivity(intent);
                				}
                			} else if (provider != null) {
        						// Resolves the provider name through the inherited getProvider and
        						// opens that offer wall.
        						EOfferWallProvider offerWallProvider = getProvider(provider);
        						offerAction(offerWallProvider);
        					}
                		}
                	} // end attrStr validation
                } // end attribute validation
			} // end model validation
		} //  END: tag === notification_item
	}
}
