// Stand-in for the GL game framework's Game interface (com.badlogic.androidgames.framework): what a Screen sees of its host.
package com.badlogic.androidgames.framework;

public interface Game {
	public Input getInput();
}
