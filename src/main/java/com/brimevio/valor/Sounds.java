package com.brimevio.valor;

/**
 * The short sound effects that SoundManager loads at start; the music (R.raw.brave) is played
 * by MusicManager instead.
 */
public class Sounds {

	public static int[] getIndicies() {
		return new int[] { R.raw.button_generic, R.raw.build, R.raw.recruit, R.raw.collect_reward };
	}
}
