/*
 * Each test starts at the world screen through the shared launchToWorlds helper and opens the
 * alias screen from its player button. A test then types into the first text field and taps
 * change_name. An accepted name must finish the alias screen and return to the world screen, which
 * reopens on the new name; taken and empty names must keep the alias screen up with the refusal
 * text.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brimevio.valor_utils.Translator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alias job from the world screen: a new login through the spinner, and a refused one. */
@RunWith(RobolectricTestRunner.class)
public class AliasTest extends ServerTest {

	private AppDriver mPhone;

	/**
	 * Runs before each test, so every test begins on the alias screen; runUntil throws an
	 * AssertionError if that screen is not on top within 2000 ms of app time.
	 */
	@Before
	public void openAliasScreen() throws Exception {
		mPhone = launchToWorlds();
		mPhone.tap("player_button");
		mPhone.runUntil(EditAliasActivity.class, 2000);
	}

	@Test
	public void aNewNameClosesTheScreenAndShowsOnTheWorldScreen() {
		Activity alias = mPhone.top();
		mPhone.type(0, "Ravenna");
		mPhone.tap("change_name");
		mPhone.runUntil(WorldsActivity.class, 5000);
		// The screen captured before the tap must be finishing, not merely covered by the world
		// screen.
		assertTrue(alias.isFinishing());
		// The world screen's player button opens the alias screen on the name the player has now.
		mPhone.tap("player_button");
		mPhone.runUntil(EditAliasActivity.class, 2000);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Ravenna"));
	}

	@Test
	public void takenAndEmptyNamesAreRefusedWithTheServersDialog() {
		mPhone.type(0, "Brannoc");
		mPhone.tap("change_name");
		mPhone.run(200);
		assertNotNull(mPhone.dialog());
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains(Translator.translate("name_taken")));
		// Tapping the view tagged dialog closes it, so the next check finds no shown dialog.
		mPhone.tap("dialog");
		assertNull(mPhone.dialog());
		mPhone.type(0, "");
		mPhone.tap("change_name");
		mPhone.run(200);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Enter a name."));
		assertTrue(mPhone.top() instanceof EditAliasActivity);
	}
}
