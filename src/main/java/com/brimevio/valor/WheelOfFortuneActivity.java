/*
 * Runs a prize-wheel screen with a ring of reward cells, a central prize area and a play/buy
 * button. Pressing play asks the server for a spin and moves a highlight from cell to cell until
 * it stops on the cell whose id equals the adapter's mRewardID. spinWheel starts a java.util.Timer
 * that posts a Message every spinAnimationDelay ms to SpinHandler, which calls updateSpinningWheel
 * on the thread that created the handler. That method steps the EState machine and returns true
 * when the timer should stop, while connectionAction moves kStart on to kFullSpeed, or back to
 * kIdle on error. A won reward id is saved to shared preferences in onPause during a spin and
 * restored and cleared in onCreate, so the prize can be shown again after the activity is rebuilt.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WheelOfFortuneActivity extends PMActivity {

  /**
   * Spin phases in the order they normally occur: kIdle, then kStart when spinWheel runs,
   * kFullSpeed after a good server reply, kSpinDown once stopSpinAt ms have passed,
   * kAnimateToCenter on landing on the won cell, and kFinish, which returns to kIdle.
   */
  enum EState {
    kIdle,
    kStart,
    kFullSpeed,
    kSpinDown,
    kAnimateToCenter,
    kFinish
  };
  
  /**
   * Read by doLayout, onPause, updateMenus and connectionAction to decide whether a spin is in
   * progress, so every state change must go through this field.
   */
  EState mState = EState.kIdle;

  /**
   * Receives the timer's tick messages and runs each wheel update on the handler's looper thread
   * instead of the Timer thread, so views can be touched; when updateSpinningWheel reports it is
   * done, the timer is cancelled.
   */
  private static class SpinHandler extends Handler {
    private WheelOfFortuneActivity mWOF;

    public SpinHandler(WheelOfFortuneActivity wof) {
      super();
      mWOF = wof;
    }

    @Override
    public void handleMessage(Message msg) {
      if (mWOF.updateSpinningWheel()) {
        mWOF.mSpinning.cancel();
      }
    }
  };
  
  private static final int PLAY_BUTTON_ID = 1000;
  public static final String WHEEL_OF_FORTUNE_PLAY = "WHEEL_OF_FORTUNE_PLAY";
  public static final String WHEEL_OF_FORTUNE_ADD_MORE_AMULETS =
      "WHEEL_OF_FORTUNE_ADD_MORE_AMULETS";
  public static final String WHEEL_OF_FORTUNE_REWARD_QUANTITY =
      "WHEEL_OF_FORTUNE_REWARD_QUANTITY";
  public static final String WHEEL_OF_FORTUNE_REWARD_IMG =
      "WHEEL_OF_FORTUNE_REWARD_IMG";

  Button mActionButton;
  TextView mAmuletsOwned;
  private TextView mYouWon;

  ArrayList<FrameLayout> mRewards;
  WheelOfFortuneAdapter mAdapter;

  /**
   * Index into mRewards, and through the tags of its views into mAdapter.mCellData, of the cell
   * currently showing its highlight frame.
   */
  int mHighlightedReward = 0;

  /**
   * Non-null only while a spin timer is running; it is cancelled on finish, on a server error and
   * in onDestroy.
   */
  Timer mSpinning = null;
  RelativeLayout mWheelFrame = null;
  FrameLayout mPrize = null;

  /**
   * Tick period in ms, used both as the Timer rate and as the time added to each elapsed-time
   * counter per tick.
   */
  long spinAnimationDelay = 20;
  /**
   * Ms left before the highlight hops to the next cell; each tick subtracts spinAnimationDelay,
   * and a hop reloads it from currentSpinAdvanceDelay.
   */
  long  spinHopToNextCellCountdown = 0;

  long spinupElapsedTime = 0;
  long spinElapsedTime = 0;
  long brakeElapsedTime = 0;
  /**
   * Ms of full-speed spinning before braking: with 20 ms ticks, spinElapsedTime first exceeds 2500
   * on tick 126 (2520).
   */
  long stopSpinAt = 2500;

  /**
   * Hop delay set when full speed begins; with 20 ms ticks the countdown goes 50, 30, 10, -10, so
   * the highlight moves every third tick (60 ms).
   */
  long targetSpinAdvanceDelay = 50;
  long startSpinAdvanceDelay = 1000;
  long finishSpinAdvanceDelay = 1000;
  /**
   * During braking the wheel may stop only once the hop delay exceeds this; rising by 1 per tick
   * from 50, it reaches 334 after 284 ticks, about 5.7 s.
   */
  long slowEnoughToStopSpinAdvanceDelay = 333;

  /**
   * Long.MAX_VALUE is the value when no spin is running; spinWheel and connectionAction replace
   * it.
   */
  long currentSpinAdvanceDelay = Long.MAX_VALUE;
  boolean finishedSpinning = true;

  Handler timerHandler;

  /**
   * Set in onDestroy so ticks already queued in the handler return without touching the destroyed
   * views.
   */
  boolean shuttingDown = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When mStartingIntro is set, none of the adapter, handler or saved state is prepared, and
    // every later lifecycle method skips its work under the same test.
    if (! mStartingIntro) {
      // set up the adapter
      mAdapter = new WheelOfFortuneAdapter(this);
      // Assigned to the base class's adapter field so that shared code in PMActivity works on the
      // same adapter.
      pmAdapter = mAdapter;

      // set up the timer
      timerHandler = new SpinHandler(this);

      // retrieve data
      SharedPreferences prefs = getSharedPreferences("WheelPersistence",
          Activity.MODE_PRIVATE);
      if (prefs != null) {
        if (prefs.contains("rewardID")) {
          int id = prefs.getInt("rewardID", -1);
          if (id >= 0) {
            mAdapter.mRewardID = id;
          }
          // The saved id is removed after it is read, even if negative, so a reward is restored
          // only once.
          prefs.edit().remove("rewardID").commit();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    if (!mStartingIntro) {
      mAdapter.updateData(delegate.getDatalist(), false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saves only while a spin is past kStart, that is, once the server has replied and until the
    // wheel returns to idle.
    if (!mStartingIntro &&
        mState != EState.kStart &&
        mState != EState.kIdle) {
      Log.d("WoF", "Saving state");
      SharedPreferences prefs = getSharedPreferences("WheelPersistence",
          Activity.MODE_PRIVATE);

      // onCreate reads this back, and doCenterLayout then shows the prize if the id is
      // non-negative.
      prefs.edit().putInt("rewardID",  mAdapter.mRewardID).commit();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    if (! mStartingIntro) {
      // The Timer is cancelled first so no further ticks are scheduled; shuttingDown then makes
      // any tick already queued a no-op.
      if (mSpinning != null) {
        mSpinning.cancel();
        mSpinning = null;
      }
   
      shuttingDown = true;
    }
  }
  
  /**
   * Builds one square cell, 55 scaled pixels on a side with 8 pixels of padding, holding the
   * reward image and a translucent amount strip. The CellData is stored as the frame's tag so a
   * cell can be mapped back to its reward, and the child tags let setPrize find the image and
   * amount views.
   */
  FrameLayout doRewardLayout(WheelOfFortuneAdapter.CellData rewardTag) {
    FrameLayout ret = new FrameLayout(this);

    ret.setTag(rewardTag);

    ret.setClipToPadding(false);
    int margin = (int)(8.0f * CompatibilityTester.compatibilityRatio);
    ret.setPadding(margin, margin, margin, margin);

    Drawable itemFrameBG = ImageManager.getImageDrawable(this, "wheel_item_frame_img");
    // The frame foreground is the highlight; alpha 0 hides it, and updateRewardAppearance toggles
    // it between 0 and 255.
    itemFrameBG.setAlpha(0);
    ret.setForeground(itemFrameBG);

    // XXX Customize for DPI
    int dim = (int)(55.0f * CompatibilityTester.compatibilityRatio);
    FrameLayout.LayoutParams retParams = new FrameLayout.LayoutParams(dim, dim);
    retParams.gravity = Gravity.CENTER;
    ret.setLayoutParams(retParams);

    ImageView resourceImg = new ImageView(this);
    resourceImg.setTag(WHEEL_OF_FORTUNE_REWARD_IMG);
    resourceImg.setImageDrawable(ImageManager.getImageDrawable(this, rewardTag.GetImage()));
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the image fills the cell and the amount strip
    // spans its width at the bottom.
    FrameLayout.LayoutParams resourceImgParams = new FrameLayout.LayoutParams(-1,-1);
    resourceImgParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
    resourceImg.setLayoutParams(resourceImgParams);
    resourceImg.setScaleType(ScaleType.CENTER_INSIDE);
    ret.addView(resourceImg);

    TextView amountTV = new TextView(this);
    amountTV.setTag(WHEEL_OF_FORTUNE_REWARD_QUANTITY);
    amountTV.setBackgroundColor(Color.argb(0x80, 0x00, 0x00, 0x00));
    amountTV.setTypeface(ValorTypeface.getTrebuchet());
    amountTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    amountTV.setTextColor(Color.WHITE);
    amountTV.setShadowLayer(0.1f, 0, 1, Color.argb(0x4d, 0, 0, 0));
    amountTV.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams amountTVParams = new FrameLayout.LayoutParams(-1, -2);
    amountTVParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
    amountTV.setLayoutParams(amountTVParams);

    amountTV.setText(Integer.toString(rewardTag.amount));
    ret.addView(amountTV);

    return ret;
  }
  
  /**
   * Reverses the drawing order so the first child, the prize frame, is drawn last and therefore on
   * top of the labels and button, which matters while the prize animates with clipping turned off.
   */
  private class CenterLayout extends LinearLayout {
    public CenterLayout(Context context) {
      super(context);
      
      // draw children in reverse order
      setChildrenDrawingOrderEnabled(true);
    }
    
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
      // With 4 children, i = 0 draws child 3 and i = 3 draws child 0.
      return childCount - i - 1;
    }
  }

  /**
   * Fills the middle of the wheel, top to bottom, with the prize frame (which takes the spare
   * height through weight 1), the "you won" text, the amulet count and the action button. Sets
   * mPrize, mYouWon, mAmuletsOwned and mActionButton, so it must run before updateAmuletsOwned,
   * updateActionButton or any spin.
   */
  public void doCenterLayout(WheelOfFortuneLayout wol) {
    int margin = pad;
    CenterLayout insideWheelLayout = new CenterLayout(this);
    insideWheelLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams insideParams = new LinearLayout.LayoutParams(-1,-1);
    insideWheelLayout.setLayoutParams(insideParams);
    
    insideWheelLayout.setClipChildren(false);
    
    // prize
    FrameLayout prizeFrame = new FrameLayout(this);
    LinearLayout.LayoutParams prizeFrameParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
    prizeFrameParams.gravity = Gravity.CENTER;
    prizeFrame.setLayoutParams(prizeFrameParams);
    
    // The prize view starts as a copy of the first cell and is hidden; setPrize later swaps in the
    // image and amount of the reward actually won. This needs mCellData to be non-empty, which
    // doLayout checks.
    mPrize = doRewardLayout(mAdapter.mCellData.get(0));
    FrameLayout.LayoutParams prizeParams = (FrameLayout.LayoutParams)mPrize.getLayoutParams();
    prizeParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
    prizeParams.setMargins(margin, 2*margin, margin, margin);
    mPrize.getForeground().setAlpha(0xff);
    mPrize.setVisibility(View.INVISIBLE);
    prizeFrame.addView(mPrize);
    insideWheelLayout.addView(prizeFrame);
    
    // Shows a reward restored from preferences by copying the matching cell's image and amount
    // into the prize view.
    if (mAdapter.mRewardID >= 0) {
      mPrize.setVisibility(View.VISIBLE);
      mPrize.getForeground().setAlpha(0xff);
      for (WheelOfFortuneAdapter.CellData cellData : mAdapter.mCellData) {
        if (cellData.id == mAdapter.mRewardID) {
          setPrize(cellData);
        }
      }
    }
    
    mYouWon = new TextView(this);
    LinearLayout.LayoutParams youWonParams = new LinearLayout.LayoutParams(-1, -2, 0.0f);
    youWonParams.setMargins(margin / 2, margin, margin, margin / 2);
    mYouWon.setLayoutParams(youWonParams);
    mYouWon.setShadowLayer(0.1f, 0, 1, Color.argb(0x80, 0, 0, 0));
    mYouWon.setTypeface(ValorTypeface.getTrebuchet());
    mYouWon.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    mYouWon.setTextColor(Color.WHITE);
    mYouWon.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    mYouWon.setVisibility(View.INVISIBLE);
    insideWheelLayout.addView(mYouWon);
    
    mAmuletsOwned = new TextView(this);
    LinearLayout.LayoutParams amuletsOwnedParams = new LinearLayout.LayoutParams(-1, -2, 0.0f);
    amuletsOwnedParams.gravity = Gravity.CENTER;
    amuletsOwnedParams.setMargins(margin, margin / 2, margin, margin / 2);
    mAmuletsOwned.setLayoutParams(amuletsOwnedParams);
    mAmuletsOwned.setTypeface(ValorTypeface.getTrebuchet());
    mAmuletsOwned.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    mAmuletsOwned.setTextColor(Color.WHITE);
    mAmuletsOwned.setShadowLayer(0.1f, 0, -1, Color.argb(0x80, 0, 0, 0));
    mAmuletsOwned.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    insideWheelLayout.addView(mAmuletsOwned);
    
    mActionButton = new Button(this);
    mActionButton.setId(PLAY_BUTTON_ID);
    LinearLayout.LayoutParams actionButton = new LinearLayout.LayoutParams(-2, -2, 0.0f);
    actionButton.setMargins(margin, margin / 2, margin, 2 * margin);
    actionButton.gravity = Gravity.CENTER;
    mActionButton.setLayoutParams(actionButton);
    Drawable buttonBack = ImageManager.getButtonDrawable(this, "wheel_gold_btn");
    mActionButton.setBackgroundDrawable(buttonBack);
    
    // The tag set here decides what onClick does; updateActionButton later switches both tag and
    // text depending on the amulet count.
    mActionButton.setText(Translator.translate("wheel_of_fortune_play"));
    mActionButton.setTypeface(ValorTypeface.getTrajan());
    mActionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    mActionButton.setShadowLayer(0.1f, 0, 1, Color.argb(0x4d, 255, 255, 255));
    mActionButton.setTextColor(Color.BLACK);
    mActionButton.setTag(WHEEL_OF_FORTUNE_PLAY);
    mActionButton.setOnClickListener(this);
    mActionButton.setPadding(0, 0, 0, 0);
    insideWheelLayout.addView(mActionButton);
    
    wol.addView(insideWheelLayout);
  }

  /**
   * Pins the add-amulet button to the top right of mWheelFrame, so mWheelFrame must already be
   * created; the button's tag routes its click to the store in onClick.
   */
  public void attachElementsToWheelFrame(int frameId) {
    int margin = pad;
    
    // add more amulets
    FrameLayout addMoreAmuletsBox = new FrameLayout(this);
    RelativeLayout.LayoutParams addMoreAmuletsParams = new RelativeLayout.LayoutParams(-2,-2);
    addMoreAmuletsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    addMoreAmuletsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    addMoreAmuletsBox.setLayoutParams(addMoreAmuletsParams);
    
    Button addAmuletButton = new Button(this);
    addAmuletButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "wheel_amulet_btn"));
    addAmuletButton.setTypeface(ValorTypeface.getTrajan());
    addAmuletButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    addAmuletButton.setTextColor(Color.BLACK);
    addAmuletButton.setShadowLayer(0.1f, 0, 1, Color.argb(0x4d, 255, 255, 255));
    addAmuletButton.setText(Translator.translate("wheel_of_fortune_add_amulet"));
    addAmuletButton.setGravity(Gravity.CENTER);
    addAmuletButton.setOnClickListener(this);
    addAmuletButton.setTag(WHEEL_OF_FORTUNE_ADD_MORE_AMULETS);
    addAmuletButton.setPadding(0, margin / 2, 0, 0);
    FrameLayout.LayoutParams bParams = new FrameLayout.LayoutParams(-2,-2);
    bParams.rightMargin = margin;
    addAmuletButton.setLayoutParams(bParams);
    addMoreAmuletsBox.addView(addAmuletButton);
    mWheelFrame.addView(addMoreAmuletsBox);
  }

  @Override
  protected void doLayout() {
    // Builds the screen only when no spin is running and there are cells to show, so a relayout
    // during a spin does not discard the views the timer is updating.
    if (mState == EState.kIdle && !mAdapter.mCellData.isEmpty()) {
      super.doLayout();
      int margin = pad;

      // title bar
      TitleBar bar = new TitleBar(this, "Fortune", PMTime.timeDelta); 
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2, 0.0f);
      bar.setLayoutParams(params);
      bar.getBackground().setAlpha(0);
      mContentView.addView(bar);
      
      mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_bg"));

      mWheelFrame = new RelativeLayout(this);
      // The same id is passed to attachElementsToWheelFrame below.
      mWheelFrame.setId(10001);
      LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(-2, -2, 0);
      wheelParams.topMargin = margin;
      wheelParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
      mWheelFrame.setLayoutParams(wheelParams);
      
      // create container for the wheel
      WheelOfFortuneLayout wheelLayout = new WheelOfFortuneLayout(this);
      wheelLayout.setPadding((int)(20.0f * CompatibilityTester.compatibilityRatio),
          (int)(55.0f * CompatibilityTester.compatibilityRatio),
          (int)(18.0f * CompatibilityTester.compatibilityRatio),
          (int)(16.0f * CompatibilityTester.compatibilityRatio));
      wheelLayout.marginX = margin;
      wheelLayout.marginY = margin;
      wheelLayout.setClipToPadding(false);
      Drawable wheelBGDrawable = ImageManager.getImageDrawable(this, "wheel_bg");
      wheelLayout.setBackgroundDrawable(wheelBGDrawable);
      RelativeLayout.LayoutParams wheelLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
      wheelLayoutParams.topMargin = (int)(50.0f * CompatibilityTester.compatibilityRatio);
      wheelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      wheelLayout.setLayoutParams(wheelLayoutParams);
      wheelLayout.setClipChildren(false);
      
      doCenterLayout(wheelLayout);
      
      // Cells are added in mCellData order, so an index into mRewards matches the list index in
      // the adapter; the hop loop and the random start index depend on this.
      mRewards = new ArrayList<FrameLayout>();
      for (WheelOfFortuneAdapter.CellData rewardTag : mAdapter.mCellData) {
        FrameLayout rewardLayout = doRewardLayout(rewardTag);
        wheelLayout.addView(rewardLayout);
        mRewards.add(rewardLayout);
      }

      mWheelFrame.addView(wheelLayout);
      
      attachElementsToWheelFrame(10001);
      
      mContentView.addView(mWheelFrame);

      View stretch = new View(this);
      stretch.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
      mContentView.addView(stretch);

      // These run after doCenterLayout, which created the views they update.
      updateAmuletsOwned();
      updateActionButton();
      setLayout();
    }
  }

  /**
   * Formats the translated template with the adapter's amulet count; it is called after layout, on
   * a good spin reply and at the end of the landing animation.
   */
  void updateAmuletsOwned() {
    mAmuletsOwned.setText(String.format(Translator.translate("wheel_of_fortune_amulets_owned"), mAdapter.mNumAmuletsOwned));
  }
  
  /**
   * With fewer than 1 amulet the button becomes a buy button whose tag opens the store; otherwise
   * it spins.
   */
  void updateActionButton() {
    if (mAdapter.mNumAmuletsOwned < 1) {
      mActionButton.setTag(WHEEL_OF_FORTUNE_ADD_MORE_AMULETS);
      mActionButton.setText(Translator.translate("wheel_of_fortune_buy"));
    } else {
      mActionButton.setTag(WHEEL_OF_FORTUNE_PLAY);
      mActionButton.setText(Translator.translate("wheel_of_fortune_play"));
    }
  }
  
  /**
   * Shows the highlight frame when doUpdate is true and hides it otherwise, then redraws the cell.
   */
  void updateRewardAppearance(FrameLayout reward, boolean doUpdate) {
    if (doUpdate) {
      reward.getForeground().setAlpha(0xff);
    } else {
      reward.getForeground().setAlpha(0);
    }
    reward.invalidate();
  }

  /**
   * Runs one timer tick: first advances the current state, then, in kFullSpeed or kSpinDown, may
   * hop the highlight to the next cell. In kSpinDown the hop delay grows by 1 per tick, up to 1000
   * ms, and after it passes 333 the wheel stops when the highlight lands on the cell whose id
   * equals mAdapter.mRewardID. Returns true only from kFinish, which tells SpinHandler to cancel
   * the timer; kStart and kIdle do nothing while waiting.
   */
  public boolean updateSpinningWheel() {
    int margin = pad;
    boolean shouldTerminateThread = false;

    // Returns false so the handler does not touch a timer onDestroy has already cancelled.
    if (shuttingDown) {
      return false;
    }

    switch (mState) {
    case kFullSpeed:
      // full speed until timed out
      spinElapsedTime += spinAnimationDelay;
      if (spinElapsedTime > stopSpinAt) {
        // start braking
        mState = EState.kSpinDown;
        brakeElapsedTime = 0;
      }
      break;

    case kSpinDown:
      brakeElapsedTime += spinAnimationDelay;

      if (currentSpinAdvanceDelay < finishSpinAdvanceDelay) {
        currentSpinAdvanceDelay += 1;
      }

      // The slow-enough check is made every tick, not only on hops, so the stop happens on the
      // first tick the highlight rests on the won cell once it is slow enough.
      if (currentSpinAdvanceDelay > slowEnoughToStopSpinAdvanceDelay) {
        FrameLayout rewardTag = mRewards.get(mHighlightedReward);
        WheelOfFortuneAdapter.CellData cellData = (WheelOfFortuneAdapter.CellData)rewardTag.getTag();
        if (cellData.id == mAdapter.mRewardID) {
          // landed on the won reward
          mYouWon.setVisibility(View.VISIBLE);
          Log.d("WoF", "You won text = \"" + cellData.description + "\"");
          mYouWon.setText(cellData.description);
          mPrize.setVisibility(View.VISIBLE);
          setPrize(cellData);
          // fly to center animation
          AnimationSet animationSet = new AnimationSet(true);
          // Both arrays are overwritten with screen coordinates; the translation delta between
          // them makes the prize start over the won cell.
          int[] rewardLoc = { -100, -100 };
          int[] prizeLoc = { -100, -100 };
          rewardTag.getLocationOnScreen(rewardLoc);
          mPrize.getLocationOnScreen(prizeLoc);

          rewardTag.getForeground().setAlpha(0);
          mPrize.getForeground().setAlpha(0xff);

          // pad the prize’s quantity down some
          TextView tv = (TextView)mPrize.findViewWithTag(WHEEL_OF_FORTUNE_REWARD_QUANTITY);
          ((FrameLayout.LayoutParams)tv.getLayoutParams()).bottomMargin = margin;
          
          // Moves from the won cell's offset to zero: for a cell at screen x 40 and the prize at x
          // 140, it starts at -100 and ends where the prize is laid out.
          TranslateAnimation tAnimation = new TranslateAnimation(
                  Animation.ABSOLUTE, rewardLoc[0] - prizeLoc[0],
                  Animation.RELATIVE_TO_SELF, 0,
                  Animation.ABSOLUTE, rewardLoc[1] - prizeLoc[1],
                  Animation.RELATIVE_TO_SELF, 0);
          tAnimation.setDuration(1500);
          animationSet.addAnimation(tAnimation);
          animationSet.setDuration(1500);
          mPrize.startAnimation(animationSet);
          // Changing state here ends both braking and cell hopping, since the hop block below runs
          // only in kFullSpeed and kSpinDown.
          mState = EState.kAnimateToCenter;
        }
      }
      mFrame.invalidate();
      break;

    case kAnimateToCenter:
      // Waits until the animation is gone or has ended, then clears it so the prize stays at its
      // laid-out place.
      if (mPrize.getAnimation() == null ||
          mPrize.getAnimation().hasEnded()) {
        // kFinish is set before updateMenus because the override passes through only in kFinish or
        // kIdle.
        mState = EState.kFinish;
        mPrize.setAnimation(null);
        mPrize.clearAnimation();
        mPrize.requestLayout();

        updateMenus(delegate.getDatalist());
        updateActionButton();
        updateAmuletsOwned();

        mFrame.invalidate();
      }
      mWheelFrame.invalidate();
      break;

    case kFinish:
      // One more tick after landing re-enables the button and returns to idle; the true return
      // makes the handler cancel the timer.
      shouldTerminateThread = true;
      mActionButton.getBackground().setAlpha(0xff);
      mActionButton.setClickable(true);
      mState = EState.kIdle;
      break;

    default:
      break;
    }

    // Hops happen only in these two states, so the highlight stays on its last cell during and
    // after the landing animation.
    if (mState == EState.kFullSpeed ||
        mState == EState.kSpinDown) {
      spinHopToNextCellCountdown -= spinAnimationDelay;
      if (spinHopToNextCellCountdown < 0) {
        updateRewardAppearance(mRewards.get(mHighlightedReward), false);
        // Wraps with modulo, so with 8 cells index 7 moves to 0.
        mHighlightedReward = (mHighlightedReward + 1) % mRewards.size();
        updateRewardAppearance(mRewards.get(mHighlightedReward), true);
        // The next hop waits the current delay, so hops slow down as braking raises
        // currentSpinAdvanceDelay.
        spinHopToNextCellCountdown = currentSpinAdvanceDelay;
      }
    }

    return shouldTerminateThread;
  }

  /**
   * Copies a cell's image and amount into the prize view through the child tags set by
   * doRewardLayout.
   */
  protected void setPrize(WheelOfFortuneAdapter.CellData rewardTag) {
    ImageView resourceImg = (ImageView) mPrize.findViewWithTag(WHEEL_OF_FORTUNE_REWARD_IMG);
    resourceImg.setImageDrawable(ImageManager.getImageDrawable(this, rewardTag.GetImage()));
    TextView amountTV = (TextView) mPrize.findViewWithTag(WHEEL_OF_FORTUNE_REWARD_QUANTITY);
    amountTV.setText(Integer.toString(rewardTag.amount));
  }

  /**
   * Sends the spin request and starts ticking at once; the wheel stays in kStart, with no hops,
   * until connectionAction handles the reply. Clearing mRewardID first means an id from an earlier
   * spin cannot match a cell before the new one arrives.
   */
  public void spinWheel() {
    HashMap<String, Object> h = new HashMap<String, Object>();
    Connection connection = new Connection(mAdapter, "base_server",
        "api/spin_wheel", h);
    ConnectionManager.getConnectionManager()
        .addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
    mAdapter.mRewardID = -1;

    // spin the wheel
    TimerTask spinWheel = new TimerTask() {
      public void run() {
        Message msg = new Message();
        timerHandler.sendMessage(msg);
      }
    };

    // Ticks start immediately and repeat every spinAnimationDelay ms; the button is disabled so a
    // second spin cannot start while one is running.
    mSpinning = new Timer();
    mSpinning.scheduleAtFixedRate(spinWheel, 0, spinAnimationDelay);
    currentSpinAdvanceDelay = startSpinAdvanceDelay;
    
    mActionButton.setClickable(false);
    
    spinupElapsedTime = 0;
    mState = EState.kStart;
  }

  
  @Override
  public void onClick(View v) {
    super.onClick(v);
    
    if (v != null) {
      Object tag = v.getTag();
      // Dispatch depends on the view's tag, so the central action button and the add-amulet button
      // share this handler.
      if (WHEEL_OF_FORTUNE_PLAY.equals(tag)) {
        // send a request to play
        if (ValorApplication.getApplication().getCityModel().getCivilizationLevel() == CityModel.CivilizationLevel.kSavage) {
          Bundle bundle = new Bundle();
          bundle.putString("body", Translator.translate("wheel_error_savage_city"));
          showDialog(ValorDialog.ERROR, bundle);
        } else {
          spinWheel();
        }
      } else if (WHEEL_OF_FORTUNE_ADD_MORE_AMULETS.equals(tag)) {
        // Opens the store item for amulets; the extras name the item and set light mode.
        Intent intent = new Intent(WheelOfFortuneActivity.this, StoreDetailActivity.class); 
        intent.putExtra("store_item_id", "amulet");
        intent.putExtra("light_mode", true);
        startActivity(intent);
      }
    }
  }

  @Override
  public void refreshAction(HashMap<String, Object> h) {
    // A null map is replaced so both the superclass and the new Connection get a usable map.
    if (h == null) {
      h = new HashMap<String, Object>();
    }

    super.refreshAction(h);
    // Requests the wheel data with the adapter as the connection's target.
    Connection connection = new Connection(mAdapter,
        "base_server", "village/wheel", h);
    ConnectionManager.getConnectionManager()
        .addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
  }

  @Override
  protected void updateMenus(HashMap<String, Object> datalist) {
    // Menu refreshes are skipped while a spin runs, so the board is not rebuilt mid-animation.
    if (mState == EState.kFinish ||
        mState == EState.kIdle) {
      super.updateMenus(datalist);
    }
  }

  @Override
  public void connectionAction(HashMap<String, Object> h, boolean success) {
    // A reply counts as failed when it has an "Error" key; the success flag is not checked here.
    boolean error = h.containsKey("Error");
    // Only a reply received while waiting in kStart starts the visible spin; in any other state
    // the reply is just passed to the superclass.
    if (mState == EState.kStart && !error) {
      Random sourceOfRandomness = new Random();
      // The highlight starts on a random cell, reduced into range with modulo the cell count.
      mHighlightedReward = Math.abs(sourceOfRandomness.nextInt()) % mRewards.size();
      updateRewardAppearance(mRewards.get(mHighlightedReward), true);
      // Switches from the start delay to the fast hop delay and resets the full-speed clock before
      // entering kFullSpeed.
      currentSpinAdvanceDelay = targetSpinAdvanceDelay;
      spinElapsedTime = 0;

      updateAmuletsOwned();
      mPrize.setVisibility(View.INVISIBLE);
      mYouWon.setVisibility(View.INVISIBLE);
      updateActionButton();

      mState = EState.kFullSpeed;
    } else if (error && mState == EState.kStart) {
      if (mSpinning != null) {
        mSpinning.cancel();
        mSpinning = null;
      }
      mActionButton.setClickable(true);
      mState = EState.kIdle;
      currentSpinAdvanceDelay = Long.MAX_VALUE;
    }

    super.connectionAction(h, success);
  }
}
