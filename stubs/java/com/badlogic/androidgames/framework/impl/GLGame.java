// Stand-in for the GL game framework's GLGame activity, here a PMActivity: owns the map view, its input and the current Screen; no GL renderer runs, a plain view stands for the GLSurfaceView.
package com.badlogic.androidgames.framework.impl;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.badlogic.androidgames.framework.Game;
import com.badlogic.androidgames.framework.Input;
import com.badlogic.androidgames.framework.Screen;
import com.brimevio.valor.MapCenterBarView;
import com.brimevio.valor.PMActivity;
import com.brimevio.valor.PMTime;
import com.brimevio.valor.R;
import com.brimevio.valor.ValorTypeface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLGame extends PMActivity implements Game, GLSurfaceView.Renderer {
	public MapCenterBarView mCenterBarView;
	protected TextView currentLocation;

	private View mGLView;
	private GLGraphics mGLGraphics;
	private AndroidInput mInput;
	private Screen mScreen;
	private long mStartTime;
	private final Handler mHandler = new Handler();
	private static final long FRAME_MS = 16;

	/**
	 * Stands for the GL thread's render loop: while the map is resumed, one frame each FRAME_MS
	 * on the main looper.
	 */
	private final Runnable mFrame = new Runnable() {
		public void run() {
			mHandler.postDelayed(this, FRAME_MS);
			onDrawFrame(mGLGraphics.getGL());
		}
	};

	/**
	 * Stands for the renderer thread's onSurfaceCreated, which comes once the view is laid out:
	 * it is posted through the map view, so that it runs after the subclass's onResume and the
	 * view's first layout.
	 */
	private final Runnable mSurfaceCreated = new Runnable() {
		public void run() {
			if (!mStartingIntro && !isFinishing())
				onSurfaceCreated(mGLGraphics.getGL(), null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLView = new View(this);
		mGLGraphics = new GLGraphics(mGLView);
		mInput = new AndroidInput(mGLView);
	}

	/**
	 * Below the top menu: the centre bar, then the map view with the location label over it.
	 * The map view and the label are kept across layouts.
	 */
	@Override
	protected void doLayout() {
		super.doLayout();

		mCenterBarView = new MapCenterBarView(this, true, PMTime.timeDelta);
		if (currentLocation == null) {
			currentLocation = new TextView(this);
			currentLocation.setTypeface(ValorTypeface.getTrebuchet());
			currentLocation.setTextColor(getResources().getColor(R.color.newScrollColor));
			currentLocation.setBackgroundColor(0xCCFFFFFF);
		}
		detach(mGLView);
		detach(currentLocation);

		FrameLayout mapFrame = new FrameLayout(this);
		mapFrame.addView(mGLView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapFrame.addView(currentLocation, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));

		mCellLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mCellLayout.addView(mCenterBarView);
		mCellLayout.addView(mapFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// The map is not a scrolling list: a plain frame takes the scroll view's place.
		mScrollView = new FrameLayout(this);
		mScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private static void detach(View v) {
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
	}

	@Override
	public void onResume() {
		super.onResume();
		mGLView.post(mSurfaceCreated);
		mHandler.postDelayed(mFrame, FRAME_MS);
	}

	@Override
	public void onPause() {
		mGLView.removeCallbacks(mSurfaceCreated);
		mHandler.removeCallbacks(mFrame);
		if (mScreen != null) {
			mScreen.pause();
			if (isFinishing())
				mScreen.dispose();
		}
		super.onPause();
	}

	/**
	 * The first call makes the start screen; every call resumes the current one.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mGLGraphics.setGL(gl);
		if (mScreen == null)
			mScreen = getStartScreen();
		mScreen.resume();
		mStartTime = System.nanoTime();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	/**
	 * One frame: the current screen updates with the seconds since the last frame, then draws.
	 */
	public void onDrawFrame(GL10 gl) {
		if (mScreen == null)
			return;
		float deltaTime = (System.nanoTime() - mStartTime) / 1000000000.0f;
		mStartTime = System.nanoTime();
		mScreen.update(deltaTime);
		mScreen.present(deltaTime);
	}

	public Input getInput() {
		return mInput;
	}

	public GLGraphics getGLGraphics() {
		return mGLGraphics;
	}

	public View getGLView() {
		return mGLView;
	}

	/**
	 * The current screen, typed as the caller expects; null until the start screen is made.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Screen> T getScreen() {
		return (T) mScreen;
	}

	public abstract Screen getStartScreen();
}
