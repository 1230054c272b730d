/*
 * Loading screen that shows a background, logo and a progress bar whose fill grows in timed steps
 * while rotating messages appear over it. The constructor builds the view tree and animations;
 * when an animation on this layout itself ends, onAnimationEnd() advances introState and starts
 * the stepped fill via startProgressAnimate. Each finished fill step re-enters the listener
 * onAnimationEnd(Animation), which chains the next step until the bar halts near 75%, or, once
 * initDone has moved the state to kShownInitDone, fills the bar and then fades the screen out, and
 * the end of that fade calls back into the activity. A Handler loop started with the fill rotates
 * messages each second, and once none is available and FAIL_TIME has passed, it starts an
 * alternating connection-warning fade loop that also resumes a halted bar after loading completes.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class ValorIntroFrameLayout extends FrameLayout implements Animation.AnimationListener
{
    /**
     * The connection warning appears only after this much time has passed since the fill started
     * and no further message is available.
     */
    private static final int FAIL_TIME = 15000;  // in miliseconds
    private static final int NO_INTERNET_FADE_TIME = 1000;
    private static final int PROGRESS_FINISH_FILL_TIME = 500;
    private static final int PROGRESS_NORMAL_FILL_TIME = 10000;
    private static final int PROGRESS_STEP_TIME = 500;
    /**
     * Each 500 ms step widens the fill by 3.745% of its width; the sum reaches
     * PROGRESS_HALT_LOCATION after about 20 steps, roughly 10 s in, and the bar stops advancing
     * there.
     */
    private static final float PROGRESS_STEP_INCREMENTOR = 0.03745f;
    private static final int MESSAGE_TIME = 1000;
    private static final float PROGRESS_HALT_LOCATION = 0.749f;
    private static final int STEPS_TO_STOP = 20;

    FrameLayout progressBar;
    ImageView progressBackground;
    IntroActivity introActivity;
    ImageView progress;
    ImageView rightImage;
    /**
     * Replaced with a new instance for every step; the listener compares the ending animation
     * against this field, so it must refer to the step now running.
     */
    ScaleAnimation progressAnimation;
    TextView progressText;
    /**
     * Also compared by identity in the listener, which routes its end to noInternetLooper.
     */
    AlphaAnimation textAnimation;
    /**
     * Runs alongside each fill step with the same duration but has no listener, so only the fill's
     * end drives the chain.
     */
    TranslateAnimation rightCapAnimation;
    /**
     * Created by startUpdateText and set to null by the final fill step.
     */
    private Handler mHandler;


    Random random;

    /**
     * Fraction of the fill already shown, advanced only when a step ends; a value above 1.0 means
     * the final fill has completed.
     */
    float progressAmount = 0f;


    private long startTime;
    /**
     * True means the next noInternetLooper pass fades the text out (or finishes the bar if loading
     * is done); false means it swaps the message and fades it in.
     */
    private boolean fadeIn = true;
    /**
     * Toggled before each fade-in to alternate the two warning messages, starting with "Trying to
     * Connect".
     */
    private boolean tryingToConnect = false;
    /**
     * Each pick removes its entry, so each line appears at most once.
     */
    private ArrayList<String> messages;


    /**
     * Pixel width of the fill area that the right cap travels across, set in the constructor.
     */
    private int width;

    /**
     * Intrinsic width of the left cap image, used to place the right cap and to trim the fill
     * width.
     */
    private int capOffset;

    public ValorIntroFrameLayout(IntroActivity context)
    {
        super(context);
        introActivity = context;
        // The first end of an animation run on this layout moves the state from here to kShown and
        // starts the fill.
        introState = IntroState.kHidden;


        messages = new ArrayList<String>();
        messages.add("Flanking the Enemy");
        messages.add("Rallying Berserkers");
        messages.add("Assembling Guardians");
        messages.add("Arming Knights");
        messages.add("Educating Scholars");
        messages.add("Renovating the City Hall");
        messages.add("Setting Fractures");
        messages.add("Anesthetizing Pikemen");
        messages.add("Fortifying Walls");
        messages.add("Stocking the Hiding Place");
        messages.add("Calling for Reinforcements");
        messages.add("Mobilizing Sentries");
        messages.add("Scouting the Land");
        messages.add("Infiltrating Hostile Cities");
        messages.add("Relaying Enemy Intel");
        messages.add("Conferring with Guild Members");


        random = new Random();


        // for the intro background, load the fullscreen background.
        ImageView background = new ImageView(this.getContext());
        background.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        background.setImageResource(R.drawable.paladin_bg);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);

        this.addView(background);


        ImageView valorLogo = new ImageView(this.getContext());
        LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.TOP | Gravity.CENTER;
        valorLogo.setLayoutParams(logoParams);
        valorLogo.setImageDrawable(ImageManager.getImageDrawable(context, "intro_valor_logo_img"));

        this.addView(valorLogo);


        // Same scaled 4 px unit used across this class; e.g. ratio 2.0 gives 8, putting the fill
        // 56 px from the frame's left edge.
        int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);


        progressBar = new FrameLayout(context);
        LayoutParams progressLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressLayout.setMargins(0, 0, 0, pad);
        progressLayout.gravity = Gravity.CENTER | Gravity.BOTTOM;
        progressBar.setLayoutParams(progressLayout);
        this.addView(progressBar);


        ImageView shadowImage = new ImageView(context);
        shadowImage.setBackgroundDrawable(ImageManager.getImageDrawable(context, "loading_bar_shadow"));
        LayoutParams shadowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shadowParams.gravity = Gravity.CENTER;
        shadowImage.setLayoutParams(shadowParams);
        progressBar.addView(shadowImage);


        progressBackground = new ImageView(context);
        progressBackground.setImageDrawable(ImageManager.getImageDrawable(context, "loading_bar_frame"));
        LayoutParams backgroundParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backgroundParams.gravity = Gravity.CENTER;
        progressBackground.setLayoutParams(backgroundParams);
        progressBar.addView(progressBackground);


        // now for the actual progress bar.

        Drawable leftImageDrawable = ImageManager.getImageDrawable(context, "bar_left");


        LayoutParams progressFillParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressFillParams.leftMargin = 7 * pad;
        progressFillParams.gravity = Gravity.LEFT | Gravity.CENTER;
        ImageView leftImage = new ImageView(context);
        leftImage.setBackgroundDrawable(leftImageDrawable);
        leftImage.setLayoutParams(progressFillParams);
        progressBar.addView(leftImage);


        // Read from the left cap so the right cap can start where the left one ends, overlapping
        // it by one pixel, and so the fill width can exclude both caps.
        capOffset = leftImageDrawable.getIntrinsicWidth();

        LayoutParams progressFillParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressFillParams1.leftMargin = (7 * pad) + capOffset - 1;
        progressFillParams1.gravity = Gravity.LEFT | Gravity.CENTER;
        rightImage = new ImageView(context);
        rightImage.setBackgroundDrawable(ImageManager.getImageDrawable(context, "bar_right"));
        rightImage.setLayoutParams(progressFillParams1);
        progressBar.addView(rightImage);


        // The first step grows the fill's horizontal scale from 0 to one increment while the
        // vertical scale stays at 1; fill-after keeps the grown size once the step ends, and this
        // layout as listener chains the next step.
        progressAnimation = new ScaleAnimation(0.0f, PROGRESS_STEP_INCREMENTOR, 1.0f, 1.0f, 1, 0.0f, 1, 0.5f);
        progressAnimation.setDuration(PROGRESS_STEP_TIME);
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressAnimation.setFillEnabled(true);
        progressAnimation.setFillAfter(true);
        progressAnimation.setAnimationListener(this);


        // width of the fill area, minus both caps.
        width = 66 * pad - 2 * capOffset;

        // Example: at pad 4 and a 10 px cap, width is 264 - 20 = 244, so the first step slides the
        // right cap about 9.1 px, matching the fill's first increment.
        rightCapAnimation = new TranslateAnimation(0, width * PROGRESS_STEP_INCREMENTOR, 0, 0);
        rightCapAnimation.setDuration(PROGRESS_STEP_TIME);
        rightCapAnimation.setInterpolator(new LinearInterpolator());
        rightCapAnimation.setFillEnabled(true);
        rightCapAnimation.setFillAfter(true);


        progressText = new TextView(context);
        progressText.setTextColor(Color.WHITE);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        progressText.setTypeface(ValorTypeface.getTrebuchet());

        progressText.setGravity(Gravity.CENTER);
        LayoutParams progressTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressTextParams.setMargins(7 * pad, 0, 7 * pad, 0);
        progressTextParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        progressText.setLayoutParams(progressTextParams);


        progressBar.addView(progressText);


        // Shows the first message right away, removing it from the pool before the fill starts.
        updateText();
    }


    // marks the initialization as finished, keeping whether the intro is shown.
    public void initDone()
    {
        // States other than the two listed stay as they are, so repeated calls change nothing
        // more; if the bar is already halted, completion is picked up later by noInternetLooper,
        // reached through the message handler, rather than here.
        switch (introState)
        {
            case kHidden:
                introState = IntroState.kHiddenInitDone;
                break;
            case kShown:
                introState = IntroState.kShownInitDone;
                break;
            default:
                break;
        }
    }


    @Override
    public void onAnimationEnd()
    {
        super.onAnimationEnd();
        // kHidden and kHiddenInitDone both start the fill and keep the init flag; kShownInitDone
        // here means the fade-out from finishingView has ended.
        switch (introState)
        {
            default:
                break;

            case kHidden:
                introState = IntroState.kShown;
                startProgressAnimate();
                break;
            case kHiddenInitDone:
                introState = IntroState.kShownInitDone;
                startProgressAnimate();
                break;
            case kShownInitDone:
                introActivity.finishedValorIntro();
                break;
        }
    }


    /**
     * The fill view is created here rather than in the constructor, then the children are
     * reordered so the new fill draws beneath the text and frame.
     */
    private void startProgressAnimate()
    {
        int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);

        progress = new ImageView(this.getContext());
        progress.setBackgroundDrawable(ImageManager.getImageDrawable(this.getContext(), "bar_middle"));
        progress.setPadding(7 * pad, 0, 7 * pad, 0);
        // Fixed pixel width; the scale animations then show only the current fraction of it.
        LayoutParams progressParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT, 1);
        progressParams.gravity = Gravity.CENTER;
        progress.setLayoutParams(progressParams);
        progressBar.addView(progress);

        progressText.bringToFront();


        // bringToFront moves a child to the top of the drawing order; the text goes first and the
        // frame last, so the frame ends on top, the text beneath it and the new fill below both.
        progressBackground.bringToFront();
        // Anchors the FAIL_TIME countdown in the handler loop.
        startTime = System.currentTimeMillis();
        progress.startAnimation(progressAnimation);
        rightImage.startAnimation(rightCapAnimation);
        // Started last, so mHandler exists before any step end can clear it.
        startUpdateText();
    }



    // called when the progress bar fills.  Fades away the progress screen.
    //TODO: get rid of this
    private void finishingView()
    {
        Animation animation = AnimationUtils.loadAnimation(introActivity, android.R.anim.fade_out);
        // Keeps the layout faded out after the animation; its end reaches onAnimationEnd() with
        // the state still kShownInitDone.
        animation.setFillAfter(true);
        this.startAnimation(animation);
    }



    // 
    // Animation.AnimationListener
    // 

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Fill step ends and a null argument take this branch; only the text fade goes to the else
        // branch. A null argument matches neither test below and does nothing.
        if (animation == null || textAnimation != animation)
        {
            // if the progress should continue, animate normally
            if (animation == progressAnimation)
            {
                // The step that just ended is counted first, so the checks below see the amount
                // already shown.
                progressAmount += PROGRESS_STEP_INCREMENTOR;

                // Only the final fill sets progressAmount to exactly 1.0, so the end of that
                // animation pushes the sum past 1.0 and fades the screen.
                if (progressAmount > 1.0f)
                {
                    finishingView();
                }
                else if (introState == IntroState.kShownInitDone)
                {
                    // Finish the progress bar animation quickly
                    progressAnimation = new ScaleAnimation(progressAmount, 1.0f, 1.0f, 1.0f, 1, 0.0f, 1, 0.5f);
                    progressAnimation.setDuration(PROGRESS_STEP_TIME);
                    progressAnimation.setInterpolator(new LinearInterpolator());
                    progressAnimation.setFillEnabled(true);
                    progressAnimation.setFillAfter(true);
                    progressAnimation.setAnimationListener(this);
                    progress.startAnimation(progressAnimation);

                    // The cap moves from its current offset to the full width in one 500 ms step,
                    // in sync with the fill's scale to 1.0.
                    rightCapAnimation = new TranslateAnimation(width * progressAmount, width, 0, 0);
                    rightCapAnimation.setDuration(PROGRESS_STEP_TIME);
                    rightCapAnimation.setInterpolator(new LinearInterpolator());
                    rightCapAnimation.setFillEnabled(true);
                    rightCapAnimation.setFillAfter(true);
                    rightImage.startAnimation(rightCapAnimation);

                    // Setting 1.0 now makes the next end of this animation add one increment and
                    // exceed 1.0.
                    progressAmount = 1.0f;

                    // finished text.
                    if (progressText != null)
                    {
                        // end messages, one picked at random
                        String runEndMessageList[] = new String[] {
                            "Chaaaarge!!",
                            "Go Forth and Conquer!",
                            "Champing at the Bit!",
                            "Armed and Ready!",
                            "Up and Running!",
                            "Fighting Fit!",
                            "Defend to the Last Man!",
                            "Knowledge is Power!"
                        };

                        int pos = random.nextInt(runEndMessageList.length);
                        progressText.setText(runEndMessageList[pos]);
                    }



                    // cleanup to help with garbage collection
                    mHandler.removeCallbacksAndMessages(null);
                    // Removing every pending callback stops the message loop from posting further
                    // updates over the end text.
                    mHandler = null;

                    // hurry up to the finish line!!
                }

                else if (progressAmount < PROGRESS_HALT_LOCATION)
                {
                    // Example: after the first step progressAmount is 0.03745, so this step scales
                    // from 0.03745 to 0.0749 and the cap slides from width*0.03745 to
                    // width*0.0749. When neither this nor the branch above applies, no new step
                    // starts and fill-after holds the bar where it halted.
                    progressAnimation = new ScaleAnimation(progressAmount, progressAmount + PROGRESS_STEP_INCREMENTOR, 1.0f, 1.0f, 1, 0.0f, 1, 0.5f);
                    progressAnimation.setDuration(PROGRESS_STEP_TIME);
                    progressAnimation.setInterpolator(new LinearInterpolator());
                    progressAnimation.setFillEnabled(true);
                    progressAnimation.setFillAfter(true);
                    progressAnimation.setAnimationListener(this);
                    progress.startAnimation(progressAnimation);

                    rightCapAnimation = new TranslateAnimation(width * progressAmount, width * (progressAmount + PROGRESS_STEP_INCREMENTOR), 0, 0);
                    rightCapAnimation.setDuration(PROGRESS_STEP_TIME);
                    rightCapAnimation.setInterpolator(new LinearInterpolator());
                    rightCapAnimation.setFillEnabled(true);
                    rightCapAnimation.setFillAfter(true);
                    rightImage.startAnimation(rightCapAnimation);
                }
            }

        }

        // the text animation ended, keep the no-internet loop going
        else
        {
            // Each fade end triggers the next fade, so the warning loop keeps itself running
            // through this listener until loading completes.
            noInternetLooper();
        }
    }


    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }


    @Override
    public void onAnimationStart(Animation animation)
    {
    }



    // 
    // ValorIntroScreen
    // 

    /** Alternates the connection messages on the progress text while offline.
    progressText should be defined before calling this function
    */
    private void noInternetLooper()
    {
        // If the game has finished loading, then just call the finish animation.
        if (introState == IntroState.kShownInitDone && fadeIn)
        {
            // The bar is halted, so take back the step the handler adds on entry.
            progressAmount -= PROGRESS_STEP_INCREMENTOR;
            // Checked only while fadeIn is true, i.e. on the first call or after a fade-in ended,
            // so a fade-out in progress always completes its cycle first; the re-entry then takes
            // the kShownInitDone branch and finishes the bar from where it stopped.
            onAnimationEnd(progressAnimation);
        }
        else
        {
            // fade out the text
            if (fadeIn)
            {
                fadeIn = false;
                textAnimation = new AlphaAnimation(1.0f, 0.0f);
                // The start offset holds the text fully visible for 1 s before its 1 s fade-out
                // begins.
                textAnimation.setStartOffset(NO_INTERNET_FADE_TIME);
            }

            // switch the message and fade the text in
            else
            {
                fadeIn = true;
                // Toggled before setting the text, so the first swap shows "Trying to Connect"
                // after the handler's initial "Please Check Your Connection".
                tryingToConnect = !tryingToConnect;

                if (tryingToConnect)
                {
                    progressText.setText("Trying to Connect");
                }
                else
                {
                    progressText.setText("Please Check Your Connection");
                }

                textAnimation = new AlphaAnimation(0.0f, 1.0f);
            }

            textAnimation.setAnimationListener(this);
            textAnimation.setDuration(NO_INTERNET_FADE_TIME);
            // Fill-after holds the faded-out or faded-in state until the next fade starts.
            textAnimation.setFillAfter(true);
            progressText.startAnimation(textAnimation);
        }
    }


    /** updates the progressText, and removes the item selected*/
    private boolean updateText()
    {
        // Returns false once loading is done or the pool is empty, which the handler loop reads as
        // the cue to check the timeout.
        boolean hasMessage = false;

        // if we have more messages, then continue
        if ((introState != IntroState.kShownInitDone) && (progressText != null) && (messages != null) && (messages.size() > 0))
        {
            // With 16 entries and one shown by the constructor, 15 remain for the loop, used at
            // one per second.
            int pos = random.nextInt(messages.size());
            progressText.setText(messages.get(pos));
            messages.remove(pos);
            hasMessage = true;
        }

        return hasMessage;
    }


    /** Displays different messages to let the player know we haven't frozen up*/
    private void startUpdateText()
    {
        // The Handler binds to the calling thread's looper; the runnable below reposts itself on
        // it, so the loop lasts as long as posts remain pending.
        mHandler = new Handler();
        final Runnable serverTimeout = new Runnable()
        {
            @Override
            public void run()
            {
                mHandler.removeCallbacksAndMessages(this);

                // if there are no more messages, or the game has not finished loading
                // check for server timeout.  If server timed out, run the progressText
                // animations.
                boolean displayNoInternet = false;

                // False means no message is available, and only then is the timeout considered.
                if (!updateText())
                {
                    // A bar already at 1.0 is finishing, so no warning is shown and the loop
                    // simply stops.
                    if (progressAmount < 1.0f)
                    {
                        displayNoInternet = true;
                        // Remaining time until FAIL_TIME; e.g. if no message is left 12 s after
                        // startTime, the runnable reposts itself for 3 s and checks again.
                        long time = FAIL_TIME - (System.currentTimeMillis() - startTime);
                        if (time > 0)
                        {
                            mHandler.postDelayed(this, time);
                            return;
                        }
                    }
                }

                // keep updating the message after MESSAGE_TIME period.
                else
                {
                    // Guarded because the final fill step sets mHandler to null.
                    if (mHandler != null)
                    {
                        mHandler.postDelayed(this, MESSAGE_TIME);
                    }
                }

                if (displayNoInternet)
                {
                    // Set before the looper starts, so the first fade-out shows it; if loading has
                    // already finished, the looper instead completes the bar and the end text
                    // replaces it.
                    progressText.setText("Please Check Your Connection");
                    noInternetLooper();
                }
            }
        };
        // The first run happens synchronously, so a new message shows immediately instead of after
        // MESSAGE_TIME.
        serverTimeout.run();
    }


    // 
    // INTRO_STATE
    // 

    enum IntroState
    {
        /**
         * "Shown" means the fill has started and "InitDone" means initDone was called: kHidden
         * leads to kShown or kHiddenInitDone, and both lead to kShownInitDone.
         */
        kHidden,
        kHiddenInitDone,
        kShown,
        kShownInitDone,
        kNoConnection
    }


    /**
     * Written by the constructor, initDone and onAnimationEnd(), and read by the step listener,
     * updateText and noInternetLooper to decide between continuing, halting and finishing.
     */
    IntroState introState;
}
