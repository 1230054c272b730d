/*
 * Drives one shared MediaPlayer through static methods, so every caller controls the same track.
 * Once init has set a context, play, pause, setLooping and stop create a player for R.raw.brave
 * when none exists. mIsStopped turns false only in play and true only in stop, so paused music
 * still reports not stopped.
 */
package com.brimevio.valor;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicManager {


	private static MediaPlayer mPlayer = null;
    private static Context mCtx = null;
    private static boolean mIsStopped = true;
	
	public static void init(Context ctx, int resId) {
        mCtx = ctx;
        // Any earlier player is stopped and released first so it is not left running beside the
        // new one.
        if (!mIsStopped || mPlayer != null) {
        	stop();
        }
		mPlayer = MediaPlayer.create(mCtx, resId);
	}

	public static void setNewMedia(int resId) {
		stop();
		// Without a context from init, the player stays null after stop.
		if (mCtx != null) {
			mPlayer = MediaPlayer.create(mCtx, resId);	
		}
	}
	
	public static void setLooping(boolean b) {

        if (mPlayer == null && mCtx != null) {
        	mPlayer = MediaPlayer.create(mCtx, R.raw.brave);
        }

	    if (mPlayer != null) {
	    	mPlayer.setLooping(b);
	    }

    }

	public static void play() {
		
        if (mPlayer == null && mCtx != null) {
        	mPlayer = MediaPlayer.create(mCtx, R.raw.brave);
        }

	    if (mPlayer != null) {
	    	mPlayer.start();
	        mIsStopped = false;
	    }
	}
	
	public static void pause() {

        if (mPlayer == null && mCtx != null) {
        	mPlayer = MediaPlayer.create(mCtx, R.raw.brave);
        }

	    if (mPlayer != null) {
	    	if (mPlayer.isPlaying()) {
	    		mPlayer.pause();
	    	}
	    }
	}

	public static void stop() {

        if (mPlayer == null && mCtx != null) {
        	mPlayer = MediaPlayer.create(mCtx, R.raw.brave);
        }

	    if (mPlayer != null) {
    		mPlayer.stop();
			mPlayer.release();
	    	mPlayer = null;		
	    }
        mIsStopped = true;
	}
    
    public static boolean isStopped() {
        return mIsStopped;
    }

}
