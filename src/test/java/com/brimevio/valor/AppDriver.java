package com.brimevio.valor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone for the tests and the start command: starts the activities that the app starts,
 * runs the main looper in frames and draws the top screen each frame, so that view animations
 * (the splash, the loading bar) run as they do on a device. SpinnerActivity, an overlay that the
 * app closes itself, is not started.
 */
public class AppDriver {

	private static final int FRAME_MS = 16;

	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	private Bitmap mFrame;

	public AppDriver() {
		ShadowView.setUseRealViewAnimations(true);
	}

	/** Points the app at the server on the given port and starts the manifest's launcher. */
	public AppDriver launch(int port) {
		Context app = RuntimeEnvironment.getApplication();
		// A phone that gives the app 64 MB, enough for the graphical city; the application
		// measured the device when it started, before this setting.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
		CompatibilityTester.init(app);
		String url = "http://127.0.0.1:" + port + "/";
		app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
				.putString("base_server", url).putString("pm_server", url).commit();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launcher);
		return this;
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	/** Runs frames until the top screen is of the given class, for at most maxMs of app time. */
	public <T extends Activity> T runUntil(Class<T> screen, long maxMs) {
		for (long t = 0; t < maxMs; t += FRAME_MS) {
			if (screen.isInstance(top()))
				return screen.cast(top());
			frame();
		}
		throw new AssertionError("no " + screen.getSimpleName() + " after " + maxMs + " ms; top: " + top());
	}

	public void run(long ms) {
		for (long t = 0; t < ms; t += FRAME_MS)
			frame();
	}

	private void frame() {
		// The network answers within a frame: the requests in flight finish before time moves on.
		long deadline = System.currentTimeMillis() + 10000;
		while (!ConnectionManager.getConnectionManager().mActiveConnections.isEmpty() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		followStarts();
		Activity top = top();
		if (top != null)
			draw(top.getWindow().getDecorView());
	}

	private void followStarts() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && !SpinnerActivity.class.getName().equals(next.getComponent().getClassName()))
				start(next);
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = mStack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == mStack.size() - 1;
				mStack.remove(i);
				if (!wasTop)
					c.destroy();
				else {
					c.pause().stop().destroy();
					if (!mStack.isEmpty())
						mStack.get(mStack.size() - 1).restart().start().resume();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (!mStack.isEmpty() && !top().isFinishing())
			mStack.get(mStack.size() - 1).pause().stop();
		mStack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	private void draw(View decor) {
		if (decor.getWidth() <= 0 || decor.getHeight() <= 0)
			return;
		if (mFrame == null || mFrame.getWidth() != decor.getWidth() || mFrame.getHeight() != decor.getHeight())
			mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// ViewRootImpl stamps each frame's time before it draws; view animations read it.
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		decor.draw(new Canvas(mFrame));
	}

	/** Taps the view with this tag on the top screen. */
	public void tap(String tag) {
		tap(tag, null);
	}

	/** Taps the view with this tag that shows a text starting with this one (any text when null). */
	public void tap(String tag, String shown) {
		View v = find(top().getWindow().getDecorView(), tag, shown);
		if (v == null)
			throw new AssertionError("no view tagged " + tag + " showing " + shown + " on " + top() + ": " + texts());
		v.performClick();
		frame();
	}

	private static View find(View v, String tag, String shown) {
		if (tag.equals(v.getTag())) {
			List<String> texts = new ArrayList<String>();
			collect(v, texts);
			if (shown == null)
				return v;
			for (String text : texts)
				if (text.startsWith(shown))
					return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), tag, shown);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts that the top screen shows, in view order. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		collect(top().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** How many views of this kind the top screen holds. */
	public int count(Class<? extends View> kind) {
		return count(top().getWindow().getDecorView(), kind);
	}

	private static int count(View v, Class<? extends View> kind) {
		int n = kind.isInstance(v) ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += count(((ViewGroup) v).getChildAt(i), kind);
		return n;
	}

	/** Saves what the top screen shows as a PNG. */
	public void screenshot(File file) throws IOException {
		View decor = top().getWindow().getDecorView();
		draw(decor);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			mFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
