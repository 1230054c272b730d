/*
 * Turns one tutorial_step XML element into a step: a layout resource id, an optional activity
 * class to open, a spotlight target name, and lists of pre- and post-requirements. getView builds
 * a fresh TutorialView over the layout and queues work on it. If the step is already initialized,
 * that work pings the listener with a "check_post_requirements" tag. Otherwise it calls start,
 * which may launch the target activity and then checks pre-requirements, and that check sets
 * mInitialized. refreshSpotlight resolves the spotlight name against the current activity on the
 * view's message queue and redraws the overlay. mTutorialView, mSpotlightFocus and mInitialized
 * are shared across these calls.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TutorialStep {
	/**
	 * mInitialized starts false, so the first makeView takes the start() path rather than the
	 * post-requirement check.
	 */
	public TutorialStep(String key, TutorialClickListener listener) {
		mKey = key;
		mListener = listener;
		
		mPostRequirements = new LinkedList<TutorialRequirement>();
		mPreRequirements = new LinkedList<TutorialRequirement>();
		mInitialized = false;
	}
	
	public void loadStepFromXML(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The parser must sit on the tutorial_step start tag; require throws
		// XmlPullParserException otherwise.
		parser.require(XmlPullParser.START_TAG, null, "tutorial_step");
		
        // getIdentifier returns 0 when no layout of that name exists, so an unknown name leaves
        // mLayoutID at 0.
        mLayoutID = getViewName(parser.getAttributeValue(null, "view"));
        if(parser.getAttributeValue(null, "activity") != null) {
        	loadActivity(parser.getAttributeValue(null, "activity"));
        }
        parser.getAttributeValue(null, "clickable");
        
        // Consumes child elements until this element's end tag. Each child handler must leave the
        // parser on that child's own end tag, or this loop would stop early. Text events between
        // children are ignored.
        while(parser.next() != XmlPullParser.END_TAG) {
        	if(parser.getEventType() == XmlPullParser.START_TAG) {
            	String name = parser.getName();
            	if(name.equals("spotlight")) {
            		loadSpotlightFromXML(parser);
            	} else if (name.equals("pre_requirement")) {
            		mPreRequirements.add(loadRequirementFromXML(parser));
            	} else if (name.equals("post_requirement")) {
            		mPostRequirements.add(loadRequirementFromXML(parser));
            	} else {
            		TutorialPackage.skip(parser);
            	}
            }
        }
        
        // Confirms that the end tag the loop stopped on belongs to tutorial_step.
        parser.require(XmlPullParser.END_TAG, null, "tutorial_step");
	}
	
	/**
	 * Resolves a string resource by name and parses its text as a decimal int. For example, a
	 * resource whose text is "12" yields 12. An unknown name gives id 0, and getString then throws
	 * Resources.NotFoundException. Non-numeric text throws NumberFormatException.
	 */
	private static int getInt(String reference) {
		int resid = ValorApplication.getApplication().getResources().getIdentifier(reference, "string",ValorApplication.getApplication().getPackageName());
		return Integer.parseInt(ValorApplication.getApplication().getString(resid));
	}
	
	/**
	 * Both the type and value attributes go through getInt, so they name string resources rather
	 * than holding numbers. Nested elements are skipped so the parser ends on this requirement's
	 * end tag, which the caller's loop then steps past. Unlike the spotlight loader, the tag name
	 * is not checked.
	 */
	public TutorialRequirement loadRequirementFromXML(XmlPullParser parser) throws XmlPullParserException, IOException {
		int reqtype = getInt(parser.getAttributeValue(null, "type"));
		int reqvalue = getInt(parser.getAttributeValue(null, "value"));
		TutorialRequirement requirement = new TutorialRequirement(reqtype, reqvalue);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				TutorialPackage.skip(parser);
			}
		}
		return requirement;
	}
	
	/**
	 * Stores only the focus name. It is resolved to a view later, in refreshSpotlight, against
	 * whatever activity is current then.
	 */
	private void loadSpotlightFromXML(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "spotlight");
        mSpotlightName = parser.getAttributeValue(null, "focus");
        while (parser.next() != XmlPullParser.END_TAG) {
        	if(parser.getEventType() == XmlPullParser.START_TAG) {
            	TutorialPackage.skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "spotlight");
	}
	
	/**
	 * Every call replaces mTutorialView with a new view. The focus-change runnable is queued after
	 * the ones makeView posts, so it runs after them.
	 */
	public View getView(Context context) {
		makeView(context);
		mTutorialView.post(new Runnable() {

			@Override
			public void run() {
				mTutorialView.onWindowFocusChanged(false);
			}
			
		});
		
		return mTutorialView;
	}
	
	/**
	 * mTutorialView must be assigned before refreshSpotlight, which does nothing while the field
	 * is null.
	 */
	private View makeView(Context context) {
		
		mTutorialView = new TutorialView(mLayoutID, mListener, context);
		
		refreshSpotlight();
		
		// mInitialized true means an earlier checkPreRequirements accepted this step. The tag is
		// swapped only for the duration of onClick, so the listener can tell this synthetic click
		// apart, and the view's own tag is restored afterwards.
		if(mInitialized) {
			mTutorialView.post(new Runnable() {
				@Override
				public void run() {
					Object tag = mTutorialView.getTag();
					mTutorialView.setTag("check_post_requirements");
					mListener.onClick(mTutorialView);
					mTutorialView.setTag(tag);
				}
			});
		} else {
			// Not yet initialized: start() runs from the queue, after the view has been attached.
			mTutorialView.post(new Runnable() {
				@Override
				public void run() {
					TutorialStep.this.start();
				}
			});
		}
		
		return mTutorialView;
	}
	
	/**
	 * Returns the layout resource id for the name, or 0 if none exists.
	 */
	private int getViewName(String name) {
		ValorApplication delegate = ValorApplication.getApplication();
		Resources resources = delegate.getResources();
		return resources.getIdentifier(name, "layout", delegate.getPackageName());
	}
	
	/**
	 * Before any view exists this is a no-op. The runnable re-resolves the name on each call, so a
	 * target that scrolled or was recreated is found again. A null focus result still clears
	 * spotlightView, and then no spotlight is drawn.
	 */
	public void refreshSpotlight() {
		if(mTutorialView != null) {
			mTutorialView.post(new Runnable() {
				@Override
				public void run() {
					if(mSpotlightName != null) {
						mSpotlightFocus = getSpotlightFocus(mSpotlightName);
						mTutorialView.spotlightView = mSpotlightFocus;
					}
					if(mSpotlightFocus != null) {
						mTutorialView.constructSpotlight();
					}
				}
			});
		}
	}
	
	/**
	 * Chooses a lookup by spotlight name and by the exact class of the current activity;
	 * subclasses don't match. The scroll-based branches post a scroll followed by
	 * constructSpotlight, so the hole is redrawn at the target's new position. Names matched by no
	 * branch fall through to an id lookup in the persistence frame via SpotlightConstants.mMap.
	 */
	private View getSpotlightFocus(String element) {
		DisplayMetrics dm = ValorApplication.getApplication().currentActivity.getResources().getDisplayMetrics();
		// Used only by the Report branch, to centre the target vertically.
		final int height = dm.heightPixels;
		
		// Scrolls so the b_w cell's top meets the scroll view's top, then redraws. The cell itself
		// is returned at once.
		if("BuildingCell.b_w".equals(element) && ValorApplication.getApplication().currentActivity.getClass() == CityHallActivity.class) {
			final CityHallActivity cityhall = (CityHallActivity)ValorApplication.getApplication().currentActivity;
			for(int i = 0; i < cityhall.getCells().size(); i++){
				if(cityhall.getCells().get(i).getKey().equals("b_w")){
					final ViewGroup scrollView = cityhall.mScrollView;
					final BuildingCell building = cityhall.getCells().get(i);
					cityhall.mScrollView.post(new Runnable() {
						
						@Override
						public void run() {
							scrollView.scrollTo(0, building.getTop());
							mTutorialView.constructSpotlight();
						}
					});
					return (View) cityhall.getCells().get(i);
				}
			}
		}
		
		final String elementPrefix = "GCOBuildingView.";
		// The key is the text after the prefix; "GCOBuildingView.x" gives "x". This branch queues
		// the scroll but returns nothing itself, so the returned view comes from the checks
		// further down.
		if(element != null && element.startsWith(elementPrefix) && ValorApplication.getApplication().currentActivity.getClass() == GCOActivity.class) {
			final GCOActivity activity = (GCOActivity)ValorApplication.getApplication().currentActivity;
			final String key = element.substring(elementPrefix.length());
			final ViewGroup scrollView = activity.mScrollView;
			GCOBuildingView building = activity.mBuildingViews.get(key);
			if(building != null) {
				scrollView.post(new Runnable() {
					
					@Override
					public void run() {
						activity.scrollToBuilding(key);
						mTutorialView.constructSpotlight();
					}
				});
				
			}
		}
		
		//Report Activity
		if(element != null && element.startsWith("Report.") && ValorApplication.getApplication().currentActivity.getClass() == ReportActivity.class) {
			final ReportActivity activity = (ReportActivity)ValorApplication.getApplication().currentActivity;
			int count = activity.mCellLayout.getChildCount();
			for(int i = 0; i < count; i++){
				View v = activity.mCellLayout.getChildAt(i);
				if(v.getId() == (SpotlightConstants.mMap.get(element)) ){
					final View view = v;
					final ViewGroup scrollView = activity.mScrollView;
					activity.mScrollView.post(new Runnable() {
						
						@Override
						public void run() {
							// Puts the target near mid-screen. With top 1500 and a screen height
							// of 1280, it scrolls to 1500 - 640 = 860.
							scrollView.scrollTo(0, view.getTop() - height/2);
							mTutorialView.constructSpotlight();
						}
					});
					return v;
				}
			}
		}
		
		//World Map
		if("MapGLGame.city".equals(element)) {
			if(ValorApplication.getApplication().currentActivity.getClass() == MapGLGame.class) {
				MapGLGame activity = (MapGLGame)ValorApplication.getApplication().currentActivity;
				int x = activity.mCenterX;
				int y = activity.mCenterY;
				final MapScreen screen = activity.getScreen();
				
				if (screen == null)
					return null;
				
				Point pt = new Point(x, y);
				// Substrate coordinates index mPlaces as a 60-wide grid: (x 5, y 2) gives index
				// 2*60+5 = 125.
				screen.convertWorldToSubstrate(pt);
				
				MapScreenTile tile = screen.mPlaces[(pt.y * 60) + pt.x];
				
				TutorialMapView my_tutorialmapview = new TutorialMapView(activity, (int)MapScreen.TILE_SIZE, (int)MapScreen.TILE_SIZE);
				
				pt = new Point(x, y);
				screen.convertWorldToPixel(pt);
				
				int[] view_position = new int[2];
				activity.getGLView().getLocationOnScreen(view_position);
				// Converts world pixels to on-screen ones by removing the map scroll and adding
				// the GL view's screen x, minus borderLimit. The top menu and centre bar heights
				// are added on y.
				my_tutorialmapview.setPosition(pt.x - screen.xPos + view_position[0] - activity.borderLimit, pt.y - screen.yPos + activity.mCenterBarView.getHeight() + activity.topMenu.getHeight());
				my_tutorialmapview.setTile(tile);
				
				mTutorialView.addView(my_tutorialmapview);
				mTutorialView.invalidate();
				
				// Posted to the new child, so the spotlight is rebuilt in a later message, after
				// the add.
				my_tutorialmapview.post(new Runnable() {
					
					@Override
					public void run() {
						mTutorialView.constructSpotlight();
					}
				});
				
				return my_tutorialmapview;
			}
			return null;
		} else if("MapGLGame.city.enter".equals(element)) {
			if(ValorApplication.getApplication().currentActivity.getClass() == MapGLGame.class) {
				MapGLGame activity = (MapGLGame)ValorApplication.getApplication().currentActivity;
				int x = activity.mCenterX;
				int y = activity.mCenterY;
				
				final MapScreen screen = activity.getScreen();
				
				if (screen == null)
					return null;
				
				Point pt = new Point(x, y);
				screen.convertWorldToSubstrate(pt);
				
				Rect rectangle_of_popup = screen.getRectangleOfPopup();
				
				Point rectangle_upper_left = new Point(rectangle_of_popup.left, rectangle_of_popup.top);
				screen.convertToScreenPixels(rectangle_upper_left);
				// Example: a converted top of 300, a top menu of 80 and a centre bar of 50 give
				// 300 + 80 + 50 - 40 = 390.
				rectangle_upper_left.y += activity.topMenu.getHeight() + activity.mCenterBarView.getHeight() - MAP_FLOATER_BOT_HEIGHT;
				Point rectangle_bottom_right = new Point(rectangle_of_popup.right, rectangle_of_popup.bottom);
				screen.convertToScreenPixels(rectangle_bottom_right);
				
				MapScreenTile tile = screen.mPlaces[(pt.y * 60) + pt.x];
				
				TutorialMapView my_tutorialmapview = new TutorialMapView(activity, rectangle_bottom_right.x - rectangle_upper_left.x, MAP_FLOATER_BOT_HEIGHT);
				
				int[] view_position = new int[2];
				activity.getGLView().getLocationOnScreen(view_position);
				my_tutorialmapview.setPosition(rectangle_upper_left.x + view_position[0] - activity.borderLimit, rectangle_upper_left.y);
				my_tutorialmapview.setTile(tile);
				my_tutorialmapview.setOnClickAction(1);
				
				mTutorialView.addView(my_tutorialmapview);
				mTutorialView.invalidate();
				
				my_tutorialmapview.post(new Runnable() {
					
					@Override
					public void run() {
						mTutorialView.constructSpotlight();
					}
				});
				
				return my_tutorialmapview;
			}
			return null;
		} else if("MapGLGame.city.details".equals(element)) {
			if(ValorApplication.getApplication().currentActivity.getClass() == MapGLGame.class) {
				MapGLGame activity = (MapGLGame)ValorApplication.getApplication().currentActivity;
				int x = activity.mCenterX;
				int y = activity.mCenterY;
				final MapScreen screen = activity.getScreen();
				if (screen == null)
					return null;
				
				Point pt = new Point(x, y);
				screen.convertWorldToSubstrate(pt);
				
				Rect rectangle_of_popup = screen.getRectangleOfPopup();
				
				Point rectangle_upper_left = new Point(rectangle_of_popup.left, rectangle_of_popup.top);
				screen.convertToScreenPixels(rectangle_upper_left);
				
				rectangle_upper_left.y += activity.topMenu.getHeight() + activity.mCenterBarView.getHeight() - MAP_FLOATER_BOT_HEIGHT - MAP_FLOATER_TOP_HEIGHT;
				Point rectangle_bottom_right = new Point(rectangle_of_popup.right, rectangle_of_popup.bottom);
				screen.convertToScreenPixels(rectangle_bottom_right);
				
				MapScreenTile tile = screen.mPlaces[(pt.y * 60) + pt.x];
				
				TutorialMapView my_tutorialmapview = new TutorialMapView(activity, rectangle_bottom_right.x - rectangle_upper_left.x, MAP_FLOATER_TOP_HEIGHT);
				
				int[] view_position = new int[2];
				activity.getGLView().getLocationOnScreen(view_position);
				my_tutorialmapview.setPosition(rectangle_upper_left.x + view_position[0] - activity.borderLimit, rectangle_upper_left.y);
				my_tutorialmapview.setTile(tile);
				my_tutorialmapview.setOnClickAction(2);
				
				mTutorialView.addView(my_tutorialmapview);
				mTutorialView.invalidate();
				
				my_tutorialmapview.post(new Runnable() {
					
					@Override
					public void run() {
						mTutorialView.constructSpotlight();
					}
				});
				
				return my_tutorialmapview;
			}
			return null;
		}
		
		return ValorApplication.getApplication().currentActivity.mPersistenceFrame.findViewById(SpotlightConstants.mMap.get(element));
	}
	
	/**
	 * Raw pixel heights of the popup strips; they are not scaled by screen density here.
	 */
	private static final int MAP_FLOATER_BOT_HEIGHT = 40;
	private static final int MAP_FLOATER_TOP_HEIGHT = 90;
	
	/**
	 * An unknown class name is logged and leaves mActivity null, so the step never switches
	 * activity. The cast is unchecked and does not verify that the class extends PMActivity.
	 */
	private void loadActivity(String activity) {
		try {
			mActivity = (Class<? extends PMActivity>)Class.forName(activity);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			mActivity = null;
		}
	}
	
	/**
	 * checkPreRequirements runs straight after the launch request. If currentActivity is still not
	 * mActivity at that point, mInitialized ends up false.
	 */
	public void start() {
		if(mActivity != null && ValorApplication.getApplication().currentActivity.getClass() != mActivity) {
			ValorApplication.getApplication().currentActivity.startTopActivity(mActivity);
		}
		checkPreRequirements();
	}
	
	/**
	 * Requirements are checked with a null connection. The first failure finishes the whole
	 * current tutorial and returns false, leaving mInitialized unchanged. An empty list passes.
	 */
	public boolean checkPreRequirements() {
		for(TutorialRequirement requirement : mPreRequirements) {
			if(!requirement.checkRequirement(null)) {
				TutorialManager tutorialmanager = ValorApplication.getApplication().getTutorialManager();
				tutorialmanager.finishTutorial(tutorialmanager.mCurrentTutorial.key);
				return false;
			}
		}
		
		if(mActivity != null) {
			mInitialized = ValorApplication.getApplication().currentActivity.getClass() == mActivity;
		} else {
			mInitialized = true;
		}
		
		return true;
	}
	
	/**
	 * Returns false when the step isn't initialized or has no post-requirements, so such a step
	 * never reports success here. Every requirement is evaluated even after one fails.
	 */
	public boolean checkPostRequirements(Connection connection) {
		if(mInitialized && mPostRequirements.size() != 0) {
			boolean allPassed = true;
			for(TutorialRequirement postreq : mPostRequirements) {
				if(!postreq.checkRequirement(connection)) {
					allPassed = false;
				}
			}
			return allPassed;
		}
		
		return false;
	}
	
	/**
	 * 0 when the XML named an unknown layout.
	 */
	public int mLayoutID;
	public Class<? extends PMActivity> mActivity;
	TutorialClickListener mListener;
	
	public String mKey;
	
	TutorialView mTutorialView;
	public boolean mInitialized;
	
	String mSpotlightName;
	/**
	 * The last view resolved from mSpotlightName; it is kept when the name is null.
	 */
	View mSpotlightFocus;
	
	public LinkedList<TutorialRequirement> mPreRequirements;
	public LinkedList<TutorialRequirement> mPostRequirements;
}
