/*
 * Reads one tutorial_objective element from a pull parser into an id, a checkpoint flag and an
 * ordered list of steps. Any other child element is skipped with TutorialPackage.skip. The
 * defaults are id -1, checkpoint true and not completed.
 */
package com.brimevio.valor;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TutorialObjective {
    public String mName;
    public int mID;

    public ArrayList<TutorialStep> mSteps;
    public TutorialPackage mPackage;
    public boolean isCompleted;
    public boolean isCheckpoint;

    public TutorialObjective(String name, TutorialPackage tutpackage) {
        mName = name;
        mSteps = new ArrayList<TutorialStep>();
        mPackage = tutpackage;
        isCompleted = false;
        isCheckpoint = true;
        mID = -1;

    }

    public void loadObjective(XmlPullParser parser) throws XmlPullParserException,
            IOException {

        parser.require(XmlPullParser.START_TAG, null, "tutorial_objective");

        if (parser.getAttributeValue(null, "id") != null) {
            // An id that is not a number throws NumberFormatException.
            mID = Integer.parseInt(parser.getAttributeValue(null, "id"));
        }
        
        if (parser.getAttributeValue(null, "checkpoint") != null) {
            // Any value other than "true", ignoring case, gives false.
            isCheckpoint = Boolean.parseBoolean(parser.getAttributeValue(null,
                    "checkpoint"));
        }


        // The loop stops at this element's end tag because each child is fully consumed, either by
        // readTutorialStep or by skip. Text and other events are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("tutorial_step")) {
                readTutorialStep(parser);
            } else {
                TutorialPackage.skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, "tutorial_objective");

    }

    private void readTutorialStep(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, null, "tutorial_step");

        String step = parser.getName();

        TutorialStep tutstep = new TutorialStep(step, mPackage);
        // The step is added before it loads, so it stays in the list even if loading throws.
        mSteps.add(tutstep);
        tutstep.loadStepFromXML(parser);

        parser.require(XmlPullParser.END_TAG, null, "tutorial_step");

    }

 

}
