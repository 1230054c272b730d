/*
 * Builds a title bar for a PMActivity with a centred title (and optional subtitle), a left button
 * and a right-side group holding a clock and an optional settings button. Each constructor stores
 * the title, the server-time offset and its options, then calls init to build the views and
 * setTime to register a per-second ticker on the activity's shared timer. The ticker rewrites the
 * date and time views that init creates, showing the local clock plus mTimeDelta. cleanUp clears
 * mCtx, which ends the ticker and disables the click handlers; update removes the press tint left
 * on the right button after it is clicked.
 */
package com.brimevio.valor;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TitleBar extends FrameLayout {
	/**
	 * Owning activity, set to null by cleanUp; each click handler checks it and the ticker's
	 * isFinished treats null as done.
	 */
	protected PMActivity mCtx;
	protected String mTitle = "";
	protected String mSubTitle;
	/**
	 * Both values are overwritten by setTime, but init measures mDate's width to size the title,
	 * so constructors that run init before setTime measure these initial strings.
	 */
	protected String mDate = "11/11/11";
	protected String mTime = "23:23:23";
	protected boolean mShowBackButton = false;
	protected PerSecondTimerTask.Ticker mUpdateTimeTask;
	/**
	 * If this is already set when init runs, it is added unchanged; otherwise init creates a
	 * styled title TextView in it.
	 */
	protected View mCenterView;
	public static final String FORUM_URL = "http://forum.gamestudio.example/forum.php";
	/**
	 * When false, the right button is still built but set to GONE.
	 */
	protected boolean mShowHelp = true;

	public ImageButton leftButton;

	/**
	 * Read only when no leftButtonResource is given; if false, the left button is created but
	 * never added.
	 */
	protected boolean showBack = true;

	/**
	 * When set, the left button shows this drawable and forwards clicks to mCtx.onClick instead of
	 * acting as a back button.
	 */
	protected Drawable leftButtonResource;
	/**
	 * Only ValorWebActivity is treated specially: the right button then opens FORUM_URL in it; any
	 * other value falls back to the settings action.
	 */
	protected Class mRightClass;
	protected String mRightImageName;

	/**
	 * Controls whether the right button exists at all; when false, the date and time get right
	 * padding instead.
	 */
	private boolean mShowSettings =true;

	protected long mTimeDelta;		// offset added to the local clock to get server time

	public TitleBar(PMActivity ctx, String title, long serverTimeDelta) {
		super(ctx);
		mCtx = ctx;
        mTitle = (title==null)?"":title;
        mTimeDelta = serverTimeDelta;
        init(true);
        setTime();

	}

	/**
	 * The resource is loaded before init so that init picks the custom left button over the back
	 * arrow.
	 */
	public TitleBar(PMActivity ctx, String title, long serverTimeDelta, int leftButtonResource) {
		super(ctx);
		mCtx = ctx;
        mTitle = (title==null)?"":title;
        mTimeDelta = serverTimeDelta;

        this.leftButtonResource = getResources().getDrawable(leftButtonResource);
        setTime();
        init(true);
	}

	public TitleBar(PMActivity ctx, String title, long serverTimeDelta, int leftButtonResource, String subTitle) {
		super(ctx);
		mCtx = ctx;
        mTitle = (title==null)?"":title;
        mSubTitle = subTitle;

        mTimeDelta = serverTimeDelta;

        this.leftButtonResource = getResources().getDrawable(leftButtonResource);
        setTime();
        init(true);
	}
	public TitleBar(PMActivity ctx, String title, long serverTimeDelta, String image, String subtitle) {
		super(ctx);
		mCtx = ctx;
        mTitle = (title==null)?"":title;
        mSubTitle = subtitle;

        mTimeDelta = serverTimeDelta;

        this.leftButtonResource = ImageManager.getImageDrawable(ctx, image);
        setTime();
        init(true);
	}

	public TitleBar(PMActivity ctx, String title, long serverTimeDelta, boolean showSettings) {
        super(ctx);
        mCtx = ctx;
        mTitle = (title==null)?"":title;
        mTimeDelta = serverTimeDelta;

        mShowSettings = showSettings;
        
        init(true);
        setTime();
    }

    /**
     * showBackground false skips the "sky" background, and showBack false leaves out the back
     * button.
     */
    public TitleBar(PMActivity ctx, String title, long serverTimeDelta, boolean showBack, boolean showBackground) {
        super(ctx);
        mCtx = ctx;
        mTitle = (title==null)?"":title;
        mTimeDelta = serverTimeDelta;
        this.showBack = showBack;

        init(showBackground);
        setTime();

    }

    /**
     * mTimeDelta is not set here, so it stays 0 and the clock shows the device time.
     */
    public TitleBar(PMActivity ctx, String title, String rightImage, Class rightClass) {
        super(ctx);
        mCtx = ctx;
        mTitle = (title == null) ? "" : title;

        mRightImageName = rightImage;
        mRightClass = rightClass;

        mShowSettings = true;
        setTime();
        init(true);

	}



	/**
	 * Once mCtx is null, the ticker's isFinished returns true and every click handler does
	 * nothing.
	 */
	public void cleanUp() {
		destroyDrawingCache();
		removeAllViews();
		mCtx = null;
		mTitle = null;
		mSubTitle = null;
		mUpdateTimeTask = null;
	}

	protected TextView mDateView;
    protected TextView mTimeView;

    /**
     * The shown time is System.currentTimeMillis plus mTimeDelta; for example, a delta of 3600000
     * puts the clock one hour ahead.
     */
    private void setTime() {
    		long currentTime = System.currentTimeMillis();
    		currentTime += mTimeDelta;

    		// DateFormat.format reads the fields of this UTC calendar, so mDate is the UTC date of
    		// the adjusted instant; tick, however, formats the date through PMTime.
    		Calendar cal= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	    cal.setTimeInMillis(currentTime);
        mDate = DateFormat.format("MM/dd/yy", cal).toString();
        mTime = PMTime.getTimeFromDate(new Date(currentTime), "HH:mm:ss");
        // tick writes to mDateView and mTimeView, so init must have created them before the first
        // tick. isFinished returns true once cleanUp has cleared mCtx, so the ticker then reports completion.
        mUpdateTimeTask = new PerSecondTimerTask.Ticker(){

			@Override
			public void tick(long tickMS) {
				long currentTime = System.currentTimeMillis();
				
				currentTime += mTimeDelta;
				
				mDateView.setText(PMTime.getDateFromDate(new Date(currentTime)));
				mTimeView.setText(PMTime.getTimeFromDate(new Date(currentTime),"HH:mm:ss"));
			}

			@Override
			public boolean isFinished() {
				return mCtx == null;
			}

			@Override
			public void onFinish() {
			}
        	
        };
        
        
        // Requires mCtx to be non-null; the ticker shares the activity's PerSecondTimerTask with
        // any other tickers registered there.
        mCtx.mPerSecondTimerTask.addTicker(mUpdateTimeTask);
        
    }


	/**
	 * Adds the children in a fixed order (title, left button, right side), then shrinks the title
	 * to fit between the side groups.
	 */
	protected void init(boolean background) {
		// Four pixels scaled by the compatibility ratio and truncated; a ratio of 1.5 gives 6 and
		// 1.25 gives 5.
		int pad = (int) (4f * CompatibilityTester.compatibilityRatio);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		if( background) {
			setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "sky"));
		}

		FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		titleParams.rightMargin = pad;
		titleParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		if (mCenterView == null) {
			TextView centerTitle = new TextView(getContext());
			mCenterView = centerTitle;
			centerTitle.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
			
			centerTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			centerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
			centerTitle.setSingleLine();
			centerTitle.setTypeface(ValorTypeface.getTrajan());
			centerTitle.setTextColor(0xFF000000);
			centerTitle.setText(mTitle);
			addView(mCenterView);
			// With a subtitle, the title keeps the frame's default params with top-aligned text,
			// and the subtitle is padded down by the title's line height minus 2 scaled pixels so
			// it sits just below it.
			if (mSubTitle == null) {
				mCenterView.setLayoutParams(titleParams);
			} else {
				centerTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				mCenterView.setPadding(0, 0, 0, 0);

				TextView subTitle = new TextView(getContext());
				subTitle.setTextColor(0xFF000000);
				subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				subTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				subTitle.setTypeface(ValorTypeface.getTrajan());
				subTitle.setText(mSubTitle);
				subTitle.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
			subTitle.setPadding(0, centerTitle.getLineHeight()-(int)(2.0f*CompatibilityTester.compatibilityRatio),0,0);
				addView(subTitle);
			}
		} else {
			addView(mCenterView);
		}
		
		// Always created and stored in the public field, even in the case where it is not added to
		// the bar.
		leftButton = new ImageButton(getContext());
		FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		leftParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		leftParams.leftMargin = pad;
		leftButton.setLayoutParams(leftParams);
		if( leftButtonResource != null) {
			leftButton.setBackgroundDrawable(leftButtonResource);
			leftButton.setTag("title_bar_left_button");
			leftButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mCtx !=null ) {
						// The press tint stays on the background after the click; nothing here
						// clears it.
						ColorFilter cf = PMActivity.getStandardButtonPressColorFilter();
						leftButton.getBackground().setColorFilter(cf);
						leftButton.invalidate();
						mCtx.onClick(v);
					}
					
				}
			});
			addView(leftButton);
		} else {
			if (showBack == true)	{
				leftButton.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "stone_back_arrow_btn"));
				leftButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mCtx !=null ) {
							ColorFilter cf = PMActivity.getStandardButtonPressColorFilter();
							leftButton.getBackground().setColorFilter(cf);
							leftButton.invalidate();
							mCtx.backAction();
						}
						
					}
				});

				addView(leftButton);
			}
		}
		
		LinearLayout rightSide = new LinearLayout(mCtx);
		FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		rightParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		rightSide.setLayoutParams(rightParams);


		LinearLayout dateTimeLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		ll.leftMargin = pad;
		ll.gravity = Gravity.CENTER_VERTICAL ;
		dateTimeLayout.setLayoutParams(ll);
		dateTimeLayout.setOrientation(LinearLayout.VERTICAL);

		mDateView = new TextView(getContext());
		mDateView.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
		LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		ll1.gravity = Gravity.RIGHT;
		mDateView.setLayoutParams(ll1);
		mDateView.setGravity(Gravity.RIGHT);
		mDateView.setText(mDate);
		mDateView.setTextColor(0xFF000000);
		mDateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mDateView.setTypeface(ValorTypeface.getTrebuchet());
		dateTimeLayout.addView(mDateView);

		mTimeView = new TextView(getContext());
		mTimeView.setShadowLayer(0.1f, 0, 1, 0x4DFFFFFF);
		mTimeView.setLayoutParams(ll1);
		mTimeView.setGravity(Gravity.RIGHT);
		mTimeView.setText(mTime);
		mTimeView.setTextColor(0xFF000000);
		mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mTimeView.setTypeface(ValorTypeface.getTrebuchet());
		dateTimeLayout.addView(mTimeView);

		rightSide.addView(dateTimeLayout);
		
		// Fills in the clock straight away instead of waiting for the first tick, replacing the
		// mDate and mTime text set just above.
		long currentTime = System.currentTimeMillis();
		currentTime += mTimeDelta;

		mDateView.setText(PMTime.getDateFromDate(new Date(currentTime)));
		mTimeView.setText(PMTime.getTimeFromDate(new Date(currentTime),"HH:mm:ss"));

		// Stays empty, with width 0, when settings are hidden, so the title sizing below reserves
		// no room for a button.
		Rect helpButtonRect = new Rect();

		if( mShowSettings) {	
			LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			helpParams.gravity = Gravity.CENTER_VERTICAL;
			helpParams.setMargins(pad, 0, pad, 0);
	
			helpButtonRect = ImageManager.getImageRect(mCtx, "settings_btn");	
			ImageButton helpButton = new ImageButton(getContext());
			helpButton.setVisibility(mShowHelp? View.VISIBLE: View.GONE);
			helpButton.setPadding(0, 0, 0, 0);
			helpButton.setLayoutParams(helpParams);
			String image = "settings_btn";
			if( mRightImageName != null) 
				image = mRightImageName;
			helpButton.setImageDrawable(ImageManager.getButtonDrawable(getContext(), image));
			helpButton.setBackgroundDrawable(null);
			helpButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mCtx !=null ) {
						ColorFilter cf = PMActivity.getStandardButtonPressColorFilter();
						((ImageButton)v).getDrawable().setColorFilter(cf);
						v.invalidate();
						
						// The activity's onClick is notified with null before any navigation
						// starts.
						mCtx.onClick(null);

						if( mRightClass != null && mRightClass.equals( ValorWebActivity.class)) {
							mCtx.startNextActivity(mRightClass,
									new PMActivity.IntentPair("url", FORUM_URL));
						} else {
							startSettingsActivity();
						}
						// Kept so that update can remove the press tint later.
						drawableUndoFilter = ((ImageButton)v).getDrawable();
					}
					
				}
			});
	
			rightSide.addView(helpButton);
		} else {
			mTimeView.setPadding(0, 0, pad, 0);
			mDateView.setPadding(0, 0, pad, 0);

		}

		addView(rightSide);

		if (mCenterView instanceof TextView) {
			// shrink the title text until it fits between the left and right sides
			Rect bounds = new Rect();
			Paint p = mDateView.getPaint();
			p.getTextBounds(mDate, 0, mDate.length(), bounds);
			
			// Both side groups are subtracted twice because the title is centred and must clear
			// the wider side on each edge; with contentWidth 800, date 60, button 40 and pad 4
			// this gives 800-(60+40+8)*2 = 584.
			int maxWidth = mCtx.contentWidth-(bounds.width()+helpButtonRect.width()+(2*pad))*2;

			TextView centerView = (TextView) mCenterView;
			float adjustedTextSizePixels;
			p = centerView.getPaint();
			adjustedTextSizePixels = centerView.getTextSize();
			int adjustedTextLength = mTitle.length();
			centerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedTextSizePixels);
			p.getTextBounds(mTitle, 0, mTitle.length(), bounds);
			// Lowers the size one pixel at a time and measures again, stopping once the title fits
			// or the size reaches the small-text size, so a long title can still be wider than
			// maxWidth.
			while ( adjustedTextSizePixels > ValorFontSize.kSmallText.size() && bounds.width() > maxWidth) {
				adjustedTextSizePixels -= 1;
				centerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedTextSizePixels);
				p.getTextBounds(mTitle, 0, adjustedTextLength, bounds);
			}

			// Caps the view's width at maxWidth; together with setSingleLine, any text still too
			// wide is cut off at this width.
			centerView.setMaxWidth(maxWidth);

		}
	}

	protected Drawable drawableUndoFilter;
	/**
	 * Default action of the right button, kept separate so that a subclass can override it.
	 */
	protected void startSettingsActivity() {
        mCtx.showSettings();

	}

	public void update() {
		// Clears the tint at most once per click, because the reference is dropped afterwards and
		// later calls do nothing.
		if (drawableUndoFilter != null) {
			drawableUndoFilter.setColorFilter(null);
			drawableUndoFilter = null;
		}		
	}
}
