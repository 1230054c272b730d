// Stand-in for the GL game framework's touch input (com.badlogic.androidgames.framework.impl): turns the view's MotionEvents into Input.TouchEvents.
package com.badlogic.androidgames.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import com.badlogic.androidgames.framework.Input;

import java.util.ArrayList;
import java.util.List;

public class AndroidInput implements Input, View.OnTouchListener {
	private final List<TouchEvent> mTouchEvents = new ArrayList<TouchEvent>();
	private final List<TouchEvent> mTouchEventsBuffer = new ArrayList<TouchEvent>();

	public AndroidInput(View view) {
		view.setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event) {
		synchronized (this) {
			int action = event.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					add(event, event.getActionIndex(), TouchEvent.TOUCH_DOWN);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					add(event, event.getActionIndex(), TouchEvent.TOUCH_UP);
					break;
				case MotionEvent.ACTION_MOVE:
					for (int i = 0; i < event.getPointerCount(); i++)
						add(event, i, TouchEvent.TOUCH_DRAGGED);
					break;
			}
		}
		return true;
	}

	private void add(MotionEvent event, int index, int type) {
		// Each event is a new object; the framework's touch handler reuses them from a pool, so
		// events a caller keeps are never overwritten here.
		TouchEvent touchEvent = new TouchEvent();
		touchEvent.type = type;
		touchEvent.pointer = event.getPointerId(index);
		touchEvent.x = (int) event.getX(index);
		touchEvent.y = (int) event.getY(index);
		mTouchEventsBuffer.add(touchEvent);
	}

	public List<TouchEvent> getTouchEvents() {
		synchronized (this) {
			mTouchEvents.clear();
			mTouchEvents.addAll(mTouchEventsBuffer);
			mTouchEventsBuffer.clear();
			return mTouchEvents;
		}
	}
}
