/*
 * Provides the shared base for the app's screens: it builds a common view tree (optional corner
 * border, top and bottom menus, a scrolling cell column, a tutorial panel and a two-line guild
 * chat bar) and turns server replies into navigation, toasts, dialogs and re-layouts. A subclass
 * calls doLayout to build fresh containers, fills mCellLayout, then calls setLayout, which
 * arranges the containers, adds the tutorial and chat bar, and makes mFrame the content view.
 * Server replies enter through connectionAction, which handles world-close redirects, follow-on
 * activities and messages before requestAction clears connectionLock and, unless told to skip,
 * runs doLayout again. onResume switches on the one-second timer task, the guild chat observers
 * and the menus, and onPause switches them off. Every start or finish of an activity goes through
 * overrides that clear the application's hibernate flags first.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater.Factory;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.justinschultz.pusherclient.PusherListener;
import com.brimevio.amazoniap.AmazonActivity;
import com.brimevio.dungeons.Dungeons;
import com.brimevio.valor_utils.Common;
import com.brimevio.valor_utils.Translator;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class PMActivity extends Activity implements
        OnClickListener, OnKeyListener, GuildChatMessageObserver, PusherListener, ModelObserver {

    /**
     * View tag put on the chat bar; onClick matches it to open GuildChatActivity.
     */
    protected static final String GUILD_CHAT_BAR = "guild_chat_bar";

    /**
     * Tags on the two chat text lines, which refreshChatBar finds again with findViewWithTag; the
     * first line shows the older of the last two events.
     */
    protected static final String GUILD_CHAT_BAR_FIRST = "guild_chat_bar_first";

    protected static final String GUILD_CHAT_BAR_SECOND = "guild_chat_bar_second";

    /**
     * Returned by onCreateOptionsMenu; false means no options menu is shown.
     */
    public static final boolean SHOW_SYSTEM_MENU = false;

    /**
     * Static, so one log is shared by every activity in the process; logActivityFlow appends one
     * line each time a screen resumes.
     */
    protected static StringBuilder sActivityFlow = new StringBuilder(20 * 1024);

    /**
     * Four pixels scaled by the compatibility ratio, e.g. a ratio of 1.5 gives 6; used as the
     * tutorial arrows' margins.
     */
    protected static final int pad = (int) (4 * CompatibilityTester.compatibilityRatio);

    protected ValorApplication delegate;

    /**
     * Set when an immediate request is launched through callRequest; while set, further
     * callRequest calls are dropped. requestAction clears it, and so do the rim redirect and the
     * follow-on activity start in connectionAction.
     */
    private boolean connectionLock;

    private FrameLayout menuButtonPrompt;

    /**
     * Single-thread executor that runs mPerSecondTimerTask every 1000 ms until onDestroy shuts it
     * down.
     */
    private ScheduledExecutorService mPerSecondTimer;

    /**
     * Centered frame of width contentWidth that holds the menu column, the tutorial container and
     * the chat bar overlay.
     */
    protected FrameLayout mPersistenceFrame;

    /**
     * Takes the vertical space left between the top and bottom menus (height 0, weight 1) and
     * holds the scroll view.
     */
    protected LinearLayout mContentView;

    /**
     * Root view handed to setContentView; doLayout replaces it and unbinds the old one's
     * backgrounds first.
     */
    protected FrameLayout mFrame;

    protected TitleBar mTitleBar;

    /**
     * When set, update() pushes the datalist into this adapter instead of calling requestAction.
     */
    protected Adapter pmAdapter;

    /**
     * Comes from the menu_selection extra, from a child's result in onActivityResult, or from
     * menuButtonAction.
     */
    protected int mMenuSelection = 0;

    /**
     * Set by the cancel listener so that the dismiss that follows a cancel does not run
     * dialogReceiver's action; the dismiss listener resets it.
     */
    protected boolean mDialogCancelled = false;

    /**
     * Static; while true, getIntentFlags drops SINGLE_TOP when the target is MapGLGame.
     */
    protected static boolean needNewMap = false;

    protected TopMenu topMenu;

    protected BottomMenu bottomMenu;

    /**
     * Vertical column inside the scroll view; besides the subclass's cells, it receives the
     * invisible tutorial filler and, by default, the chat bar spacer.
     */
    protected ViewGroup mCellLayout;

    protected ViewGroup mScrollView;

    protected TutorialArrow tutorialArrow;

    protected TutorialLayout tutorialLayout;

    protected PerSecondTimerTask mPerSecondTimerTask;

    /**
     * Screen width from Common.getScreenWidth, set in doLayout; used as the width of the
     * persistence frame and the chat bar.
     */
    protected int contentWidth;

    /**
     * Set when a successful reply carries close_on_success. onActivityResult then finishes this
     * screen when request code 0 returns, and requestAction stops re-running doLayout.
     */
    private boolean finishRequested = false;

    /**
     * Cleared for one reply when connectionAction starts a follow-on activity, so requestAction
     * skips doLayout once and then sets it back to true.
     */
    protected boolean shouldPostConnectDoLayout = true;

    /**
     * Set from intent extras in onCreate; hide_top_bar or hide_bottom_bar also turn
     * showTutorialOkay off, which stops addTutorialLayout.
     */
    protected boolean addSystemMenu = true;

    protected boolean showTutorialOkay = true;

    protected boolean dontShowMenuPrompt = false;

    protected boolean forceFullScreen = false;

    /**
     * Side border width in pixels from Common.getScreenBorder; 0 means no corner images.
     */
    protected int borderLimit = 0;

    protected boolean addTopBar = true;

    protected boolean addBottomBar = true;

    protected boolean addChatBar = true;

    /**
     * Turned off when the intro is launched, so regaining focus does not resume music for this
     * screen.
     */
    protected boolean resumeMusic = true;

    /**
     * Set in onCreate when the intro is started; for any class but IntroActivity, it makes
     * onPause, onResume, onStop and onDestroy return right after their super call.
     */
    public boolean mStartingIntro = false;

    protected boolean skipNextMusicResume = false;

    /**
     * False for screens opened with top_stack; onKeyDown then returns false for every key without
     * passing it on.
     */
    protected boolean canGoBack = true;

    /**
     * When true, requestAction does not call finishActivity(0).
     */
    protected boolean keepSpinner = false;

    protected LinearLayout mChatBar;

    /**
     * Placeholder in the scroll content whose height is synced to the chat bar, so the last cells
     * can scroll out from under the overlay.
     */
    protected View mChatBarCellSpacer;

    /**
     * If a subclass sets this, the chat bar spacer goes here instead of into mCellLayout.
     */
    protected ViewGroup guildChatSpacerViewGroup;

    /**
     * Key and value pair passed as an extra to startTopActivity and startNextActivity, which copy
     * each pair into the intent.
     */
    protected static class IntentPair implements Map.Entry<String, Serializable> {
        String mKey;

        Serializable mValue;

        public IntentPair(String key, Serializable s) {
            mKey = key;
            mValue = s;
        }

        public String getKey() {
            return mKey;
        }

        public Serializable getValue() {
            return mValue;
        }

        /**
         * Stores the new value and returns that same value.
         */
        public Serializable setValue(Serializable object) {
            mValue = object;
            return mValue;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Window features and flags are set here, before any content view exists, because
     * requestWindowFeature must come before setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Makes the hardware volume keys control the music stream on every screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        delegate = ValorApplication.getApplication();

        // The per-second task runs from the moment the activity is created, but stays silent until
        // onResume. onPause silences it again, and onDestroy stops it.
        mPerSecondTimerTask = new PerSecondTimerTask(this);
        mPerSecondTimerTask.setSilent(true);
        mPerSecondTimer = new ScheduledThreadPoolExecutor(1);
        mPerSecondTimer.scheduleAtFixedRate(mPerSecondTimerTask, 0L, 1000L,
                TimeUnit.MILLISECONDS);

        // Every extras flag below is read only when the intent has extras; without extras, the
        // default slide transition is not applied either.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.getBoolean("hide_system_menu"))
                addSystemMenu = false;
            if (b.getBoolean("hide_top_bar")) {
                addTopBar = false;
                showTutorialOkay = false;
            }

            if (b.getBoolean("hide_bottom_bar")) {
                addBottomBar = false;
                showTutorialOkay = false;
            }

            if (b.getBoolean("top_stack")) {
                canGoBack = false;
            }

            if (b.getBoolean("hide_chat_bar")) {
                addChatBar = false;
            }

            if (b.containsKey("menu_selection")) {
                mMenuSelection = b.getInt("menu_selection");
            }

            // A transition is chosen in this order: none when no_animation is set, then the given
            // in_animation/out_animation pair, else slide in from the right.
            if (b.getBoolean("no_animation"))
                overridePendingTransition(0, 0);
            else if (b.containsKey("in_animation"))
                overridePendingTransition(b.getInt("in_animation"),
                        b.getInt("out_animation"));
            else
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);

        }

        // For any class but IntroActivity, an empty or missing datalist sends the user to the
        // intro; music is not resumed and the lifecycle hooks skip their work for this screen.
        if (!this.getClass().equals(IntroActivity.class)
                && (delegate.getDatalist() == null || delegate.getDatalist()
                        .isEmpty())) {
            resumeMusic = false;
            mStartingIntro = true;
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        }

        // An inflater accepts only one factory, so it is installed once here, before any layout is
        // inflated.
        getLayoutInflater().setFactory(new Inflater());
    }

    /**
     * Builds LinearCellView for its fully qualified tag name, matched without regard to case;
     * returning null lets the inflater build every other view normally.
     */
    private class Inflater implements Factory {

        public View onCreateView(String name, Context context, AttributeSet attrs) {
            if (name.equalsIgnoreCase("com.brimevio.protos.LinearCellView")) {
                return new LinearCellView(context, attrs);
            }

            return null;
        }
    }

    /**
     * Adds "\t<class name>,\n" to the log, then cuts the last two characters when publishing. For
     * example, after A and then B resume, the report reads "{\n\tA,\n\tB\n}\n".
     */
    protected void logActivityFlow() {
        sActivityFlow.append("\t" + getClass().getName() + ",\n");
        ErrorReporter
                .getInstance()
                .putCustomData(
                        "activity_flow",
                        "{\n"
                                + sActivityFlow.subSequence(0,
                                        sActivityFlow.length() - 2) + "\n}\n");
    }

    /**
     * Drops the request while connectionLock is set. An immediate request takes the lock and
     * IMMEDIATE_PRIORITY; a background one takes neither, so several background calls can be in
     * flight.
     */
    protected void callRequest(Adapter adapter,
            String callFunc, HashMap<String, Object> hash, boolean immediate) {
        if (!connectionLock) {
            Connection connection = new Connection(adapter, "", callFunc, hash);
            int priority = ConnectionManager.BACKGROUND_PRIORITY;
            if (immediate) {
                connectionLock = true;
                priority = ConnectionManager.IMMEDIATE_PRIORITY;
            }
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(
                    priority, connection);
        }
    }

    /**
     * Same behaviour as the other overload, with the adapter as the last argument.
     */
    protected void callRequest(String callFunc,
            HashMap<String, Object> hash, boolean immediate, Adapter adapter) {
        if (!connectionLock) {
            Connection connection = new Connection(adapter, "", callFunc, hash);
            int priority = ConnectionManager.BACKGROUND_PRIORITY;
            if (immediate) {
                connectionLock = true;
                priority = ConnectionManager.IMMEDIATE_PRIORITY;
            }
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(
                    priority, connection);
        }
    }

    /**
     * Sends api/init in the background; requestAction recognises the reply by the NULL_INIT key in
     * the response body, and skip_error keeps connectionAction from showing an error dialog.
     */
    @SuppressWarnings("unused")
    private void callApiInit() {
        final HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("NULL_INIT", 1);
        hash.put("skip_error", 1);
        Connection connection = new Connection(new Adapter(this),
                "base_server", "api/init", hash);

        ConnectionManager.getConnectionManager().addConnectionAndLaunch(
                ConnectionManager.BACKGROUND_PRIORITY, connection);
    }

    /**
     * Fetches the village at IMMEDIATE_PRIORITY with overviews_page 0; NULL_GET_VILLAGE marks the
     * reply for requestAction, which retries on error.
     */
    @SuppressWarnings("unused")
    private void callGetVillage() {
        final HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("NULL_GET_VILLAGE", 1);
        hash.put("skip_error", 1);
        hash.put("overviews_page", 0);
        Connection connection = new Connection(new Adapter(this),
                "base_server", "village/get", hash);

        ConnectionManager.getConnectionManager().addConnectionAndLaunch(
                ConnectionManager.IMMEDIATE_PRIORITY, connection);
    }

    /**
     * super.onPause runs first, as Android requires, even when the intro guard then skips the
     * rest.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!this.getClass().equals(IntroActivity.class))
            if (mStartingIntro)
                return;

        // Silences the timer task, pauses music, and detaches the chat observers until onResume.
        mPerSecondTimerTask.setSilent(true);

        delegate.pauseBackgroundMusic();
        onPauseGuildChat();
    }

    /**
     * Removes this activity as an observer before pausing the chat, so no chat callbacks reach a
     * paused screen.
     */
    protected void onPauseGuildChat() {
        if (delegate.getGuildChat() != null) {
            delegate.getGuildChat().removeGuildChatMessageObserver(this);
            delegate.getGuildChat().removePusherListener(this);
        }
        delegate.pauseBackgroundGuildChat();
    }

    /**
     * Resumes the chat before registering, then refreshes the bar so it shows events that came in
     * while this screen was away.
     */
    protected void onResumeGuildChat() {
        delegate.resumeBackgroundGuildChat();
        if (delegate.getGuildChat() != null) {
            GuildChat gc = delegate.getGuildChat();
            gc.addGuildChatMessageObserver(this);
            gc.addPusherListener(this);
            refreshChatBar();
        }
    }

    /**
     * Lets application-wide code reach the screen that is now in front.
     */
    protected void onResumeUpdateDelegate() {
        ValorApplication.getApplication().currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!this.getClass().equals(IntroActivity.class))
            if (mStartingIntro)
                return;

        // Unsilences the timer, logs the flow, and updates the menus from the current datalist
        // before the tutorial checks.
        mPerSecondTimerTask.setSilent(false);
        logActivityFlow();
        onResumeUpdateDelegate();

        updateMenus(delegate.getDatalist());

        // tutorialLayout and menuButtonPrompt are only created together in addTutorialLayout, so
        // the prompt is non-null here; the step may have changed while the screen was away, so the
        // edge checks, text and prompt visibility are redone.
        if (tutorialLayout != null) {
            checkTutorialEdges();
            tutorialLayout.refreshText();

            int currentStep = Tutorial.getCurrentStep();
            boolean shouldShowMenuPrompt = false;
            if (!dontShowMenuPrompt
                    && currentStep >= Tutorial.TUTORIAL_MAP
                    && currentStep <= Tutorial.TUTORIAL_QUESTS)
                shouldShowMenuPrompt = true;

            menuButtonPrompt
                    .setVisibility(shouldShowMenuPrompt ? View.VISIBLE
                            : View.INVISIBLE);
        }
        onResumeGuildChat();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On regaining focus, music resumes unless a tutorial skip just set skipNextMusicResume, which
        // is consumed here. Setting hibernateTime to -1 happens on every focus gain either way.
        if (hasFocus) {
            if (skipNextMusicResume) {
                skipNextMusicResume = false;
            } else {
                if (this.resumeMusic)
                    delegate.resumeBackgroundMusic();
            }
            delegate.hibernateTime = -1;
        }
    }

    /**
     * Starts an analytics session for every screen and tags it with the current user's UID.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setUserId(delegate.getUser_2().getUID());
    }

    /**
     * Ends the analytics session and stops the tutorial arrow's frame animation, unless the intro
     * guard returns first.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (!this.getClass().equals(IntroActivity.class))
            if (mStartingIntro)
                return;

        FlurryAgent.onEndSession(this);
        stopAnimation();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance of the target back to the front. When
     * needNewMap is set and the target is the map, only CLEAR_TOP is used, so the existing map
     * instance is not reused through SINGLE_TOP.
     */
    public int getIntentFlags(Class<? extends PMActivity> clazz) {
        int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        if (needNewMap && clazz.equals(MapGLGame.class))
            flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;

        return flag;
    }

    /**
     * This override and the three after it clear the hibernate flags on the application before
     * moving to another screen.
     */
    @Override
    public void startActivity(Intent arg0) {
        setBackgroundHibernate(false);

        super.startActivity(arg0);
    }

    @Override
    public void startActivityForResult(Intent arg0, int arg1) {
        setBackgroundHibernate(false);

        super.startActivityForResult(arg0, arg1);
    }

    @Override
    public void finish() {
        setBackgroundHibernate(false);

        super.finish();
    }

    @Override
    public void finishActivity(int arg0) {
        setBackgroundHibernate(false);

        super.finishActivity(arg0);
    }

    /**
     * delegate stays null until onCreate assigns it; before then this does nothing.
     */
    private void setBackgroundHibernate(boolean shouldhibernate) {
        if (delegate != null) {
            delegate.shouldHibernateBackgroundMusic = shouldhibernate;
            delegate.shouldHibernateBackgroundGuildChat = shouldhibernate;
        }
    }

    /**
     * Builds a fresh set of containers and menus on each call but does not attach them; setLayout
     * does that through setContentView.
     */
    protected void doLayout() {
        if (mFrame != null) {
            unbindDrawables(mFrame);
        }

        mFrame = new FrameLayout(this);
        mFrame.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        mFrame.setDrawingCacheEnabled(false);
        mFrame.setFocusable(true);
        mFrame.setFocusableInTouchMode(true);

        DisplayMetrics dims = getResources().getDisplayMetrics();

        contentWidth = Common.getScreenWidth(this);
        borderLimit = Common.getScreenBorder(this, contentWidth);

        // Corner images are drawn only when there is a border and it is tall enough in relation to
        // the screen height. For example, borderLimit 80 on a 1280-pixel-high screen gives 0.0625
        // and draws them; 60 gives 0.046875 and skips them.
        boolean drawBorder = borderLimit > 0;
        float borderAspectRatio = (float) borderLimit / dims.heightPixels;
        if (drawBorder && borderAspectRatio > .04694836f)
        {
            LayoutParams paramsTopLeft = new LayoutParams(borderLimit,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsTopLeft.gravity = Gravity.LEFT | Gravity.TOP;

            LayoutParams paramsBotLeft = new LayoutParams(borderLimit,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsBotLeft.gravity = Gravity.LEFT | Gravity.BOTTOM;

            LayoutParams paramsTopRight = new LayoutParams(borderLimit,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsTopRight.gravity = Gravity.RIGHT | Gravity.TOP;

            LayoutParams paramsBotRight = new LayoutParams(borderLimit,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsBotRight.gravity = Gravity.RIGHT | Gravity.BOTTOM;

            // Bottom images use FIT_END so the art sits at the bottom corner, and top images use
            // FIT_START. All four are added before mPersistenceFrame, so the content draws over
            // them.
            ImageView leftImg = new ImageView(this);
            Drawable leftDraw = ImageManager.getImageDrawable(this,
                    "frame_bot_left");
            leftImg.setImageDrawable(leftDraw);
            leftImg.setScaleType(ScaleType.FIT_END);
            leftImg.setLayoutParams(paramsBotLeft);
            mFrame.addView(leftImg);

            LayoutParams paramsBotRight2 = new LayoutParams(borderLimit,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            paramsBotRight2.gravity = Gravity.RIGHT | Gravity.TOP;

            ImageView rightImg = new ImageView(this);
            Drawable rightDraw = ImageManager.getImageDrawable(this,
                    "frame_bot_right");
            rightImg.setImageDrawable(rightDraw);
            rightImg.setScaleType(ScaleType.FIT_END);
            rightImg.setLayoutParams(paramsBotRight);
            mFrame.addView(rightImg);

            leftImg = new ImageView(this);
            leftDraw = ImageManager.getImageDrawable(this, "frame_top_left");
            leftImg.setImageDrawable(leftDraw);
            leftImg.setScaleType(ScaleType.FIT_START);
            leftImg.setLayoutParams(paramsTopLeft);
            mFrame.addView(leftImg);

            rightImg = new ImageView(this);
            rightDraw = ImageManager.getImageDrawable(this, "frame_top_right");
            rightImg.setImageDrawable(rightDraw);
            rightImg.setScaleType(ScaleType.FIT_START);
            rightImg.setLayoutParams(paramsTopRight);
            mFrame.addView(rightImg);
        }

        // Content is centered at contentWidth inside the full-screen frame, leaving
        // borderLimit-wide strips for the corner art.
        mPersistenceFrame = new FrameLayout(this);
        LayoutParams persistenceLayout = new LayoutParams(contentWidth,
                LayoutParams.FILL_PARENT);
        persistenceLayout.gravity = Gravity.CENTER;
        mPersistenceFrame.setLayoutParams(persistenceLayout);

        mContentView = new LinearLayout(this);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
        mContentView.setLayoutParams(contentParams);
        mContentView.setOrientation(LinearLayout.VERTICAL);

        // The scroll view and cell column are only created here; arrangeMainContainers nests them
        // later.
        mScrollView = new ScrollView(this);
        mScrollView.setVerticalScrollBarEnabled(true);

        mCellLayout = new LinearLayout(this);

        mCellLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ((LinearLayout) mCellLayout).setOrientation(LinearLayout.VERTICAL);

        // The refresh button is enabled only for activities that declare refreshAction themselves
        boolean refreshActive = false;
        // getDeclaredMethods lists only methods the runtime class itself declares, so PMActivity's
        // own refreshAction does not count for a subclass. The check is a substring match, so any
        // declared method whose name contains refreshAction turns the button on.
        if (addTopBar) {
            topMenu = new TopMenu(this);
            try {
                Method[] methods = this.getClass().getDeclaredMethods();
                if (methods != null) {
                    for (Method m : methods) {
                        if (m.getName().contains("refreshAction")) {
                            refreshActive = true;
                        }
                    }
                } else {
                    refreshActive = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                refreshActive = false;
            }
            topMenu.activateRefresh(refreshActive);
        }

        if (addBottomBar) {
            bottomMenu = new BottomMenu(this);
        }

        // Fills the freshly built menus from the current datalist.
        updateMenus(delegate.getDatalist());
    }

    /**
     * Builds the chat bar detached and hidden; addChatBarLayout attaches it, and refreshChatBar
     * decides whether it is shown.
     */
    public void createChatBarInterface() {
        int pad = (int) (4 * CompatibilityTester.compatibilityRatio);

        mChatBar = new LinearLayout(this);
        mChatBar.setTag(GUILD_CHAT_BAR);
        mChatBar.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout textBox = new LinearLayout(this);
        textBox.setPadding(pad, pad, pad, pad);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Typeface tf = ValorTypeface.getTrebuchet();
        float textSize = 12 * CompatibilityTester.compatibilityRatio;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Both lines are single-line and ellipsized at the end, so a long message never grows the
        // bar past two rows.
        TextView tv = new TextView(this);
        tv.setTag(GUILD_CHAT_BAR_FIRST);
        tv.setText(" ");
        tv.setSingleLine();
        tv.setEllipsize(TruncateAt.END);
        tv.setTypeface(tf);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setPadding(pad, pad, 0, pad / 2);
        tv.setLayoutParams(layoutParams);
        textBox.addView(tv);

        tv = new TextView(this);
        tv.setTag(GUILD_CHAT_BAR_SECOND);
        tv.setText(" ");
        tv.setSingleLine();
        tv.setEllipsize(TruncateAt.END);
        tv.setTypeface(tf);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setPadding(pad, pad / 2, 0, pad);
        tv.setLayoutParams(layoutParams);
        textBox.addView(tv);

        mChatBar.addView(textBox);

        // The spacer starts at height 0 and GONE; showChatBar makes it take up space, and
        // refreshChatBar syncs its height to the bar.
        mChatBarCellSpacer = new LinearLayout(this);
        mChatBarCellSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0));
        mChatBarCellSpacer.setVisibility(View.GONE);

        ImageView imageView = new ImageView(this);
        Drawable drawable = ImageManager.getImageDrawable(this,
                "guild_falcon_white_img");
        imageView.setImageDrawable(drawable);
        imageView.setScaleType(ScaleType.CENTER);
        LinearLayout.LayoutParams imageViewLP = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        imageViewLP.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageViewLP);
        mChatBar.addView(imageView);

        mChatBar.setOnClickListener(this);
        mChatBar.setTag(GUILD_CHAT_BAR);

        // The bar is as wide as the content, anchored bottom-center, and raised by the bottom
        // menu's height so it sits just above that menu.
        FrameLayout.LayoutParams layout = new LayoutParams(contentWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        if (bottomMenu != null) {
            layout.bottomMargin = bottomMenu.getLayoutParams().height;
        }

        // Black background at alpha 153 of 255, so the content behind stays partly visible.
        mChatBar.setBackgroundColor(Color.BLACK);
        mChatBar.getBackground().setAlpha(153);

        mChatBar.setLayoutParams(layout);
        mChatBar.setVisibility(View.GONE);
    }

    /**
     * Acts only on the TUTORIAL_SPEED_UP step, and marks it complete when it cannot or need not be
     * done. That happens when building level b_c is above 0, when queue_hq exists and is empty, or
     * when the num_owned counts in speed_up add up to 0 or less. For example, speed_up
     * [{x:{num_owned:0}},{y:{num_owned:0}}] sums to 0 and completes the step; a missing speed_up
     * leaves the step as it is.
     */
    private void checkTutorialEdges() {
        if (Tutorial.getCurrentStep() == Tutorial.TUTORIAL_SPEED_UP) {
            HashMap<String, Object> build_levels = (HashMap) delegate
                    .getDatalist().get("building_levels");
            if (build_levels != null) {
                int lumber_level = Integer.parseInt(build_levels.get("b_c")
                        .toString());
                if (lumber_level > 0) {
                    Tutorial.stepComplete(Tutorial.TUTORIAL_SPEED_UP);
                    return;
                }
            }

            ArrayList<HashMap<String, Object>> queue_hq = (ArrayList) delegate
                    .getDatalist().get("queue_hq");
            if (queue_hq != null && queue_hq.size() == 0) {
                Tutorial.stepComplete(Tutorial.TUTORIAL_SPEED_UP);
            } else {
                ArrayList<HashMap<String, Object>> speedUpList = (ArrayList) delegate
                        .getDatalist().get("speed_up");

                if (speedUpList != null) {
                    int numSpeedUp = 0;
                    for (HashMap<String, Object> speedUpData : speedUpList) {
                        for (String key : speedUpData.keySet()) {
                            numSpeedUp += Integer.parseInt(((HashMap) speedUpData
                                    .get(key)).get("num_owned").toString());
                        }
                    }

                    if (numSpeedUp <= 0) {
                        Tutorial.stepComplete(Tutorial.TUTORIAL_SPEED_UP);
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Needs mCellLayout and mPersistenceFrame from doLayout. The spacer scrolls with the cells,
     * while the bar overlays the persistence frame at a fixed position.
     */
    protected void addChatBarLayout() {
        createChatBarInterface();
        if (guildChatSpacerViewGroup == null)
            mCellLayout.addView(mChatBarCellSpacer);
        else
            guildChatSpacerViewGroup.addView(mChatBarCellSpacer);
        mPersistenceFrame.addView(mChatBar);
    }

    /**
     * Runs only while the tutorial is unfinished and both bars are shown. The invisible filler
     * lets the last cells scroll above the tutorial panel, which is anchored at the bottom above
     * the bottom menu.
     */
    protected void addTutorialLayout() {
        if (!Tutorial.isComplete() && showTutorialOkay) {
            addFakeTutorialLayout();
            LinearLayout tutorialContainer = new LinearLayout(this);
            tutorialContainer.setOrientation(LinearLayout.VERTICAL);

            FrameLayout.LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            if (bottomMenu != null) {
                params.bottomMargin = bottomMenu.getLayoutParams().height;
            }

            tutorialContainer.setLayoutParams(params);

            int currentStep = Tutorial.getCurrentStep();

            menuButtonPrompt = new FrameLayout(this);
            menuButtonPrompt.setLayoutParams(new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            menuButtonPrompt.setBackgroundColor(Color.argb(180, 0, 0, 0));

            TextView tv = new TextView(this);
            // The prompt names the menu button for the current step, with Map as the default. For
            // example, TUTORIAL_STORE yields "Please tap Store.".
            String prompt = "Please tap %s.";
            String button = "Map";
            switch (currentStep) {
                case Tutorial.TUTORIAL_MAP:
                default:
                    button = "Map";
                    break;
                case Tutorial.TUTORIAL_RALLY_POINT:
                    button = "Map";
                    break;
                case Tutorial.TUTORIAL_STORE:
                    button = "Store";
                    break;
                case Tutorial.TUTORIAL_QUESTS:
                    button = "Quest";
                    break;
            }
            prompt = String.format(prompt, button);
            tv.setText(prompt);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (12 * CompatibilityTester.compatibilityRatio));
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(ValorTypeface.getTrebuchet());
            FrameLayout.LayoutParams params2 = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.CENTER;
            tv.setLayoutParams(params2);
            menuButtonPrompt.addView(tv);

            // Two arrows, rotated 180 degrees, sit at the left and right edges of the prompt
            // strip.
            TutorialArrow arrow1 = new TutorialArrow(this);
            arrow1.rotateArrow(180);
            FrameLayout.LayoutParams arrowParams1 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowParams1.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            arrowParams1.setMargins(pad, pad, pad, pad);
            arrow1.setLayoutParams(arrowParams1);
            menuButtonPrompt.addView(arrow1);
            arrow1.prepAnimation();

            TutorialArrow arrow2 = new TutorialArrow(this);
            arrow2.rotateArrow(180);
            FrameLayout.LayoutParams arrowParams2 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            arrowParams2.setMargins(pad, pad, pad, pad);
            arrow2.setLayoutParams(arrowParams2);
            menuButtonPrompt.addView(arrow2);
            arrow2.prepAnimation();

            // The prompt shows only for steps from TUTORIAL_MAP through TUTORIAL_QUESTS, unless a
            // subclass set dontShowMenuPrompt; onResume repeats this test.
            boolean shouldShowMenuPrompt = false;
            if (!dontShowMenuPrompt
                    && currentStep >= Tutorial.TUTORIAL_MAP
                    && currentStep <= Tutorial.TUTORIAL_QUESTS)
                shouldShowMenuPrompt = true;

            menuButtonPrompt
                    .setVisibility(shouldShowMenuPrompt ? View.VISIBLE
                            : View.INVISIBLE);

            tutorialContainer.addView(menuButtonPrompt);

            tutorialLayout = new TutorialLayout(this);
            FrameLayout.LayoutParams params1 = new LayoutParams(
                    tutorialLayout.width, tutorialLayout.height);
            params1.gravity = Gravity.CENTER;
            tutorialLayout.setLayoutParams(params1);
            tutorialContainer.addView(tutorialLayout);

            mPersistenceFrame.addView(tutorialContainer);
            // The pointing arrow goes into mFrame after the persistence frame, so it draws above
            // all content.
            createTutorialArrow();
            checkTutorialEdges();
        }
    }

    /**
     * Tutorial.adjustArrow positions the arrow for this screen, taking borderLimit into account.
     */
    protected void createTutorialArrow() {
        tutorialArrow = new TutorialArrow(this);
        Tutorial.adjustArrow(tutorialArrow, this, borderLimit);
        mFrame.addView(tutorialArrow);
        tutorialArrow.prepAnimation();
    }

    /**
     * An invisible panel as tall as the real tutorial panel, placed at the end of the cell column
     * to reserve scroll space.
     */
    protected void addFakeTutorialLayout() {
        TutorialLayout fakeTut = new TutorialLayout(this);
        fakeTut.setVisibility(View.INVISIBLE);
        fakeTut.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                fakeTut.height));
        mCellLayout.addView(fakeTut);
    }

    /**
     * Stacks the top menu, the weighted content and the bottom menu vertically. It needs a fresh
     * doLayout before each call, because Android refuses to add a view that already has a parent.
     */
    protected void arrangeMainContainers() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (topMenu != null) {
            linearLayout.addView(topMenu);
        }

        mScrollView.addView(mCellLayout);
        mContentView.addView(mScrollView);

        linearLayout.addView(mContentView);

        if (bottomMenu != null) {
            linearLayout.addView(bottomMenu);
        }

        mPersistenceFrame.addView(linearLayout);
        mFrame.addView(mPersistenceFrame);
    }

    /**
     * Order matters: the containers must exist before the tutorial and chat bar refer to them, and
     * the chat bar is added after the tutorial panel so it draws above it. The tutorial manager's
     * overlay goes last, over everything.
     */
    protected void setLayout() {
        arrangeMainContainers();
        addTutorialLayout();
        addChatBarLayout();
        refreshChatBar();
        addBottomMenuBadges();

        if (ValorApplication.getApplication().getTutorialManager().tutorialMode) {
            mFrame.addView(ValorApplication.getApplication().getTutorialManager()
                    .mCurrentTutorial.getOverlay(this));
        }
        setContentView(mFrame);
    }

    /**
     * Badges are placed in the persistence frame, so they need arrangeMainContainers to have run
     * first.
     */
    protected void addBottomMenuBadges() {
        if (bottomMenu != null)
            bottomMenu.addBadgesToPersistenceFrame();
    }

    /**
     * When a finger lifts outside the focused view, the keyboard is hidden and a TextView gets
     * IME_ACTION_DONE so its editor action runs. The event is always passed on afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (v != null)
                    if (!isPointInsideView(ev.getRawX(), ev.getRawY(), v)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        if (v instanceof TextView)
                            ((TextView) v)
                                    .onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Turns off the system click sound on every view in the tree; button sounds come from
     * SoundManager in onClick and the menu handlers instead.
     */
    @Override
    public void setContentView(View v) {

        applyOpToViewHierarchy(v, new ViewOp() {
            @Override
            public void doViewOp(View v) {
                v.setSoundEffectsEnabled(false);
            }
        });

        super.setContentView(v);
    }

    /**
     * The timer is shut down before the intro guard, so its thread stops even when the rest of the
     * cleanup is skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPerSecondTimer.shutdownNow();

        if (!this.getClass().equals(IntroActivity.class))
            if (mStartingIntro)
                return;

        if (mTitleBar != null) {
            mTitleBar.cleanUp();
            mTitleBar = null;
        }

        if (mFrame != null) {
            unbindDrawables(mFrame);
        }

        if (topMenu != null) {
            unbindDrawables(topMenu);
        }

        topMenu = null;

        System.gc();
    }

    /**
     * Depth-first: clears the background drawable callbacks of each child, then removes all
     * children. Only backgrounds are unbound, not ImageView contents.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Tiles bg_tile in both directions; the cast needs ImageManager to return a BitmapDrawable.
     */
    protected Drawable getDefaultBackgroundDrawable() {
        BitmapDrawable drawable = (BitmapDrawable) ImageManager
                .getImageDrawable(this, "bg_tile");
        drawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
        return drawable;
    }

    /**
     * The cast expects the arrow's background to be an AnimationDrawable.
     */
    private void stopAnimation() {
        if (tutorialArrow != null) {
            AnimationDrawable frameAnimation = (AnimationDrawable) tutorialArrow
                    .getBackground();
            if (frameAnimation != null) {
                frameAnimation.stop();
            }
        }
    }

    /**
     * In this class it only marks the hash with REFRESH_ACTION and skip_error and starts the spin
     * when a spin key is present; it sends nothing itself. For example, the refresh_screen tap
     * passes an empty hash, so no spin starts.
     */
    public void refreshAction(HashMap<String, Object> hash) {
        if (hash == null) {
            hash = new HashMap<String, Object>();
        }

        hash.put("REFRESH_ACTION", 1);
        hash.put("skip_error", 1);

        if (topMenu != null && hash.containsKey("spin"))
            topMenu.animateRefresh(true);
    }

    /**
     * With save false, or with no rim or close flag, the reply always reaches requestAction at the
     * end. The rim/close redirect returns before that.
     */
    public void connectionAction(HashMap<String, Object> hash, boolean save) {

        if (hash != null) {
            if (save) {
                Object dataRim = hash.get("is_rimmed");
                Object isClosed = hash.get("is_closed");
                // Either flag drops cached city models for the saved world and opens RimActivity
                // with a fade. For example, is_rimmed "3" without is_closed gives rimmed_id 3 and
                // is_world_closed false.
                if (dataRim != null || isClosed != null) {
                    ArrayList<Object> villages = (ArrayList<Object>) delegate
                            .getDatalist().get("villages");
                    ValorApplication.getApplication().getWorld()
                            .deleteCachedCityModels(ValorApplication.getSavedWID(),
                                    villages);

                    int iRim = 0;
                    if (dataRim != null)
                        iRim = Integer.parseInt(dataRim.toString());

                    boolean isWorldClosed = false;
                    if (isClosed != null)
                        isWorldClosed = Boolean.parseBoolean(isClosed
                                .toString());

                    // Finishes whatever this screen started with request code 0, and releases the
                    // lock so the new screen can send requests.
                    finishActivity(0);
                    connectionLock = false;
                    Intent intent = new Intent(this, RimActivity.class);
                    intent.putExtra("in_animation", android.R.anim.fade_in);
                    intent.putExtra("out_animation", android.R.anim.fade_out);
                    intent.putExtra("rimmed_id", iRim);
                    intent.putExtra("is_world_closed", isWorldClosed);
                    startActivity(intent);
                    return;
                }

                HashMap<String, Object> h = (HashMap<String, Object>) hash
                        .get("body");
                if (h != null) {
                    if (h.get("REFRESH_ACTION") != null
                            && topMenu != null) {
                        topMenu.animateRefresh(false);
                    }

                    // new_intent is started only when the reply has no Error. The whole reply goes
                    // along as the "extra" extra, and intent_flag is parsed as an integer flag.
                    Class<? extends PMActivity> c = (Class<? extends PMActivity>) h
                            .get("new_intent");
                    if (c != null && hash.get("Error") == null) {
                        Intent intent = new Intent(this, c);
                        if (h.containsKey("intent_flag"))
                            intent.addFlags(Integer.parseInt(h
                                    .get("intent_flag").toString()));
                        intent.putExtra("extra", hash);

                        if (h.containsKey("no_animation")) {
                            intent.putExtra("no_animation", true);
                        } else if (h.containsKey("in_animation")) {
                            intent.putExtra("in_animation",
                                    (Integer) h.get("in_animation"));
                            intent.putExtra("out_animation",
                                    (Integer) h.get("out_animation"));
                        }

                        if (h.containsKey("top_stack")) {
                            intent.putExtra("top_stack", true);
                        }

                        connectionLock = false;

                        // The request code defaults to 1 and intent_with_result can override it; 0
                        // is the code onActivityResult pairs with close_on_success.
                        int req = 1;
                        Object intentResultObj = h.get("intent_with_result");
                        if (intentResultObj != null)
                            req = Integer.parseInt(intentResultObj.toString());
                        shouldPostConnectDoLayout = false;
                        startActivityForResult(intent, req);
                    }

                    // close_on_success (other than 0) only marks this activity to close once the
                    // child started above returns with request code 0. The optional menu_selection
                    // travels back to the parent through the result intent.
                    Object autoFinish = h.get("close_on_success");
                    if (autoFinish != null && !"0".equals(autoFinish.toString()) && hash.get("Success") != null) {
                        finishRequested = true;
                        Intent intent = new Intent();
                        Integer menuSel = (Integer) h.get("menu_selection");
                        if (menuSel != null)
                            intent.putExtra("menu_selection", menuSel);
                        setResult(RESULT_OK, intent);
                    }
                }

                // A non-empty Success is shown as a long toast. Errors are shown unless the body
                // carries skip_error; if showDialog throws, the error is only logged.
                if (hash.get("Success") != null) {
                    String toastText = hash.get("Success").toString();
                    if (toastText.length() > 0)
                        Toast.makeText(this, hash.get("Success").toString(),
                                Toast.LENGTH_LONG).show();
                } else if (h == null
                        || (h != null && !h.containsKey("skip_error"))) {
                    if (hash.get("Error") != null) {
                        Bundle b = new Bundle();
                        int dialogClass = buildErrorDialog(hash, b);

                        try {
                            showDialog(dialogClass, b);
                        } catch (Exception e) {
                            Log.e("DEBUG", "Offscreen Error: "
                                    + hash.get("Error").toString());
                        }
                    }
                }
            }

            requestAction(hash);
        }

    }

    /**
     * Always returns ValorDialog.ERROR and puts the text under "body". recommended_names turns the
     * text into the name_taken translation, and an empty error into default_error.
     */
    protected int buildErrorDialog(HashMap<String, Object> hash, Bundle b) {
        int dialogClass = ValorDialog.ERROR;

        Log.e("DEBUG", "Error occurred: " + hash.get("Error").toString());
        String error = hash.get("Error").toString();
        if (hash.containsKey("recommended_names"))
            error = Translator.translate("name_taken");
        else if (hash.get("Error").toString().length() == 0)
            error = Translator.translate("default_error");

        b.putString("body", error);
        return dialogClass;
    }

    protected void updateMenus(HashMap<String, Object> hash) {
        if (topMenu != null)
            topMenu.update(hash);

        if (mTitleBar != null)
            mTitleBar.update();

        if (bottomMenu != null)
            bottomMenu.update(hash);
    }

    /**
     * Without an adapter, the stored datalist is treated as if it were a fresh reply.
     */
    public void update() {
        if (pmAdapter != null)
            pmAdapter.updateData(ValorApplication.getApplication()
                    .getDatalist(), false);
        else
            requestAction(ValorApplication.getApplication().getDatalist());
    }

    /**
     * Expects a non-null hash; without a body only the common finish steps run: closing the
     * spinner, releasing the lock, the optional doLayout and the chat bar refresh.
     */
    public void requestAction(HashMap<String, Object> hash) {

        HashMap<String, Object> body = (HashMap<String, Object>) hash
                .get("body");
        boolean shouldFinish = true;

        if (body != null) {
            boolean hasError = false;
            if (hash.get("error") != null || hash.get("Error") != null)
                hasError = true;

            // If api/init succeeds, the last world in worlds_in_v2 is used, or the last in
            // worlds_not_in_v2 when the first list is empty or missing, and the village is
            // fetched. For example, worlds_in_v2 empty and worlds_not_in_v2 [7, 9] gives
            // changeWorld("9"). With no world, or on error, api/init is retried after one second
            // through mContentView.
            if (body.get("NULL_INIT") != null) {
                boolean repeatReq = true;
                if (!hasError) {
                    HashMap<String, Object> world = (HashMap<String, Object>) hash
                            .get("world");
                    ArrayList<Object> worlds = Common.getStandardWorlds(world,
                            "worlds_in_v2");
                    if (worlds == null || worlds.size() <= 0)
                        worlds = Common.getStandardWorlds(world,
                                "worlds_not_in_v2");

                    if (worlds != null && worlds.size() > 0) {
                        String worldId = worlds.get(worlds.size() - 1)
                                .toString();
                        delegate.changeWorld(worldId);
                        repeatReq = false;
                    }
                }
                if (repeatReq)
                    mContentView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            callApiInit();
                        }
                    }, 1000);
                else
                    callGetVillage();
            } else if (body.get("NULL_GET_VILLAGE") != null) {
                // A failed village fetch is retried at once. A successful one without process_id
                // is handed to the application's connectionAction.
                if (hasError)
                    callGetVillage();
                else if (hash.get("process_id") == null) {
                    delegate.connectionAction(hash);
                }
            }

            Object REFRESH_ACTION = body.get("REFRESH_ACTION");
            // A refresh sent with spin keeps the spinner open, because finishActivity(0) is
            // skipped.
            if (REFRESH_ACTION != null && body.get("spin") != null) {
                shouldFinish = false;
            }

            if (body.containsKey("char_gid")) {
                Integer char_gid = (Integer) body.get("char_gid");
            }
        }

        if (!keepSpinner && shouldFinish)
            finishActivity(0);

        // The lock is released on every reply, even when no immediate request set it.
        connectionLock = false;

        // finishRequested blocks the re-layout because this screen is about to close; the one-shot
        // skip is consumed here.
        if (shouldPostConnectDoLayout) {
            if (!finishRequested)
                doLayout();
        } else
            shouldPostConnectDoLayout = true;

        refreshChatBar();
    }

    /**
     * Only rebuilds the containers with doLayout; attaching them is left to the subclass.
     */
    public void menuButtonAction(int menu) {
        mMenuSelection = menu;

        SoundManager.playSound(R.raw.button_generic);

        doLayout();
    }

    public void backAction() {
        SoundManager.playSound(R.raw.button_generic);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /**
     * Back clears the hibernate flags before super handles it, so leaving this way does not
     * hibernate music or chat.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (canGoBack) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                SoundManager.playSound(R.raw.button_generic);

                delegate.shouldHibernateBackgroundMusic = false;
                delegate.shouldHibernateBackgroundGuildChat = false;
            }

            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Returns true only when a navigation was started. Rankings and mail first ask the server,
     * with new_intent and top_stack in the request, so connectionAction opens the screen when the
     * reply comes in.
     */
    public boolean onTopMenuClick(View v) {
        boolean handleEvent = false;

        SoundManager.playSound(R.raw.button_generic);

        if (v != null) {
            Object obj = v.getTag();
            if ("city_overview_page".equals(obj)) {
                handleEvent = startTopActivity(GCOActivity.class);
            } else if ("incoming_attacks_page".equals(obj)
                    || "portal_page".equals(obj)) {
                handleEvent = startTopActivity(PortalActivity.class);
            } else if ("quest_page".equals(obj)) {
                handleEvent = startTopActivity(QuestsActivity.class);
            } else if ("notification_page".equals(obj)) {

                if (!getClass().equals(NotificationActivity.class)) {
                    handleEvent = true;
                    startNextActivity(NotificationActivity.class);
                }
            } else if ("guild_page".equals(obj)) {
                handleEvent = startTopActivity(GuildActivity.class);
            } else if ("map_page".equals(obj)) {
                // Sets a static flag on MapGLGame before starting it; what the map does with it is
                // decided there.
                MapGLGame.needExpiredOverride = true;
                handleEvent = startTopActivity(MapGLGame.class);
            } else if ("store_page".equals(obj)) {
                handleEvent = startTopActivity(StoreActivity.class);
            } else if ("rankings_page".equals(obj)) {
                Class<? extends PMActivity> c = RankingActivity.class;
                if (!getClass().equals(c)) {
                    handleEvent = true;

                    HashMap<String, Object> leader = new HashMap<String, Object>();
                    leader.put("page_num", 0);
                    leader.put("lb_type", "global");
                    leader.put("lb_class", "user");
                    leader.put("lb_info", "score");
                    leader.put("new_intent", c);
                    leader.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    leader.put("no_animation", 1);
                    leader.put("top_stack", 1);

                    Connection connection = new Connection(this, "base_server",
                            "rankings/show", leader);
                    ConnectionManager connectionManager = ConnectionManager
                            .getConnectionManager();
                    connectionManager.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
                }
            } else if ("mail_page".equals(obj)) {
                Class<? extends PMActivity> c = MailReportsActivity.class;
                if (!getClass().equals(c)) {
                    handleEvent = true;
                    HashMap<String, Object> hash = new HashMap<String, Object>();
                    hash.put("new_intent", c);
                    hash.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    hash.put("no_animation", 1);
                    hash.put("top_stack", 1);
                    hash.put("report_id", 0);

                    Connection connection = new Connection(this, "base_server",
                            "r/get_all_reports", hash);

                    ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
                }
            } else if ("gold_page".equals(obj)) {
                handleEvent = goToGoldPage();
            } else if ("refresh_screen".equals(obj)) {
                HashMap<String, Object> hash = new HashMap<String, Object>();
                refreshAction(hash);
            }
        }

        return handleEvent;
    }

    /**
     * Picks the purchase activity class by market release type and passes on the hidden-bar flags.
     * It returns false when that activity is already this one.
     */
    protected boolean goToGoldPage() {
        boolean shouldStartGoldPage = true;
        Class<?> c = null;
        if (ValorApplication.getMarketRelease() == ValorApplication.MarketType.AMAZON) {
            c = AmazonActivity.class;
        } else if (ValorApplication.getMarketRelease() == ValorApplication.MarketType.GOOGLEPLAY) {
            c = Dungeons.class;
        }

        Intent intent = new Intent(this, c);

        if (!getClass().equals(c)) {
            intent.putExtra("animate", true);

            if (!addTopBar) {
                intent.putExtra("hide_top_bar", true);
            }

            if (!addBottomBar) {
                intent.putExtra("hide_bottom_bar", true);
            }

            startActivity(intent);
        } else {
            shouldStartGoldPage = false;
        }

        return shouldStartGoldPage;
    }

    /**
     * Every click, including dialogReceiver's onClick(null), plays the button sound before the tag
     * is checked.
     */
    @Override
    public void onClick(View v) {
        SoundManager.playSound(R.raw.button_generic);

        if (v != null) {
            Object tag = v.getTag();
            if ("tutorial_skip_button".equals(tag)) {
                Bundle e = new Bundle();
                e.putString("image", "happy");
                e.putString("button", "OK");
                e.putString("title", Translator.translate("Skip"));
                e.putString("body", Translator.translate("Are you sure you want to skip the Tutorial?"));
                // The old CUSTOM dialog is removed so that onCreateDialog builds a new one from
                // this bundle.
                removeDialog(ValorDialog.CUSTOM);
                showDialog(ValorDialog.CUSTOM, e);
            } else if ("gold_page".equals(tag)) {
                goToGoldPage();
            } else if("title_back_button".equals(tag)) {
                finish();
            } else if (GUILD_CHAT_BAR.equals(tag)) {
                Intent i = new Intent(this, GuildChatActivity.class);
                i.putExtra("hide_chat_bar", true);
                startActivity(i);
            }
        }
    }

    public void flipperButtonAction(FlipperButtons selection) {

    }

    /**
     * Android calls the cancel listener before dismiss when a dialog is cancelled, so
     * mDialogCancelled is already true when dismiss calls dialogReceiver. Removing the dialog
     * makes the next showDialog build it again with new arguments.
     */
    @Override
    public Dialog onCreateDialog(final int whichDialog, Bundle args) {
        final ValorDialog dialog = new ValorDialog(this);

        // With no arguments, ValorDialog is not used, and the call falls back to the plain
        // showDialog and returns null.
        if (args == null) {
            super.showDialog(whichDialog);
            return null;
        }

        Dialog ret = dialog.getDialog(whichDialog, args);

        final Bundle bundle = args;
        ret.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogReceiver(bundle);
                removeDialog(whichDialog);
                mDialogCancelled = false;
            }

        });

        ret.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mDialogCancelled = true;
            }
        });

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return SHOW_SYSTEM_MENU;
    }

    /**
     * Does nothing and returns false when already on that class. The target gets top_stack, which
     * turns its back key off, and no_animation, and each extra pair is added as an extra.
     */
    protected boolean startTopActivity(Class<? extends PMActivity> cls,
            Map.Entry<String, Serializable>... moreIntents) {
        boolean shouldStart = false;
        if (!getClass().equals(cls)) {
            Intent intent = new Intent(this, cls);
            intent.addFlags(getIntentFlags(cls));
            intent.putExtra("top_stack", true);
            intent.putExtra("no_animation", true);
            for (Map.Entry<String, Serializable> s : moreIntents) {
                intent.putExtra(s.getKey(), s.getValue());
            }
            startActivity(intent);
            overridePendingTransition(0, 0);
            shouldStart = true;
        }
        return shouldStart;
    }

    /**
     * Like startTopActivity, except top_stack and no_animation are false, so the target keeps its
     * back key.
     */
    protected boolean startNextActivity(Class<? extends PMActivity> cls,
            Map.Entry<String, Serializable>... moreIntents) {
        boolean shouldStart = false;
        if (!getClass().equals(cls)) {
            Intent intent = new Intent(this, cls);
            intent.addFlags(getIntentFlags(cls));
            intent.putExtra("top_stack", false);
            intent.putExtra("no_animation", false);
            for (Map.Entry<String, Serializable> s : moreIntents) {
                intent.putExtra(s.getKey(), s.getValue());
            }
            startActivity(intent);
            overridePendingTransition(0, 0);
            shouldStart = true;
        }
        return shouldStart;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            if (data.hasExtra("menu_selection"))
                mMenuSelection = data.getIntExtra("menu_selection", 0);
        }

        // Closes this screen once a child started with request code 0 returns and close_on_success
        // asked for it. The hibernate flags are cleared first, and the slide goes backwards.
        if (requestCode == 0 && finishRequested) {
            delegate.shouldHibernateBackgroundMusic = false;
            delegate.shouldHibernateBackgroundGuildChat = false;
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        }
    }

    /**
     * onClick(null) only plays the button sound, because every branch needs a non-null view. The
     * skip takes effect only when the title equals the translated "Skip". skipNextMusicResume then stops the
     * next window-focus gain from resuming music once.
     */
    public void dialogReceiver(Bundle b) {
        if (!mDialogCancelled) {
            onClick(null);

            if (Translator.translate("Skip").equals(b.getString("title"))) {
                skipNextMusicResume = true;
                Connection connection = new Connection(this, "base_server",
                        "api/tutorial_client_complete", null);
                ConnectionManager.getConnectionManager()
                        .addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
                Tutorial.setComplete(true);
            }
        }
    }

    /**
     * Before a village exists there are no menus to show, so settings opens without the top bar
     * and chat bar.
     */
    public void showSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        i.putExtra("animation", true);
        if (delegate.getDatalist().get("village") == null) {
            i.putExtra("hide_top_bar", true);
            i.putExtra("hide_chat_bar", true);
        }

        startActivity(i);
    }

    /**
     * Enter on key-down hides the keyboard and consumes the event; every other key and action
     * passes through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * The returned filter multiplies red, green and blue by 0.5 and keeps alpha; for example, a
     * pixel (200, 100, 50) becomes (100, 50, 25).
     */
    public static ColorFilter getStandardButtonPressColorFilter() {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.5f);
        cm.setScale(0.5f, 0.5f, 0.5f, 1);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Walks the current root frame, so it needs mFrame built by doLayout.
     */
    protected void applyOpToViewHierarchy(ViewOp op) {
        applyOpToViewHierarchy(mFrame, op);
    }

    /**
     * Applies op to each view the enumerator yields.
     */
    protected void applyOpToViewHierarchy(View v, ViewOp op) {
        ViewHierarchyEnumerator vhEnumerator = new ViewHierarchyEnumerator(v);
        while (vhEnumerator.hasMoreElements()) {
            View iter = vhEnumerator.nextElement();
            op.doViewOp(iter);
        }
    }

    public void scrolledBy(int deltaX) {
    }

    /**
     * runOnUiThread runs the refresh at once on the UI thread, or posts it from any other thread,
     * so refreshChatBar always touches views on the UI thread; the same holds for the other
     * observer callbacks.
     */
    @Override
    public void OnGuildMemberAdded(GuildChat.Event e) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshChatBar();
            }
        });
    }

    @Override
    public void OnGuildMemberRemoved(GuildChat.Event e) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshChatBar();
            }
        });
    }

    @Override
    public void OnGuildJoined(GuildChat.Event e) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshChatBar();
            }
        });
    }

    /**
     * Connection events need no handling here; chat updates arrive through the guild chat observer
     * callbacks.
     */
    @Override
    public void onConnect(String socketID) {

    }

    @Override
    public void onMessage(JSONObject message) {

    }

    @Override
    public void onDisconnect() {

    }

    /**
     * Maps a Pusher event name to display text, filling the translated template with the user
     * name; for example, member_added for user X formats guild_chat_member_joined with X. Unknown
     * events give an empty string.
     */
    private String getChatBarText(GuildChat.Event e) {
        String ret = "";
        if (e.mEvent.equals("pusher_internal:subscription_succeeded")) {
            ret = Translator.translate("guild_chat_you_joined");
        } else if (e.mEvent.equals("pusher_internal:member_added")) {
            ret = String.format(Translator.translate("guild_chat_member_joined"), e.getUserName());
        } else if (e.mEvent.equals("pusher_internal:member_removed")) {
            ret = String.format(Translator.translate("guild_chat_member_left"), e.getUserName());
        } else if (e.mEvent.equals("new-message")) {
            ret = String.format("%s: %s", e.getUserName(), e.getMessage());
        }
        return ret;
    }

    /**
     * GONE on both views collapses the spacer, so the scroll content loses the room it kept for
     * the bar.
     */
    protected void hideChatBar() {
        if (mChatBar != null && mChatBarCellSpacer != null) {
            mChatBar.setVisibility(View.GONE);
            mChatBarCellSpacer.setVisibility(View.GONE);
            if (mPersistenceFrame != null)
                mPersistenceFrame.requestLayout();
        }
    }

    /**
     * The spacer becomes INVISIBLE rather than VISIBLE so it takes up room without drawing
     * anything.
     */
    protected void showChatBar() {
        if (mChatBar != null && mChatBar.getVisibility() != View.VISIBLE) {
            mChatBar.setVisibility(View.VISIBLE);
            mChatBarCellSpacer.setVisibility(View.INVISIBLE);
            if (mPersistenceFrame != null)
                mPersistenceFrame.requestLayout();
        }
    }

    /**
     * Shows the bar only when this screen allows it and chat is enabled; otherwise it hides the
     * bar.
     */
    protected void refreshChatBar() {
        if (mChatBar != null) {
            if (addChatBar && GuildChat.isChatEnabled()) {
                showChatBar();

                GuildChat gc = delegate.getGuildChat();

                GuildChat.Event last = null;
                GuildChat.Event secondToLast = null;

                // The lock on mEvents stops another thread changing the events while the last two
                // are read. The loop keeps the element seen just before last; for example, events
                // [a, b, c] put b on the first line and c on the second. With a single event, the
                // first line is hidden. With no events, the text is left as it was.
                if (gc != null && gc.mEvents != null) {
                    synchronized (gc.mEvents) {
                        boolean needMore = gc.mEvents.isEmpty();
                        if (!needMore) {
                            last = gc.mEvents.last();
                            for (GuildChat.Event e : gc.mEvents) {
                                if (e == last) {
                                    break;
                                }
                                secondToLast = e;
                            }
                            TextView firstTV = (TextView) mChatBar
                                    .findViewWithTag(GUILD_CHAT_BAR_FIRST);
                            TextView secondTV = (TextView) mChatBar
                                    .findViewWithTag(GUILD_CHAT_BAR_SECOND);

                            String f = null;

                            if (secondToLast != null) {
                                f = getChatBarText(secondToLast);
                                Linkifier linkifier = new Linkifier(f);
                                String fStr = linkifier.getRegexedText();
                                firstTV.setText(fStr);
                                linkifier.linkify(firstTV);
                                firstTV.setVisibility(View.VISIBLE);
                            } else {
                                firstTV.setVisibility(View.GONE);
                            }

                            if (last != null) {
                                f = getChatBarText(last);
                                Linkifier linkifier = new Linkifier(f);
                                String mes = linkifier.getRegexedText();
                                secondTV.setText(mes);
                                linkifier.linkify(secondTV);
                                secondTV.setVisibility(View.VISIBLE);
                            } else {
                                secondTV.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // Posted so it runs after layout, when the bar has a measured height for the
                // spacer to copy.
                mChatBar.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatBarCellSpacer.getLayoutParams().height = mChatBar
                                .getHeight();
                        mChatBarCellSpacer.requestLayout();
                    }
                });

            } else {
                hideChatBar();
            }
        }
    }

    @Override
    public void OnGuildMessageReceived(GuildChat.Event e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshChatBar();
            }
        });

    }

    /**
     * Back does nothing while a tutorial package is active or on GCOActivity. Otherwise the screen
     * finishes with a backward slide, without calling super.
     */
    @Override
    public void onBackPressed() {
        if (!isTutorialActive() && !this.getClass().equals(GCOActivity.class))
        {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        }

    }

    @Override
    public void onNotify(Model m, String key, Object obj) {
    }

    /**
     * Lets the active tutorial move its spotlight once the screen has been drawn.
     */
    protected void onScreenDrawn() {
        if (delegate.getTutorialManager().tutorialMode)
            delegate.getTutorialManager().mCurrentTutorial.refreshSpotlight();
    }

    /**
     * Compares raw screen coordinates with the view's on-screen position using strict bounds, so
     * edges count as outside. For example, a 50x40 view at (100, 200) contains x from 101 to 149
     * and y from 201 to 239.
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        if ((x > viewX && x < (viewX + view.getWidth()))
                && (y > viewY && y < (viewY + view.getHeight()))) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean isTutorialActive(){
        TutorialPackage test = delegate.getTutorialManager().mCurrentTutorial;
        return test != null;
    }

    /**
     * True only when a tutorial package is active and its key equals the given non-null key.
     */
    protected boolean isTutorialActive(String key){
        TutorialPackage test = delegate.getTutorialManager().mCurrentTutorial;
        return test != null && key != null && key.equals(test.key);
    }
}
