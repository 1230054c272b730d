// Stand-in for the GL game framework's Input interface: the touch events gathered since the last frame.
package com.badlogic.androidgames.framework;

import java.util.List;

public interface Input {
	public static class TouchEvent {
		public static final int TOUCH_DOWN = 0;
		public static final int TOUCH_UP = 1;
		public static final int TOUCH_DRAGGED = 2;

		public int type;
		public int x;
		public int y;
		public int pointer;
	}

	/**
	 * Events that arrived since the previous call, oldest first. The list belongs to the caller
	 * until the next call and may be changed.
	 */
	public List<TouchEvent> getTouchEvents();
}
