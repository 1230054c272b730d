/*
 * Shows the page named by the "url" extra in a WebView, below an optional navigation bar and title
 * bar chosen by intent extras. onCreate builds and configures the WebView only when mStartingIntro
 * is false; doLayout then adds it to the content view, and onResume loads the URL once. Each page
 * start launches SpinnerActivity for result, and each page finish closes it with finishActivity
 * under the same request code. Links with http or https schemes load inside the WebView; other
 * schemes are handed to an external ACTION_VIEW intent.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class ValorWebActivity extends PMActivity {	
	/**
	 * Request code shared by startActivityForResult and finishActivity so the spinner can be
	 * closed.
	 */
	private static final int SpinnerLoad = 0;
	
    
    LinearLayout mNavigationBar;
    WebView mWebView;
    
    /**
     * Left null when the navigation bar is turned off, which is why onPageFinished checks them.
     */
    ImageView mBack, mForward, mRefresh, mNotification;
    
    Intent mSpinner;
    
    Adapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!mStartingIntro) {
    		// Turns on the window progress bar that onProgressChanged drives.
    		getWindow().requestFeature(Window.FEATURE_PROGRESS);
    	
    		mWebView = new WebView(this) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					boolean handled = false;
					// While visible, Back walks the page history; other keys get the WebView's
					// default handling.
					if(keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == View.VISIBLE) {
						goBack(keyCode, event);
						handled = true;
					} else {
						handled = super.onKeyDown(keyCode, event);
					}
					return handled;
				}

				// With no page history left, the Back key goes to the hosting activity.
				private void goBack(int keyCode, KeyEvent event) {
					if(canGoBack()) {
						goBack();
					} else {
						((PMActivity) getContext()).onKeyDown(keyCode, event);
					}
				}
			};
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// The page is laid out at its own viewport width and zoomed out to fit the screen.
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			
			final ValorWebActivity activity = this;
			mWebView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Page progress runs 0–100, but the window progress bar expects 0–10000, so 37
					// becomes 3700.
					activity.setProgress(progress * 100);
				}
				
			});

			mWebView.setWebViewClient(new WebViewClient() {
				// Any load error shows the translated error dialog instead of the WebView's error
				// page.
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					String translated = Translator.translate("forum_could_not_load_page");
					Bundle b = new Bundle();
					b.putString("body", translated);
					showDialog(ValorDialog.ERROR, b);
				}
				
				public void onPageFinished(WebView view, String url) {
					// super
					super.onPageFinished(view, url);
					
					// buttons
					if(mBack != null) {
						// Back is enabled when the WebView has history or when the activity's own
						// canGoBack flag is set.
						boolean canGoBack = (mWebView.canGoBack() || ValorWebActivity.this.canGoBack) ? true : false;
						mBack.setClickable(canGoBack);
						mBack.setImageResource((canGoBack) ? R.drawable.support_left_btn : R.drawable.support_left_disabled_btn);
					}
					if(mForward != null) {
						mForward.setClickable(mWebView.canGoForward());
						mForward.setImageResource((mWebView.canGoForward()) ? R.drawable.support_right_btn : R.drawable.support_right_disabled_btn);
					}
					
					// dismiss spinner
					if(mSpinner != null) {
						activity.finishActivity(SpinnerLoad);
					}
				};
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// super
					super.onPageStarted(view, url, favicon);
					
					// launch spinner
					mSpinner = new Intent(activity, SpinnerActivity.class);
					// A new spinner activity is launched for every page start, including
					// redirects.
					startActivityForResult(mSpinner, SpinnerLoad);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true for every URL means this method decides all navigation: web
					// schemes are reloaded in this view, and the rest leave the app.
					if(url.startsWith("http:") || url.startsWith("https:")) {
						view.loadUrl(url);
					} else {
						if(url.startsWith("tpbow")) {
							// trim off the tpbow identifier and only pass along the actual payload
							url = url.substring(5);
						}
						
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							// No installed app handles this scheme; stay on the current page.
						}
					}
					return true;
				}
			});
			
			
			// we have to force a focus grab on any touch event
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if(!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false; // continue to allow for pass-through type behavior
				}
			});
            
            addChatBar = false;
            // The adapter is also stored as pmAdapter and filled at once from the delegate's data
            // list.
            mAdapter = new Adapter(this);
    		pmAdapter = mAdapter;
    		mAdapter.updateData(delegate.getDatalist(),false);
        }
        
    }
    @Override
    protected void doLayout() {
    	super.doLayout();
    	mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
    	
    	/**
    	 * View creation logic
    	 */
    	boolean useNavBar = getIntent().getBooleanExtra("use_navbar", true);
    	if(useNavBar) {
    		// Navigation bar events
    		mNavigationBar = (LinearLayout) View.inflate(this, R.layout.forum_navigation_bar, null);
    		// Weight 0 keeps the bar at its own height while the WebView, with weight 1, takes the
    		// remaining space.
    		mNavigationBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        	mBack = (ImageView) mNavigationBar.findViewById(R.id.forum_navigation_left);
        	mBack.setOnClickListener(this);
        	mForward = (ImageView) mNavigationBar.findViewById(R.id.forum_navigation_right);
        	mForward.setOnClickListener(this);
        	mRefresh = (ImageView) mNavigationBar.findViewById(R.id.forum_navigation_refresh);
        	mRefresh.setOnClickListener(this);
        	mNotification = (ImageView) mNavigationBar.findViewById(R.id.forum_notification);
        	mNotification.setOnClickListener(this);
        	mContentView.addView(mNavigationBar);
    	}
    	
    	boolean useTitleBar = getIntent().getBooleanExtra("use_titlebar", true);
    	String title = getIntent().getStringExtra("title");
    	// A title bar is added only when it is enabled and a title extra is given; the settings
    	// button shows unless "hide_titlebar_settings" is true.
    	if(useTitleBar) {
    		if(title != null) {
    			boolean hideSettings = getIntent().getBooleanExtra("hide_titlebar_settings", false);
    			mTitleBar = new TitleBar(this, title, PMTime.timeDelta, (!hideSettings));
    			mContentView.addView(mTitleBar);
    		}
    	}
    	
    	// add web view
    	mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    	mContentView.addView(mWebView);
    	
    	setLayout();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// A null current URL means nothing has loaded yet, so later resumes do not reload the
    	// page; a missing "url" extra closes the activity.
    	if(!mStartingIntro && mWebView.getUrl() == null) {
	    	String url = getIntent().getStringExtra("url");
	    	if (url != null) {
	    		mWebView.loadUrl(url);
	    	} else {
	    		finish();
	    	}
    	}
    }
    
    @Override
	public void refreshAction(HashMap<String, Object> body) {
	}
    @Override
    public void onClick(View v) {
    	if(v != null) {
	    	if (mBack == v) {
	    		// Back falls through to backAction when the WebView has no history.
	    		if (mWebView.canGoBack())
	    			mWebView.goBack();
	    		else
	    			backAction();
	    	} else if (mForward == v) {
	    		mWebView.goForward();
	    	} else if (mRefresh == v) {
	    		mWebView.reload();
	    	} else if(mNotification == v) {
	    		startNextActivity(NotificationActivity.class);
	    	}
    	}
    	// The base class sees every click, including the navigation buttons handled above.
    	super.onClick(v);
    }
}
