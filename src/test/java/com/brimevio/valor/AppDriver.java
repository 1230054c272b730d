package com.brimevio.valor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone for the tests and the start command: starts the activities that the app starts
 * (SpinnerActivity too) and keeps their stack as Android does (results handed back, finishActivity,
 * CLEAR_TOP and SINGLE_TOP), runs the main looper in frames that wait for the app's requests and
 * AsyncTasks, and draws the top screen each frame, so that view animations (the splash, the
 * loading bar) run as they do on a device. A shown dialog is what the player reads and taps.
 */
public class AppDriver {

	private static final int FRAME_MS = 16;

	/** One screen on the stack: its controller, and who started it for which request code. */
	private static class Screen {
		final ActivityController<? extends Activity> mController;
		final Activity mParent;
		final int mRequestCode;

		Screen(ActivityController<? extends Activity> controller, Activity parent, int requestCode) {
			mController = controller;
			mParent = parent;
			mRequestCode = requestCode;
		}
	}

	/** The drivers started since the last closeAll. */
	private static final List<AppDriver> OPEN = new ArrayList<AppDriver>();

	private final List<Screen> mStack = new ArrayList<Screen>();
	private final AtomicInteger mTasksRunning = new AtomicInteger();
	private final ExecutorService mSerial = Executors.newSingleThreadExecutor();
	private Bitmap mFrame;

	public AppDriver() {
		ShadowView.setUseRealViewAnimations(true);
		ActivityHostShadow.STARTS.clear();
		ActivityHostShadow.FINISHED_CHILDREN.clear();
		OPEN.add(this);
		// The app's AsyncTasks run one after another, as AsyncTask.execute does, on a thread whose
		// work each frame waits for.
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			mTasksRunning.incrementAndGet();
			mSerial.execute(() -> {
				try {
					command.run();
				} finally {
					mTasksRunning.decrementAndGet();
				}
			});
		});
	}

	/**
	 * Closes the app at the end of a test: every screen that a driver started is paused, stopped and
	 * destroyed, top first, so that none ticks on in later tests.
	 */
	public static void closeAll() {
		for (AppDriver d : OPEN) {
			while (!d.mStack.isEmpty()) {
				ActivityController<? extends Activity> c = d.mStack.remove(d.mStack.size() - 1).mController;
				hide(c);
				c.destroy();
			}
			d.mSerial.shutdownNow();
		}
		OPEN.clear();
		// The app's process ends here, and its request queue with it. A request started in a test's
		// last frame (a guild chat event comes in real time) would otherwise stay active for good.
		ConnectionManager.mManager = null;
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
		start(launcher, null, -1);
		return this;
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).mController.get();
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
		// The network and the disk answer within a frame: the requests and tasks in flight finish
		// before time moves on. A frame that waits 10 s fails and names what it waited on.
		long deadline = System.currentTimeMillis() + 10000;
		List<Connection> active = ConnectionManager.getConnectionManager().mActiveConnections;
		while (mTasksRunning.get() > 0 || !active.isEmpty()) {
			if (System.currentTimeMillis() > deadline) {
				List<String> waited = new ArrayList<String>();
				for (Connection c : active)
					waited.add(c.mUrl + " (" + c.getStatus() + ")");
				throw new AssertionError("a frame waited 10 s on requests " + waited + ", tasks running: " + mTasksRunning.get());
			}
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
		// Who asked for each start: the app's own starts pass through ActivityHostShadow (a screen
		// being started here may ask for more); others (from the application) go over the top screen.
		List<Intent> started;
		while (!(started = startedInOrder()).isEmpty())
			for (Intent next : started) {
				ActivityHostShadow.Start asker = null;
				for (ActivityHostShadow.Start s : ActivityHostShadow.STARTS)
					if (s.mIntent == next)
						asker = s;
				ActivityHostShadow.STARTS.remove(asker);
				if (next.getComponent() != null)
					start(next, asker == null ? null : asker.mFrom, asker == null ? -1 : asker.mRequestCode);
			}
		ActivityHostShadow.STARTS.clear();
		for (ActivityHostShadow.Start closed : ActivityHostShadow.FINISHED_CHILDREN)
			for (Screen s : mStack)
				if (s.mParent == closed.mFrom && s.mRequestCode == closed.mRequestCode)
					s.mController.get().finish();
		ActivityHostShadow.FINISHED_CHILDREN.clear();
		closeFinished(true);
	}

	/** The starts asked for since the last look, oldest first (Robolectric hands out the newest first). */
	private static List<Intent> startedInOrder() {
		List<Intent> started = new ArrayList<Intent>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			started.add(0, next);
		return started;
	}

	/**
	 * Takes a finishing screen off the stack and hands its result back. When it was on top, the one
	 * below restarts, takes the result and resumes, unless it is only uncovered on the way (CLEAR_TOP).
	 */
	private void close(int i, boolean resumeBelow) {
		Screen s = mStack.remove(i);
		Screen below = i == mStack.size() && resumeBelow && !mStack.isEmpty() ? mStack.get(mStack.size() - 1) : null;
		hide(s.mController);
		if (below != null)
			below.mController.restart();
		if (s.mRequestCode >= 0 && s.mParent != null && !s.mParent.isDestroyed()) {
			Activity child = s.mController.get();
			shadowOf(s.mParent).callOnActivityResult(s.mRequestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		}
		if (below != null && !below.mController.get().isFinishing())
			below.mController.resume();
		s.mController.destroy();
	}

	private void closeFinished(boolean resumeBelow) {
		for (int i = mStack.size() - 1; i >= 0; i--)
			if (i < mStack.size() && mStack.get(i).mController.get().isFinishing())
				close(i, resumeBelow);
	}

	/** Pauses and stops a screen, as far as it is still resumed or started. */
	private static void hide(ActivityController<? extends Activity> c) {
		if ((Boolean) ReflectionHelpers.getField(c.get(), "mResumed"))
			c.pause();
		if (!(Boolean) ReflectionHelpers.getField(c.get(), "mStopped"))
			c.stop();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, Activity parent, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		int existing = -1;
		for (int i = 0; i < mStack.size(); i++)
			if (mStack.get(i).mController.get().getClass() == cls && !mStack.get(i).mController.get().isFinishing())
				existing = i;
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing >= 0) {
			// The screens above the existing one close; it takes the intent itself when single-top,
			// else it closes too and a new one starts in its place.
			for (int i = mStack.size() - 1; i > existing; i--)
				mStack.get(i).mController.get().finish();
			if (!singleTop)
				mStack.get(existing).mController.get().finish();
			closeFinished(false);
		}
		if (singleTop && existing >= 0 && existing == mStack.size() - 1) {
			ActivityController<? extends Activity> c = mStack.get(existing).mController;
			if ((Boolean) ReflectionHelpers.getField(c.get(), "mStopped"))
				c.restart();
			else if ((Boolean) ReflectionHelpers.getField(c.get(), "mResumed"))
				c.pause();
			c.newIntent(intent).resume();
			return;
		}
		if (!mStack.isEmpty() && !top().isFinishing())
			hide(mStack.get(mStack.size() - 1).mController);
		mStack.add(new Screen(Robolectric.buildActivity(cls, intent).setup(), parent, requestCode));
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

	/** The dialog that the app shows over the top screen, or null. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** What the player sees and touches: the shown dialog, else the top screen. */
	private View window() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** Types the text into the index-th text field of what the player sees. */
	public void type(int index, String text) {
		List<EditText> fields = all(window(), EditText.class);
		if (index >= fields.size())
			throw new AssertionError("no text field " + index + " on " + top() + ": " + texts());
		fields.get(index).setText(text);
		frame();
	}

	/** Presses the back key: it cancels a shown dialog, else it goes to the top screen. */
	public void back() {
		Dialog d = dialog();
		if (d != null)
			d.onBackPressed();
		else {
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		frame();
	}

	/** Taps the view with this tag on what the player sees. */
	public void tap(String tag) {
		tap(tag, null);
	}

	/** Taps the view with this tag that shows a text starting with this one (any text when null). */
	public void tap(String tag, String shown) {
		View v = find(window(), tag, shown);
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

	/** The texts that the player sees (the shown dialog, else the top screen), in view order. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		collect(window(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		else if (v instanceof EditText && ((EditText) v).getHint() != null)
			out.add(((EditText) v).getHint().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** How many views of this kind the top screen holds. */
	public int count(Class<? extends View> kind) {
		return all(top().getWindow().getDecorView(), kind).size();
	}

	/** The views of this kind under v, in view order. */
	public static <T extends View> List<T> all(View v, Class<T> kind) {
		List<T> out = new ArrayList<T>();
		if (kind.isInstance(v))
			out.add(kind.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i), kind));
		return out;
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

	/** Starts a screen from outside the app (a launcher entry, an explicit intent): no screen asks for it. */
	public AppDriver open(Intent intent) {
		start(intent, null, -1);
		return this;
	}
}
