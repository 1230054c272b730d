/*
 * Checks that the ids compiled into R agree with the ids the resources resolve to by name, for one
 * string, drawable, layout and view.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The given R.java and the resources that aapt builds from res/ must agree on every id. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void resourcesLineUpWithGivenIds() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ValorApplication);

		// getIdentifier looks the id up by name, so any shift between R and the built resources
		// gives a different integer.
		assertEquals(R.string.BASE_URL, app.getResources().getIdentifier("BASE_URL", "string", app.getPackageName()));
		assertTrue(app.getString(R.string.BASE_URL).endsWith("/"));

		assertEquals(R.drawable.icon, ImageManager.getResourceId(app, "icon"));
		assertNotNull(ImageManager.getImageDrawable(app, "prompt_bg"));

		View bar = LayoutInflater.from(app).inflate(R.layout.forum_navigation_bar, null);
		// A null here means the layout was inflated but lacks this view id.
		assertNotNull(bar.findViewById(R.id.forum_navigation_refresh));
	}
}
