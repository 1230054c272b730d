/*
 * Holds tutorial progress as static state: the current step id, an optional order of step ids, and
 * a per-step info map, with the order and info supplied from outside through setOrder and
 * setStepsInfo. init must supply a Context before stepComplete or setComplete are called, because
 * both write progress into the "Settings" shared preferences. getCurrentDescription feeds the
 * prompt text. adjustArrow places or hides the tutorial arrow, depending on the current step and
 * the class of the activity that is showing.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class Tutorial {

    public static final int TUTORIAL_CITY_OVERVIEW = 1;
    public static final int TUTORIAL_CITY_HALL_PLUS_LUMBERMILL = 2;
    public static final int TUTORIAL_SPEED_UP = 3;
    public static final int TUTORIAL_MAP = 4;
    public static final int TUTORIAL_RALLY_POINT = 5;
    public static final int TUTORIAL_STORE = 6;
    public static final int TUTORIAL_QUESTS = 7;
    public static final int TUTORIAL_FINISH = 16;
    public static final int TUTORIAL_COMPLETE = 17;

    /**
     * Keyed by the step id written as a decimal string; each inner map may hold the step's text
     * under "descr".
     */
    private static HashMap<String, HashMap<String, Object>> mStepsInfo;
    private static int mCurrentStep;
    private static ArrayList<Object> mOrder;
    private static Context mContext;
    /**
     * Starts true, and setComplete acts only while it is false.
     */
    private static boolean mComplete = true;
    private static int tutorialArrowHalfWidth;
    public static int questButtonX;

    public static final String STEP_TWO_BUILDING = "b_c";

    public static void init(Context aCtx)
    {
        mContext = aCtx;
    }

    /**
     * Returns null when no step info has been set, when the current step has no entry, or when
     * that entry has no "descr". Step two ignores the map and uses a translated key instead.
     */
    public static String getCurrentDescription()
    {
        String dsc = null;
        if (mStepsInfo != null) {
            if (mCurrentStep == TUTORIAL_CITY_HALL_PLUS_LUMBERMILL) { // step two uses a translated text
                dsc = Translator.translate("tutorial_step_two");
            } else {
                HashMap<String, Object> stepInfo = mStepsInfo.get(Integer
                        .toString(mCurrentStep));
                if (stepInfo != null) {
                    Object descr = stepInfo.get("descr");
                    if (descr != null)
                        dsc = descr.toString();
                }
            }
        }
        return dsc;
    }

    public static int getCurrentStep()
    {
        return mCurrentStep;
    }

    public static boolean isComplete()
    {
        return mComplete;
    }

    /**
     * Once the flag is true, later calls do nothing. Each accepted change is also stored as
     * "tutorial_complete", so init must have run first.
     */
    public static void setComplete(boolean value)
    {
        if (!mComplete) {
            mComplete = value;
            SharedPreferences settings = mContext.getSharedPreferences(
                    "Settings", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("tutorial_complete", value);
            editor.commit();
        }
    }

    /**
     * Picks the first listed step only when no step has been chosen yet (step zero or below), so a
     * step restored earlier is kept. An entry whose text is not a number throws
     * NumberFormatException.
     */
    public static void setOrder(ArrayList<Object> order)
    {
        mOrder = order;
        if (mCurrentStep <= 0 && mOrder.size() > 0)
            mCurrentStep = Integer.parseInt(mOrder.get(0).toString());
    }

    public static void setStepsInfo(
            HashMap<String, HashMap<String, Object>> stepsInfo)
    {
        mStepsInfo = stepsInfo;
    }

    /**
     * Advances only when the given id is the current step. With order [1, 2, 3, 7] and current
     * step 3, index 2 moves the step to 7. At the last entry the step stays put, but the call
     * still returns true and saves. indexOf looks for an Integer, so entries of another type give
     * -1, and the step is simply incremented.
     */
    public static boolean stepComplete(int id)
    {
        boolean done = false;
        if (mCurrentStep == id) {
            int index = -1;
            if (mOrder != null)
                index = mOrder.indexOf(mCurrentStep);
            if (index >= 0) {
                if (index + 1 < mOrder.size())
                    mCurrentStep = Integer.parseInt(mOrder.get(index + 1)
                            .toString());
            } else {
                mCurrentStep++;
            }
            done = true;
            SharedPreferences settings = mContext.getSharedPreferences(
                    "Settings", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("tutorial_step", mCurrentStep);
            editor.commit();
        }
        return done;
    }

    /**
     * Screen positions recorded by other code; the non-city arrow margins are computed from them.
     */
    public static int cityHallButtonX;
    public static int topMenuBarY;

    public static void adjustArrow(
            ImageView tutorialArrow,
            final PMActivity currActivity,
            int borderLimit)
    {
        // On the city screen during the first three steps, the arrow points at the headquarters
        // building. When showGCO is false, the arrow is hidden instead.
        if (mCurrentStep <= TUTORIAL_SPEED_UP && GCOActivity.class.equals(currActivity.getClass())) {
            if(ValorApplication.showGCO())
            {
                GCOLayout.LayoutParams params = new GCOLayout.LayoutParams();
                GCOActivity gco = (GCOActivity) currActivity;
                GCOLayout cityView = (GCOLayout) gco.mCellLayout;
                GCOBuildingView hqView = gco.mBuildingViews
                        .get("b_hq");
                GCOLayout.LayoutParams hqParams = (GCOLayout.LayoutParams) (hqView
                        .getLayoutParams());
                // Offsets are taken from the headquarters view's own layout position. Size is
                // divided by the view's zoom, so a scale of 2 gives a 23 by 27 arrow.
                params.x = hqParams.x + 85;
                params.y = hqParams.y - 35;
                params.width = (int) (46 / cityView.getDynamicScale());
                params.height = (int) (54 / cityView.getDynamicScale());
                tutorialArrow.setLayoutParams(params);
            }
            else
            {
            	tutorialArrow.setVisibility(View.GONE);
            }
        }
        else if (mCurrentStep >= TUTORIAL_CITY_OVERVIEW && mCurrentStep <= TUTORIAL_SPEED_UP
                && !GCOActivity.class.equals(currActivity.getClass())
                && !CityHallActivity.class.equals(currActivity.getClass())
                && !SpeedUpActivity.class.equals(currActivity.getClass())) {
            FrameLayout.LayoutParams tutorialParams;
            tutorialParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            tutorialParams.gravity = Gravity.TOP | Gravity.LEFT;
            // For example, cityHallButtonX 200 and borderLimit 10 give 110, minus the arrow half
            // width.
            tutorialParams.setMargins((cityHallButtonX / 2) + borderLimit
                    - tutorialArrowHalfWidth, topMenuBarY, 0, 0);
            tutorialArrow.setImageDrawable(ImageManager.getImageDrawable(
                    currActivity, "tutorial_arrow"));
            tutorialArrow.setLayoutParams(tutorialParams);
        }
        else {
            // Any step beyond speed-up, or any other case, hides the arrow.
            tutorialArrow.setVisibility(View.GONE);
        }

    }
}
