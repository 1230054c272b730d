/*
 * Drives the app's inbox, reports, mail, rally point, battle simulator, notifications and
 * install-referrer handling under Robolectric, and checks what each screen shows against the game
 * server that ServerTest runs. The tap helpers walk the top window's view tree depth first to find
 * a visible view by predicate, click it or the clickable view standing for it, then let the app
 * run so the next assertion sees the result. Navigation helpers such as toInbox, toCompose,
 * toRallyPoint and toConfirmation chain those taps and wait for the expected activity. Several
 * tests change the server first, through post or mServer.advance, and only then refresh the
 * screen, so that order matters. The notification tests fake another app at the front and then
 * move the looper or the system clock forward.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The inbox, the Rally Point, the simulator and the notifications, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MailTest extends ServerTest {

	/** Taps the view that shows this text (the rally point's tabs and buttons carry no tag). */
	static void tapText(AppDriver phone, String text) {
		// contentEquals compares the whole text of the view, whether String or styled
		// CharSequence, so "Mail (1)" does not match "Mail (12)" or any longer label.
		tapWhere(phone, text, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** The movements' Outgoing tab, whatever other marches the seed has on their way. */
	static void tapOutgoing(AppDriver phone) {
		// Only the prefix is fixed, because the count in brackets depends on how many marches are
		// under way.
		tapWhere(phone, "the Outgoing tab", v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Outgoing ("));
	}

	/** Taps the first shown view that passes the test, or the clickable view that holds it. */
	static void tapWhere(AppDriver phone, String what, Predicate<View> test) {
		// Starts at the decor view, so views in the top bar and menus can match as well as the
		// screen's content.
		tapIn(phone, phone.top().getWindow().getDecorView(), what, test);
	}

	/** The same within the screen's content, below its menus. */
	static void tapInContent(AppDriver phone, String what, Predicate<View> test) {
		// Starting at mCellLayout keeps a broad test such as "any ImageButton" from matching a
		// button in the menus above the content before the first list row.
		tapIn(phone, ((PMActivity) phone.top()).mCellLayout, what, test);
	}

	private static void tapIn(AppDriver phone, View root, String what, Predicate<View> test) {
		// A null result fails here, and the message lists every text on screen to show what was
		// there instead.
		View v = find(root, test);
		assertTrue("no " + what + " in " + phone.texts(), v != null);
		// A label laid over its button (ButtonsCellView) stands for that button.
		while (!v.isClickable() && v.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) v.getParent();
			v = parent;
			for (int i = 0; i < parent.getChildCount(); i++)
				if (parent.getChildAt(i).isClickable())
					v = parent.getChildAt(i);
		}
		v.performClick();
		// Every tap is followed by run(300), so callers can assert on the screen right after a tap
		// without waiting themselves.
		phone.run(300);
	}

	/**
	 * Pre-order search: a matching ViewGroup is returned before any of its children, and a view
	 * that is not VISIBLE hides its whole subtree, so views in hidden tabs never match.
	 */
	private static View find(View v, Predicate<View> test) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (test.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}

	private AppDriver toInbox() {
		AppDriver phone = enterCity("Highkeep");
		phone.tap("mail_page");
		// The first entry into the inbox is given up to 10 s; later screen changes in these tests
		// wait 5 s.
		phone.runUntil(MailReportsActivity.class, 10000);
		return phone;
	}

	private AppDriver toCompose() {
		AppDriver phone = toInbox();
		// The mail tab must be open before the compose button exists.
		tapText(phone, "Mail (1)");
		phone.tap("compose");
		phone.runUntil(MailComposeActivity.class, 5000);
		return phone;
	}

	/** Light horsemen and ballistas, as typed on the commands tab, against Barrow Camp: the confirmation. */
	private AppDriver toConfirmation(String horsemen, String ballistas) {
		// EditText fields are addressed by position: 0 and 1 are the target's x and y (420,402
		// here), and the troop fields follow them. So 2 + 4 and 2 + 7 are the troop fields at
		// offsets 4 and 7. A null count leaves that field empty.
		AppDriver phone = toRallyPoint();
		tapText(phone, "Commands");
		phone.type(0, "420");
		phone.type(1, "402");
		if (horsemen != null)
			phone.type(2 + 4, horsemen);
		if (ballistas != null)
			phone.type(2 + 7, ballistas);
		tapText(phone, "Attack");
		phone.runUntil(AttackSupportDetailsActivity.class, 5000);
		return phone;
	}

	private AppDriver toRallyPoint() {
		return toRallyPoint(enterCity("Highkeep"));
	}

	static AppDriver toRallyPoint(AppDriver phone) {
		// The rally point is the building view whose BuildingViewInfo tag has the key "b_r".
		// Matching is by tag, not by text.
		tapWhere(phone, "the rally point", v -> v.getTag() instanceof BuildingUtils.BuildingViewInfo
				&& "b_r".equals(((BuildingUtils.BuildingViewInfo) v.getTag()).mKey));
		phone.runUntil(RallyPointActivity.class, 10000);
		// The extra run after the activity reaches the top lets it fill its tabs before the caller
		// looks for them.
		phone.run(300);
		return phone;
	}

	private static void assertShows(AppDriver phone, String text) {
		// Matches whole entries of phone.texts(), not substrings, so the exact rendered label must
		// be given.
		assertTrue(text + " not in " + phone.texts(), phone.texts().contains(text));
	}

	private static void typeTagged(AppDriver phone, String tag, String text) {
		((EditText) phone.top().getWindow().getDecorView().findViewWithTag(tag)).setText(text);
	}

	@Test
	public void supportIsSentBackAndWithdrawn() {
		AppDriver phone = toRallyPoint();
		assertShows(phone, "Westmarch (398,380) R33");
		// Inside the content, the first ImageButton in tree order is the first support row's
		// checkbox.
		tapInContent(phone, "a support checkbox", v -> v instanceof ImageButton);
		tapText(phone, "Send Troops Back");
		// The checked support row and its action button are both gone once the troops are sent
		// back.
		assertTrue(phone.texts().toString(), !phone.texts().contains("Westmarch (398,380) R33"));
		assertTrue(phone.texts().toString(), !phone.texts().contains("Send Troops Back"));
		tapText(phone, "My Support Abroad");
		assertShows(phone, "Riverford (431,371) R34");
		// Select all, then withdraw.
		tapInContent(phone, "the select-all box", v -> v instanceof ImageButton);
		tapText(phone, "Withdraw Troops");
		assertTrue(phone.texts().toString(), !phone.texts().contains("Riverford (431,371) R34"));
		tapText(phone, "Movements");
		tapOutgoing(phone);
		assertShows(phone, "Returning from Riverford");
	}

	@Test
	public void typedTroopsAttackASavageCity() {
		AppDriver phone = toConfirmation("12", "2");
		assertShows(phone, "Barrow Camp (420,402) R44");
		assertShows(phone, "100%");
		// The ballistas, 30 minutes a field, set the pace: sqrt(8*8+14*14) fields away.
		assertShows(phone, PMTime.digitalFromTime((long) Math.floor(1800 * Math.sqrt(260)) * 1000));
		phone.tap("ballista_target");
		phone.runUntil(BallistaTargetActivity.class, 5000);
		// The two-argument tap picks the view with this tag whose text is "Wall" on the target
		// list.
		phone.tap("ballista_target", "Wall");
		phone.runUntil(AttackSupportDetailsActivity.class, 5000);
		assertShows(phone, "Wall");
		// After confirming, the app returns to the rally point, where the new march is listed.
		tapText(phone, "Confirm Attack");
		phone.runUntil(RallyPointActivity.class, 5000);
		phone.run(300);
		assertShows(phone, "Attack on Barrow Camp");
	}

	@Test
	public void refusedRallyKeepsTheConfirmation() throws Exception {
		AppDriver phone = toConfirmation("12", null);
		// Meanwhile the same horsemen ride elsewhere.
		post("api/rally", "\"rally_key\": \"s\", \"target_x\": 431, \"target_y\": 371, \"rally_t_lc\": 12");
		tapText(phone, "Confirm Attack");
		assertShows(phone, "You don't have that many troops.");
		phone.tap("dialog");
		// Dismissing the server's refusal leaves the confirmation on top with its typed count and
		// its confirm button, so the user can retry.
		assertTrue(phone.top() instanceof AttackSupportDetailsActivity);
		assertShows(phone, "12");
		assertShows(phone, "Confirm Attack");
	}

	@Test
	public void cityArrowsWorkOnTheConfirmationScreens() {
		AppDriver phone = toConfirmation(null, "2");
		phone.tap("ballista_target");
		phone.runUntil(BallistaTargetActivity.class, 5000);
		// The top bar's arrows switch the current city while the ballista target screen stays
		// open.
		phone.tap("top_bar_right_btn");
		assertShows(phone, "Riverford");
		phone.back();
		phone.runUntil(AttackSupportDetailsActivity.class, 5000);
		phone.tap("top_bar_left_btn");
		assertShows(phone, "Highkeep");
	}

	@Test
	public void attackWithoutTroopsIsRefusedBeforeSending() {
		AppDriver phone = toRallyPoint();
		tapText(phone, "Commands");
		phone.type(0, "420");
		phone.type(1, "402");
		tapText(phone, "Attack");
		// No troop field is filled, so a dialog appears and the app stays on the rally point
		// without opening a confirmation.
		assertTrue(phone.texts().toString(), phone.dialog() != null);
		// The expected message comes from Translator under the same key, so the check holds for
		// any wording of it.
		assertShows(phone, Translator.translate("invalid_troops"));
		assertTrue(phone.top() instanceof RallyPointActivity);
	}

	@Test
	public void outgoingMarchIsCancelledAndIncomingRevealed() throws Exception {
		AppDriver phone = enterCity("Highkeep");
		// An attack of 5 light horsemen on Barrow Camp is started on the server directly. The
		// phone learns of it only after the refresh below.
		post("api/rally", "\"rally_key\": \"a\", \"target_x\": 420, \"target_y\": 402, \"rally_t_lc\": 5");
		// Five of its ten minutes to call it back pass: the way home takes as long.
		mServer.advance(5 * 60000L);
		// The refresh makes the city screen fetch the new march before the rally point opens.
		phone.tap("refresh_screen");
		phone.run(300);
		AppDriver rally = toRallyPoint(phone);
		tapText(rally, "Movements");
		// A tap on the tab already chosen changes nothing: one tap on the other tab then opens it.
		tapWhere(rally, "the Incoming tab", v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Incoming"));
		tapOutgoing(rally);
		// Opens the march from the movements list; its detail screen offers Cancel.
		phone.tap("queue_drill", "Attack on Barrow Camp");
		phone.runUntil(AttackSupportDetailsActivity.class, 5000);
		tapText(phone, "Cancel");
		phone.runUntil(RallyPointActivity.class, 5000);
		phone.run(300);
		// The cancelled march shows as a return, with its label cut short by the list.
		assertShows(phone, "Returning from Barrow ...");
		tapText(phone, "Incoming (1)");
		// Revealing incoming troops goes through the item screen. Applying it lands in the inbox,
		// where the new Incoming Report is listed.
		phone.tap("reveal_incoming");
		phone.runUntil(SpeedUpActivity.class, 5000);
		phone.tap("apply");
		phone.runUntil(MailReportsActivity.class, 5000);
		phone.tap("to_report", "Incoming troops from Thornwall");
		phone.runUntil(ReportActivity.class, 5000);
		assertShows(phone, "Incoming Report");
	}

	@Test
	public void simulatorShowsTheServersBattle() {
		AppDriver phone = toRallyPoint();
		tapText(phone, "Simulator");
		// The simulator's attacker, defender and wall fields are found by tag and filled directly.
		typeTagged(phone, "sim_a_t_lc", "40");
		typeTagged(phone, "sim_a_t_r", "10");
		typeTagged(phone, "sim_d_t_sf", "30");
		typeTagged(phone, "sim_t_wall", "5");
		tapText(phone, "Calculate Battle");
		phone.runUntil(SimulatorReportActivity.class, 5000);
		phone.run(300);
		assertShows(phone, "The Attacker Wins");
		// The result comes from the server's battle, so these lines test how its answer is laid
		// out.
		assertShows(phone, "Wall reduced from 5 to 0");
		// Switching city from the report's top menu leaves the report as it is.
		phone.tap("top_bar_right_btn");
		assertShows(phone, "Riverford");
		assertShows(phone, "The Attacker Wins");
	}

	@Test
	public void reportIsForwardedAndDeleted() {
		AppDriver phone = toInbox();
		phone.tap("to_report", "Riverford supplies Highkeep");
		phone.runUntil(ReportActivity.class, 5000);
		tapText(phone, "Forward");
		// Field 0 on the forward form is the recipient's name.
		phone.type(0, "Wanderer");
		tapText(phone, "Send");
		phone.runUntil(MailReportsActivity.class, 5000);
		// The inbox lists the forwarded copy only after this refresh fetches it again.
		phone.tap("refresh_screen");
		phone.run(300);
		phone.tap("to_report", "FW: Riverford supplies Highkeep");
		phone.runUntil(ReportActivity.class, 5000);
		assertShows(phone, "Supply Report");
		tapText(phone, "Delete");
		phone.tap("dialog");
		phone.runUntil(MailReportsActivity.class, 5000);
		// Only the forwarded copy is deleted; the original report stays in the list.
		assertTrue(phone.texts().toString(), !phone.texts().contains("FW: Riverford supplies Highkeep"));
		assertShows(phone, "Riverford supplies Highkeep");
	}

	@Test
	public void mailThreadTakesAReply() {
		AppDriver phone = toInbox();
		tapText(phone, "Mail (1)");
		assertShows(phone, "From: Brannoc");
		phone.tap("to_mail", "From: Seren");
		phone.runUntil(MailActivity.class, 5000);
		phone.run(300);
		assertShows(phone, "We hold the west bank. Come and join the Iron Pact.");
		tapText(phone, "Reply");
		phone.type(1, "I will ride west tomorrow.");
		tapText(phone, "Send");
		// The reply is shown in the open thread as soon as it is sent.
		assertShows(phone, "I will ride west tomorrow.");
		tapText(phone, "Forward");
		phone.type(0, "Brannoc");
		tapText(phone, "Send");
		// Delete asks first; the dialog tap confirms, and the app goes back to the inbox.
		tapText(phone, "Delete");
		phone.tap("dialog");
		phone.runUntil(MailReportsActivity.class, 5000);
		assertTrue(phone.texts().toString(), !phone.texts().contains("From: Seren"));
		// After the refresh, the inbox shows the forwarded mail as sent by the player.
		phone.tap("refresh_screen");
		assertShows(phone, "To: Brannoc");
	}

	@Test
	public void composedMailReachesTheRecipient() {
		AppDriver phone = toCompose();
		// Fields 0, 1 and 2 are recipient, subject and body.
		phone.type(0, "Brannoc");
		phone.type(1, "Truce");
		phone.type(2, "Let us share the road.");
		phone.tap("send");
		phone.runUntil(MailReportsActivity.class, 5000);
		tapText(phone, "Mail (1)");
		assertShows(phone, "To: Brannoc");
		assertShows(phone, "Truce");
	}

	/** Taps the report's link that the tag names (player, guild, village). */
	private static void tapLink(AppDriver phone, String tag) {
		// Report links are found by their tag alone, whatever text they show.
		tapWhere(phone, "the " + tag + " link", v -> tag.equals(v.getTag()));
	}

	@Test
	public void reportLinksOpenThePlayerTheGuildAndTheCity() {
		AppDriver phone = toInbox();
		phone.tap("to_report", "Seren invites you to the Iron Pact");
		phone.runUntil(ReportActivity.class, 5000);
		tapLink(phone, "player");
		phone.runUntil(PlayerDetailsActivity.class, 5000);
		assertShows(phone, "Seren");
		phone.back();
		phone.runUntil(ReportActivity.class, 5000);
		tapLink(phone, "guild");
		phone.runUntil(GuildProfileActivity.class, 5000);
		assertShows(phone, "Iron Pact");
		phone.back();
		phone.runUntil(ReportActivity.class, 5000);
		// Two backs: one to the report, one to the inbox, before the second report is opened.
		phone.back();
		phone.runUntil(MailReportsActivity.class, 5000);
		phone.tap("to_report", "Riverford supplies Highkeep");
		phone.runUntil(ReportActivity.class, 5000);
		tapLink(phone, "village");
		phone.runUntil(CityDetailsActivity.class, 5000);
		assertShows(phone, "Riverford (431,371) R34");
	}

	@Test
	public void mailComposedFromPlayerDetailsReachesThePlayer() {
		AppDriver phone = toInbox();
		phone.tap("to_report", "Seren invites you to the Iron Pact");
		phone.runUntil(ReportActivity.class, 5000);
		tapLink(phone, "player");
		phone.runUntil(PlayerDetailsActivity.class, 5000);
		tapLink(phone, "send_message");
		phone.runUntil(MailComposeActivity.class, 5000);
		// The compose screen opens with this player already filled in as recipient, so only
		// subject and body are typed.
		assertShows(phone, "Seren");
		phone.type(1, "Iron Pact");
		phone.type(2, "I accept.");
		phone.tap("send");
		// Sending returns to the player details screen the compose screen was opened from.
		phone.runUntil(PlayerDetailsActivity.class, 5000);
		phone.tap("mail_page");
		phone.runUntil(MailReportsActivity.class, 5000);
		tapText(phone, "Mail (1)");
		assertShows(phone, "To: Seren");
		assertShows(phone, "Iron Pact");
	}

	@Test
	public void mailToAnUnknownPlayerShowsTheServersError() {
		AppDriver phone = toCompose();
		// The subject field is left empty; the server's error about the unknown name is what this
		// test checks.
		phone.type(0, "Nobody");
		phone.type(2, "Hello?");
		phone.tap("send");
		assertShows(phone, "There is no player named Nobody.");
		phone.tap("dialog");
		// After the error dialog is dismissed, the compose screen stays on top with what was
		// typed.
		assertTrue(phone.top() instanceof MailComposeActivity);
	}

	@Test
	public void notificationsAreListedReadAndOpened() {
		AppDriver phone = enterCity("Highkeep");
		phone.tap("notification_page");
		phone.runUntil(NotificationActivity.class, 5000);
		phone.run(300);
		// The seed's three, and the note of the world the player may join (Account's).
		assertShows(phone, "Notifications (4)");
		// The list item's text ends in two newlines, and only the exact string matches.
		assertTrue(phone.texts().toString(), phone.texts().contains("Patch notes for the spring update.\n\n"));
		// The news opens a web page; leaving the list marks all read.
		phone.tap("notification_item", "Patch notes");
		phone.runUntil(ValorWebActivity.class, 5000);
		phone.back();
		phone.runUntil(NotificationActivity.class, 5000);
		// The count falls to 0 once the list has been left and entered again.
		assertShows(phone, "Notifications (0)");
		// The tournament's item names a screen by its class.
		phone.tap("notification_item", "The spring tournament");
		phone.runUntil(RallyPointActivity.class, 5000);
	}

	/** Another app comes to the front: the app is in the background; its notification manager. */
	private static NotificationManager toBackground() {
		// setTasks replaces the running-task list with one whose top activity belongs to another
		// package. Code that reads ActivityManager's tasks therefore sees the app as not at the
		// front.
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.android.launcher", "Home");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void buildingCompleteIsPostedInTheBackground() {
		enterCity("Highkeep");
		NotificationManager notes = toBackground();
		// Highkeep's warehouse ends in 25 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(24));
		assertEquals(0, shadowOf(notes).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("Building Complete", shadowOf(shadowOf(notes).getNotification(ValorNotification.BUILDING_COMPLETE)).getContentTitle());
	}

	@Test
	public void beginnersProtectionNoteIsPostedInTheBackground() {
		// A city founded in a new world: 72 hours of protection.
		AppDriver phone = enterWorld("right_arrow");
		assertShows(phone, "Wanderer's Keep");
		NotificationManager notes = toBackground();
		// The clock jumps (the screen's timers would tick through every second of three days).
		ShadowSystemClock.advanceBy(Duration.ofHours(71));
		// After the jump, idle runs whatever fell due. 71 hours is still inside the 72 of
		// protection, and 73 is past it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(notes).getNotification(ValorNotification.BEGINNERS_PROTECTION));
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Beginners Protection Gone!", shadowOf(shadowOf(notes).getNotification(ValorNotification.BEGINNERS_PROTECTION)).getContentTitle());
	}

	@Test
	public void aNewQueueReplacesTheScheduledNote() {
		AppDriver phone = enterCity("Highkeep");
		NotificationManager notes = toBackground();
		// Twenty minutes on, the city answer says five are left: the note comes then, and only then.
		mServer.advance(20 * 60000L);
		phone.tap("refresh_screen");
		phone.run(300);
		// Six minutes cover the five the server now reports, and exactly one note is posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertEquals(1, shadowOf(notes).size());
		notes.cancelAll();
		// The looper is then 26 minutes on, past the 25 of the first schedule. No new note shows
		// that the earlier one was replaced, not kept alongside.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		assertEquals(0, shadowOf(notes).size());
	}

	@Test
	public void installReferrerIsStoredAndSent() throws Exception {
		AppDriver phone = enterCity("Highkeep");
		Application app = RuntimeEnvironment.getApplication();
		// setPackage sends the broadcast only to this app's receivers, with the referrer in the
		// "referrer" extra.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=forum"));
		phone.run(100);
		Connection c = new Connection(new Adapter(phone.top()), "base_server", "api/notifications", new HashMap<String, Object>());
		// The test reads the JSON body the new Connection built, through reflection on its "json"
		// field, to see the stored referrer attached to requests.
		JSONObject sent = ReflectionHelpers.getField(c, "json");
		assertEquals("utm_source=forum", sent.getString("referrer"));
	}

	/** Posts to the stand-in server as the app's player does, from Highkeep; the answer parsed. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> post(String path, String body) throws Exception {
		// The serial the app saved in its "Settings" preferences makes the request count as the
		// app's own player; it is "" when none is stored.
		String serial = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("serial", "");
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		// body is a fragment of "key": value pairs with no braces, spliced in after serial and
		// vid. Callers must not start or end it with a comma.
		c.getOutputStream().write(("{\"serial\": \"" + serial + "\", \"vid\": 1201, " + body + "}").getBytes("UTF-8"));
		// Jackson turns the answer into nested Maps and Lists, as the casts in the callers expect.
		return new ObjectMapper().readValue(c.getInputStream(), Map.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachReportTypeIsLaidOutFromItsBlob() throws Exception {
		AppDriver phone = enterCity("Highkeep");
		post("api/rally", "\"rally_key\": \"a\", \"target_x\": 420, \"target_y\": 402, \"rally_t_lc\": 12");
		post("api/rally", "\"rally_key\": \"a\", \"target_x\": 420, \"target_y\": 402, \"rally_t_sc\": 4");
		post("api/rally", "\"rally_key\": \"s\", \"target_x\": 431, \"target_y\": 371, \"rally_t_sw\": 3");
		Map<String, Object> rally = post("village/rally", "\"spin\": 1");
		// Takes the id of the first entry in ra_i under queue_rally from the rally answer, so the
		// reveal below names a march the server really has.
		Object incoming = ((Map<String, Object>) ((List<Object>) ((Map<String, Object>) rally.get("queue_rally")).get("ra_i")).get(0)).get("id");
		post("api/reveal_incoming", "\"item_key\": \"reveal_incoming_troops\", \"assignment_id\": " + incoming);
		// Ten hours on the server's clock let every march land and write its report before the
		// inbox is opened.
		mServer.advance(10 * 3600 * 1000L);
		phone.tap("mail_page");
		phone.runUntil(MailReportsActivity.class, 10000);
		// Each pair is an inbox title and the heading that its laid-out report must show.
		String[][] reports = {
				{"Highkeep wins against Barrow Camp", "Attack Report"},
				{"Scouts from Highkeep spy on Barrow Camp", "Attack Report"},
				{"Thornwall loses against Highkeep", "Attack Report"},
				{"Support from Highkeep arrived in Riverford", "Support Report"},
				{"Incoming troops from Thornwall", "Incoming Report"},
				{"Riverford supplies Highkeep", "Supply Report"},
				{"Riverford joins your realm", "Conversion Report"},
				{"Seren invites you to the Iron Pact", "Guild Invitation"}};
		for (String[] report : reports) {
			phone.tap("to_report", report[0]);
			phone.runUntil(ReportActivity.class, 5000);
			phone.run(100);
			assertShows(phone, report[1]);
			// Going back to the inbox between reports makes each one open from the list, as a user
			// would.
			phone.back();
			phone.runUntil(MailReportsActivity.class, 5000);
		}
	}
}
