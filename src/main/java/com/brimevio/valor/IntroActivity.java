package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AnimationUtils;

import java.util.HashMap;

/**
 * The launcher. It shows the splash, then the intro with its loading bar while PMActivity's
 * request chain runs api/init and village/get, then opens the world screen.
 */
public class IntroActivity extends PMActivity {

	private SplashFrameLayout mSplash;
	private ValorIntroFrameLayout mIntroLayout;
	private boolean mInitDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		addTopBar = false;
		addBottomBar = false;
		super.onCreate(savedInstanceState);

		// SelectOverrideActivity sends override_set after storing its own choice.
		if (!getIntent().getBooleanExtra("override_set", false)) {
			SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if (!settings.contains("base_server"))
				editor.putString("base_server", getString(R.string.BASE_URL));
			if (!settings.contains("pm_server"))
				editor.putString("pm_server", getString(R.string.BASE_PM_URL));
			editor.commit();
		}

		delegate.playMusic(R.raw.brave, true);
		doLayout();

		// In the background: an immediate request would open SpinnerActivity, which sends an
		// activity to the intro while the datalist is still empty.
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("NULL_INIT", 1);
		hash.put("skip_error", 1);
		Connection connection = new Connection(new Adapter(this), "base_server", "api/init", hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}

	/**
	 * Builds the page once. PMActivity calls this again after every answer, which would wipe the
	 * intro screen.
	 */
	@Override
	protected void doLayout() {
		if (mFrame != null)
			return;
		super.doLayout();
		arrangeMainContainers();
		mSplash = new SplashFrameLayout(this);
		mFrame.addView(mSplash);
		setContentView(mFrame);
	}

	public void finishedSplash() {
		// Called from the splash's own animation end, while it draws: the swap waits for the next
		// turn.
		mFrame.post(new Runnable() {
			@Override
			public void run() {
				mFrame.removeView(mSplash);
				mIntroLayout = new ValorIntroFrameLayout(IntroActivity.this);
				if (mInitDone)
					mIntroLayout.initDone();
				mFrame.addView(mIntroLayout);
				mIntroLayout.startAnimation(AnimationUtils.loadAnimation(IntroActivity.this, android.R.anim.fade_in));
			}
		});
	}

	public void finishedValorIntro() {
		startActivity(new Intent(this, WorldsActivity.class));
		finish();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestAction(HashMap<String, Object> hash) {
		super.requestAction(hash);

		HashMap<String, Object> body = (HashMap<String, Object>) hash.get("body");
		if (body != null && body.get("NULL_GET_VILLAGE") != null && hash.get("Error") == null
				&& hash.get("error") == null && hash.get("process_id") == null) {
			mInitDone = true;
			if (mIntroLayout != null)
				mIntroLayout.initDone();
		}
	}
}
