// Stand-in for the GL game framework's Screen: one view of a Game, driven by update/present and paused/resumed with it.
package com.badlogic.androidgames.framework;

public abstract class Screen {
	protected final Game game;

	public Screen(Game game) {
		this.game = game;
	}

	public abstract void update(float deltaTime);

	public abstract void present(float deltaTime);

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();
}
