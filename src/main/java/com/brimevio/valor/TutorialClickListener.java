/*
 * A click listener type for tutorial controls that also names, as string constants, the tutorial
 * actions to take: checking post requirements, moving to the next step with or without conditions,
 * or ending the tutorial.
 */
package com.brimevio.valor;

import android.view.View;

public interface TutorialClickListener extends View.OnClickListener
{
    // Constants used to determine the appropriate tutorial action
    public static final String    CHECK_POST_REQUIREMENTS = "check_post_requirements";
    public static final String    NEXT_STEP = "next_step";
    public static final String    NEXT_STEP_IF_NO_REQUIREMENTS = "next_step_if_no_requirements";
    public static final String    END_TUTORIAL = "end_tutorial";

}
