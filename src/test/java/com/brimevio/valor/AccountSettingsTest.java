/*
 * Robolectric tests of the email and account-transfer flows on the settings screen, each starting
 * from the city and opening settings. The test server is also called directly to carry out actions
 * that happen outside this app, such as following a validation link or another phone editing its
 * profile.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The email and its validation, and the account transfer, from the settings gear. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends AccountTestBase {

	private AppDriver settings() {
		AppDriver phone = enterCity(null);
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		phone.run(200);
		return phone;
	}

	@Test
	public void anEmailIsValidatedThroughItsLink() throws Exception {
		AppDriver phone = settings();
		phone.type(0, "wanderer@mail.example");
		phone.tap("change_name");
		phone.run(500);
		assertEquals("A validation link was sent to wanderer@mail.example.", ShadowToast.getTextOfLatestToast());
		// Following the validation link on the server, with the @ URL-encoded, marks the address
		// as validated before the app checks it through validate.
		assertTrue(visit(mServer, "pages/validate?email=wanderer%40mail.example", null).contains("is validated"));
		phone.tap("validate");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.dialog() != null && phone.texts().contains("Success"));
	}

	@Test
	public void anEmptyEmailIsRefusedWithTheServersError() {
		AppDriver phone = settings();
		phone.tap("change_name");
		// Nothing was typed, so the server's error must come back in a dialog.
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.dialog() != null && phone.texts().contains("Please enter an email address."));
	}

	@Test
	public void theTransferBringsThePreviousAccountToThisDevice() throws Exception {
		// The previous phone gave its account an email and validated it.
		visit(mServer, "app_center/profile_edit", "{\"serial\":\"old-phone\",\"email\":\"old@mail.example\"}");
		visit(mServer, "pages/validate?email=old%40mail.example", null);
		AppDriver phone = settings();
		phone.tap("TRANSFER");
		phone.runUntil(AccountTransferActivity.class, 5000);
		phone.run(200);
		phone.type(0, "old@mail.example");
		phone.tap("account_transfer");
		phone.runUntil(SettingsActivity.class, 5000);
		assertEquals("The account of Wanderer now plays on this device.", ShadowToast.getTextOfLatestToast());
		// The user object in memory must now carry the transferred account's email.
		assertEquals("old@mail.example", ValorApplication.getApplication().getUser_2().getEmail());
	}
}
