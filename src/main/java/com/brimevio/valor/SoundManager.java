/*
 * Plays short sound effects through one static SoundPool that allows up to four sounds at once.
 * init must run first, because it creates the pool and loads every sound listed by
 * Sounds.getIndicies().
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {

	private static SoundPool mSoundPool;
	private static AudioManager mAudioManager;
	private static Context mContext;
	private final static int CONCURRENT_SOUNDS = 4;
	private static boolean mInit = false;
	
	private static SparseIntArray mStreamIds = new SparseIntArray();
	
	public static void init(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(CONCURRENT_SOUNDS, AudioManager.STREAM_MUSIC, 0);
			
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			
		// Load all the sounds needed
		loadSounds(Sounds.getIndicies());
	}
	
	private static void loadSounds(int[] files) {
		for(int i=0; i<files.length; i++) {
			// Each resource id becomes the key for the sound id that load returns, and playSound
			// looks it up by that key.
			mStreamIds.put(files[i], mSoundPool.load(mContext, files[i], 1));
		}
		mInit = true;
	}
	
	public static void playSound(int soundId) {
		
		// The "sound" setting in the "Settings" preferences defaults to on; when it is off,
		// nothing plays and the init check is skipped.
		SharedPreferences prefs = mContext.getSharedPreferences("Settings", 0);
		boolean soundOn = prefs.getBoolean("sound", true);
		if(soundOn) {
		
			if(mInit) {			
	    		float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mSoundPool.play(mStreamIds.get(soundId), volume, volume, 1, 0 , 1);
			}
			else {
				throw new IllegalStateException("Uninitialized SoundManager");
			}
		}
	}
}
