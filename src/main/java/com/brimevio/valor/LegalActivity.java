/*
 * onCreate sets up an Adapter unless the intro is being started, and onResume rebuilds the page
 * with one tappable TextCell per legal page. onClick appends the page's path to the stored
 * base_server setting, or to the built-in base URL when none is stored. It then opens
 * ValorWebActivity with that address and a translated title.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

/**
 * Legal links: each row opens its page in ValorWebActivity.
 */
public class LegalActivity extends PMActivity {

	/**
	 * Each constant is both a row tag and a Translator key; onClick compares tags against them.
	 */
	private static final String PRIVACY_POLICY = "privacy_policy";
	private static final String TERMS_OF_USE = "terms_of_use";

	// Pages of the game's server, named by the server settings.
	private static final String PRIVACY_POLICY_URL = "pages/privacy";
	/**
	 * Appended to the server address with no separator added, so the address must end in a slash.
	 */
	private static final String TERMS_OF_USE_URL = "pages/terms";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!mStartingIntro) {
			pmAdapter = new Adapter(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mStartingIntro) {
			doLayout();
		}
	}

	@Override
	protected void doLayout() {
		super.doLayout();

		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

		mTitleBar = new TitleBar(this, Translator.translate("Legal"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		ImageView imageDiv = new ImageView(this);
		imageDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(imageDiv);

		// The tag is also the Translator key of the row's text.
		for (String key : new String[] { PRIVACY_POLICY, TERMS_OF_USE }) {
			TextCell cell = new TextCell(this, false, null, true, 0);
			cell.setLeftText(Translator.translate(key));
			cell.setTag(key);
			cell.setOnClickListener(this);
			cell.setTextColor(Color.BLACK);
			mCellLayout.addView(cell);
		}

		setLayout();
	}

	@Override
	public void onClick(View v) {
		// The base class sees the tap first; only the two legal tags open a page here.
		super.onClick(v);
		if (v != null) {
			Object tag = v.getTag();
			if (PRIVACY_POLICY.equals(tag) || TERMS_OF_USE.equals(tag)) {
				Intent intent = new Intent(this, ValorWebActivity.class);
				// Mode 0 is MODE_PRIVATE; the built-in URL is used only when base_server was never
				// stored.
				String server = getSharedPreferences("Settings", 0).getString("base_server", getString(R.string.BASE_URL));
				intent.putExtra("url", server + (PRIVACY_POLICY.equals(tag) ? PRIVACY_POLICY_URL : TERMS_OF_USE_URL));
				// Reusing the tag as the Translator key gives the page the same title as its row's
				// text.
				intent.putExtra("title", Translator.translate(tag.toString()));
				startActivity(intent);
			}
		}
	}
}
