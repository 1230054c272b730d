/*
 * Robolectric tests that enter the player's city, open the Guild tab and drive the guild screens
 * (profile, members, forum, invites, diplomacy, leaving, deleting and live chat), asserting on the
 * texts each screen shows. Each test begins with guildTab, directly or through forum, chat or
 * deleteTheGuild, which stores the driver in mPhone for the helpers to read. Because the guild
 * menus carry no tags, most steps find their view by its shown text and click the nearest
 * clickable ancestor. Chat events are pushed on real threads, so the chat tests alternate real
 * sleeps with frames until the expected text shows. One test connects a second Pusher client,
 * authorised by a POST to the server's chat/auth, to check that presence changes arrive live.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.justinschultz.pusherclient.Pusher;
import com.justinschultz.pusherclient.PusherListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guild jobs, from the city screen's Guild tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GuildTest extends ServerTest {

	/**
	 * Null until guildTab runs; every helper below dereferences it, so calling one first throws a
	 * NullPointerException.
	 */
	private AppDriver mPhone;

	/** The player, Warlord of Iron Vow, opens the Guild tab from his city. */
	private AppDriver guildTab() {
		mPhone = enterCity("Highkeep");
		mPhone.tap("guild_page");
		// Up to 10 s of frames for the guild screen to come on top, then 500 ms more so its loaded
		// texts are shown before any assert reads them.
		mPhone.runUntil(GuildActivity.class, 10000);
		mPhone.run(500);
		return mPhone;
	}

	/** The guild's forum list from the Guild tab, and the forum of this title when not null. */
	private void forum(String title) {
		// guildTab enters the city anew and replaces mPhone, so forum always starts from a fresh
		// Guild tab.
		guildTab();
		tapText("Forum");
		mPhone.runUntil(GuildForumActivity.class, 10000);
		mPhone.run(300);
		if (title != null) {
			tapText(title);
			mPhone.run(300);
		}
	}

	private GuildChatActivity chat() throws InterruptedException {
		guildTab().tap("Guild_Chat_Box");
		GuildChatActivity chat = mPhone.runUntil(GuildChatActivity.class, 10000);
		// waitFor gives up silently after 5 s; if the join line never shows, it is the caller's
		// asserts that fail.
		waitFor("You have joined the room");
		return chat;
	}

	/** Taps the row or button that shows this text, the last one when several do (the guild menu's rows carry no tag). */
	private void tapText(String text) {
		// find returns the last matching view, so with two rows reading "Edit" the lower one in
		// view order is tapped.
		View v = find(mPhone.top().getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("nothing shows " + text + ": " + mPhone.texts());
		// Labels inside menu rows are not clickable themselves; climbing the parents lets the
		// click land on the row that handles it.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		mPhone.run(100);
	}

	/** Taps the link in the text that shows this, and lets Android pick the screen its address opens. */
	private void tapLink(String text) {
		TextView v = (TextView) find(mPhone.top().getWindow().getDecorView(), text);
		// Only the first link of the text is followed; a text with several links always opens the
		// first one.
		URLSpan[] links = ((Spanned) v.getText()).getSpans(0, v.getText().length(), URLSpan.class);
		links[0].onClick(v);
		Application app = RuntimeEnvironment.getApplication();
		// Under Robolectric the span's click only records the VIEW intent; it is taken back here
		// to be started by hand.
		Intent view = shadowOf(app).getNextStartedActivity();
		// The package manager matches the link's address against the declared intent filters,
		// which picks the screen the app itself would open.
		view.setComponent(view.resolveActivity(app.getPackageManager()));
		mPhone.top().startActivity(view);
		mPhone.run(100);
	}

	/** Taps the check box in the row of this label. */
	private void tapBoxBeside(String label) {
		// The label's parent is taken as the row; a label that is not shown makes find return null
		// and this line throw.
		ViewGroup row = (ViewGroup) find(mPhone.top().getWindow().getDecorView(), label).getParent();
		// Every clickable image in the row is clicked, so a row with two such images would toggle
		// both.
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i) instanceof ImageView && row.getChildAt(i).isClickable())
				row.getChildAt(i).performClick();
		mPhone.run(50);
	}

	/** Types over the selected text of the edit box that has the focus, as the keyboard does. */
	private void typeOverSelection(String text) {
		// With a null text find returns the first shown edit box in view order.
		EditText box = (EditText) find(mPhone.top().getWindow().getDecorView(), null);
		// Replaces the range from selection start to end; with no text selected start equals end
		// and the text is inserted at the cursor.
		box.getText().replace(box.getSelectionStart(), box.getSelectionEnd(), text);
	}

	/** Types into the first edit box that shows. */
	private void type(String text) {
		// setText replaces the box's whole content rather than appending to it.
		View v = find(mPhone.top().getWindow().getDecorView(), null);
		((EditText) v).setText(text);
	}

	/** The last view (in view order) that shows this text, or the first edit box when text is null. */
	private static View find(View v, String text) {
		View found = null;
		// A null text matches a shown EditText; any other text must equal a shown TextView's whole
		// text, not merely be part of it.
		if (text == null ? v instanceof EditText && v.isShown() : v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
			found = v;
		// In edit-box mode the loop stops at the first hit; with a text it keeps scanning and each
		// later hit overwrites the earlier one.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && !(text == null && found != null); i++) {
			View inner = find(((ViewGroup) v).getChildAt(i), text);
			found = inner != null ? inner : found;
		}
		return found;
	}

	private static int rankIcons(View v) {
		// Counts this view when it is shown and tagged as a chat rank icon, then adds the counts
		// of all its children.
		int n = GuildChatActivity.GUILD_CHAT_RANK.equals(v.getTag()) && v.isShown() ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			n += rankIcons(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/** Runs frames until a text shown contains this one: pushed events come in real time. */
	private void waitFor(String text) throws InterruptedException {
		// Checks at most about 5 s of wall time; each pass sleeps 10 ms of real time for pushed
		// events and runs 16 ms of frames, about one frame at 60 Hz.
		for (long end = System.currentTimeMillis() + 5000; count(text) == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			mPhone.run(16);
		}
	}

	/**
	 * Counts shown texts that contain the string as a part, so the text of an edit box or a longer
	 * line such as a member's rank row counts too.
	 */
	private int count(String text) {
		int n = 0;
		for (String shown : mPhone.texts())
			if (shown.contains(text))
				n++;
		return n;
	}

	@Test
	public void guildTabShowsTheMenuAndAnnouncement() {
		AppDriver phone = guildTab();
		assertTrue(phone.texts().toString(), phone.texts().contains("Iron Vow"));
		assertTrue(phone.texts().toString(), phone.texts().contains("Muster at 412,388 before the new moon. Ask Corvina for troops."));
		assertTrue(phone.texts().toString(), phone.texts().contains("Chat"));
		// The chat bar of the screen shows the guild's last message.
		assertTrue(phone.texts().toString(), phone.texts().contains("Ysolde: Scouts report movement near 405,396."));
	}

	@Test
	public void profileAndMembersOfTheOwnGuild() {
		guildTab();
		tapText("Profile");
		mPhone.runUntil(GuildProfileActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("IRON"));
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Holders of the Ember Coast river crossings."));
		mPhone.tap("members");
		mPhone.runUntil(GuildMembersActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Corvina", "General", "1,840", "Ysolde", "Captain")));
	}

	@Test
	public void forumThreadPostsAndReply() {
		forum(null);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("War Council", "Tavern")));
		tapText("War Council");
		mPhone.run(300);
		tapText("Holding the river");
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Send spears to 431,371."));
		// The reply box is the only shown edit box after this tap, so type fills it.
		mPhone.tap("reply");
		type("Twenty spears sent.");
		tapText("Send");
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Twenty spears sent."));
	}

	@Test
	public void aLongThreadPagesThroughItsPosts() {
		forum("Tavern");
		tapText("Muster roll");
		mPhone.run(300);
		// The first page ends at Roll 10 and the second starts at Roll 11, so the assertions
		// expect ten posts a page and twelve in the thread.
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("1/2", "Roll 10")) && !mPhone.texts().contains("Roll 11"));
		mPhone.tap("PAGINATION_GOTO_NEXT");
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("2/2", "Roll 11", "Roll 12")) && !mPhone.texts().contains("Roll 10"));
	}

	@Test
	public void aThreadIsCreatedAndAnotherDeleted() {
		forum("War Council");
		tapText("Create Thread");
		mPhone.runUntil(GuildForumThreadCreateActivity.class, 10000);
		mPhone.type(0, "Night watch");
		mPhone.type(1, "Who takes the first watch?");
		tapText("Create Thread");
		mPhone.runUntil(GuildForumActivity.class, 10000);
		mPhone.run(500);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Holding the river", "Night watch")));
		// The last Edit is the older thread's (the list is in id order).
		tapText("Edit");
		mPhone.runUntil(GuildEditForumActivity.class, 10000);
		tapText("Delete Thread");
		mPhone.runUntil(GuildForumActivity.class, 10000);
		mPhone.run(500);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Night watch") && !mPhone.texts().contains("Holding the river"));
	}

	@Test
	public void aGuildLinkInAPostOpensThatGuildsProfile() {
		forum("War Council");
		tapText("Holding the river");
		mPhone.run(300);
		// The guild tag in the post is a link; resolving it leads to that guild's profile, not the
		// own one.
		tapLink("Watch FEN in the south.");
		mPhone.runUntil(GuildProfileActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Black Fen", "Marsh raiders.")));
	}

	@Test
	public void inviteAPlayerByName() {
		guildTab();
		tapText("Invite");
		mPhone.runUntil(GuildInviteActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Tamsin"));
		type("Brannoc");
		tapText("Send Invite");
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Tamsin", "Brannoc")));
	}

	@Test
	public void diplomacyListsAlliesWhoseProfileOpens() {
		guildTab();
		tapText("Diplomacy");
		mPhone.runUntil(GuildDiplomacyActivity.class, 10000);
		mPhone.run(300);
		tapText("Allies");
		mPhone.runUntil(GuildRescindActivity.class, 10000);
		mPhone.run(300);
		tapText("Dawn Riders");
		mPhone.runUntil(GuildProfileActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Dawn Riders", "DAWN", "Riders of the eastern plains.")));
	}

	@Test
	public void theLastWarlordCannotLeave() {
		guildTab();
		tapText("Leave this Guild");
		mPhone.runUntil(GuildLeaveOrDeleteActivity.class, 10000);
		tapText("Leave Guild");
		mPhone.run(300);
		// The refusal comes as a dialog, and the screen stays on the leave screen behind it.
		assertTrue(mPhone.dialog() != null && mPhone.texts().contains("Last admin can't leave guild"));
		mPhone.tap("dialog");
		// After the dialog is closed, back leaves the leave screen and the Guild tab must still
		// show the same guild.
		mPhone.back();
		mPhone.runUntil(GuildActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Iron Vow"));
	}

	/** The Warlord deletes his guild; the Guild tab then shows the invitations. */
	private void deleteTheGuild() {
		guildTab();
		tapText("Delete this Guild");
		mPhone.runUntil(GuildLeaveOrDeleteActivity.class, 10000);
		tapText("Delete Guild");
		mPhone.runUntil(GuildActivity.class, 10000);
		mPhone.run(300);
	}

	@Test
	public void deleteTheGuildThenAcceptAnInvitation() {
		deleteTheGuild();
		// With no guild left, the Guild tab turns into the list of pending invitations.
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Guild Invitations", "Dawn Riders", "Accept")));
		tapText("Accept");
		mPhone.run(500);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Iron Pact", "Profile", "Leave this Guild")));
		// Having joined through an invitation, the player sees Leave but not Delete for the new
		// guild.
		assertFalse(mPhone.texts().contains("Delete this Guild"));
	}

	@Test
	public void anInvitationInAReportIsAcceptedOnceTheOwnGuildIsGone() {
		deleteTheGuild();
		mPhone.tap("mail_page");
		mPhone.runUntil(MailReportsActivity.class, 10000);
		mPhone.tap("to_report", "Seren invites you to the Iron Pact");
		mPhone.runUntil(ReportActivity.class, 10000);
		mPhone.run(100);
		tapText("Display Invitation");
		mPhone.runUntil(GuildActivity.class, 10000);
		mPhone.run(300);
		// Both invitations are now listed, the one from the report and the one shown after
		// deletion.
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Dawn Riders", "Iron Pact")));
		// The last Accept is the Iron Pact's (the seed's order).
		tapText("Accept");
		mPhone.run(500);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Iron Pact", "Profile", "Leave this Guild")));
	}

	@Test
	public void aMemberRowOpensThePlayer() {
		guildTab();
		tapText("Members");
		mPhone.runUntil(GuildMembersActivity.class, 10000);
		mPhone.run(300);
		tapText("Corvina");
		mPhone.runUntil(PlayerDetailsActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Corvina", "Iron Vow")));
	}

	@Test
	public void aPostsAuthorOpensThePlayer() {
		forum("War Council");
		tapText("Holding the river");
		mPhone.run(300);
		// The author line is tapped as a whole text, "From: Ysolde", not by the name alone.
		tapText("From: Ysolde");
		mPhone.runUntil(PlayerDetailsActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Ysolde", "Iron Vow")));
	}

	@Test
	public void aPlayerLinkWrittenWithTheBbButtonInAReplyOpensThatPlayer() {
		forum("War Council");
		tapText("Holding the river");
		mPhone.run(300);
		mPhone.tap("reply");
		// The text ends with a space so the inserted player tags follow the word.
		type("Ask ");
		// The reply box opens in the last post: its BB buttons are the shown ones.
		for (BBButtons bb : AppDriver.all(mPhone.top().getWindow().getDecorView(), BBButtons.class))
			if (bb.isShown())
				bb.findViewWithTag("player").performClick();
		// Replaces the selected placeholder the player button left between its tags.
		typeOverSelection("Brannoc");
		tapText("Send");
		mPhone.run(300);
		// After sending, the tags are rendered away and the name becomes a link in the post's
		// text.
		tapLink("Ask Brannoc");
		mPhone.runUntil(PlayerDetailsActivity.class, 10000);
		mPhone.run(300);
		// Thornwall is listed among Brannoc's cities, which shows the link opened Brannoc and not
		// the writer.
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Brannoc", "Cities", "Thornwall (405,396) R34")));
	}

	@Test
	public void aCoordLinkInAPostOpensTheCityDetails() {
		forum("War Council");
		tapText("Holding the river");
		mPhone.run(300);
		// A coordinate pair in a post becomes a link to the city details of that map spot.
		tapLink("Send spears to 431,371.");
		mPhone.runUntil(CityDetailsActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Riverford (431,371) R34"));
	}

	@Test
	public void establishANewGuild() {
		deleteTheGuild();
		tapText("Establish New Guild");
		// The three fields filled here are name, tag and description, in that order, judging by
		// the texts asserted after.
		mPhone.type(0, "Silver Oath");
		mPhone.type(1, "OATH");
		mPhone.type(2, "Sworn to the coast.");
		tapText("Establish New Guild");
		mPhone.run(500);
		// The founder gets the admin rows, Add Announcement and Delete this Guild, that a joined
		// member does not.
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("Silver Oath", "Add Announcement", "Profile", "Delete this Guild")));
	}

	@Test
	public void anAnnouncementWrittenWithTheBbButtonsShowsOnTheGuildTabWithItsLinks() {
		guildTab();
		tapText("Edit Announcement");
		mPhone.runUntil(GuildAnnouncementActivity.class, 10000);
		mPhone.type(0, "Ride with ");
		// Each button adds its tags around a selected placeholder, which the player types over.
		mPhone.tap("guild");
		typeOverSelection("DAWN");
		mPhone.tap("coords");
		typeOverSelection("431,371");
		tapText("submit");
		mPhone.runUntil(GuildActivity.class, 10000);
		mPhone.run(500);
		// Tags are dropped from the shown text, so the guild tag and the coordinates run together:
		// "Ride with " + "DAWN" + "431,371".
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Ride with DAWN431,371"));
		// tapLink follows the first link, the guild one, so the Dawn Riders profile opens rather
		// than the city details.
		tapLink("Ride with DAWN431,371");
		mPhone.runUntil(GuildProfileActivity.class, 10000);
		mPhone.run(300);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Dawn Riders"));
	}

	@Test
	public void ranksAreSetAndAMemberKickedAfterTheirConfirmation() {
		guildTab();
		tapText("Members");
		mPhone.runUntil(GuildMembersActivity.class, 10000);
		tapText("Edit");
		mPhone.runUntil(GuildHierarchyActivity.class, 10000);
		// Kick is asked for and cancelled; Save then sends the new rank, not a kick.
		tapText("Kick From Guild");
		mPhone.back();
		// Ticks the box of the General rank for the member being edited.
		tapBoxBeside("General");
		tapText("Save");
		mPhone.tap("dialog");
		mPhone.runUntil(GuildMembersActivity.class, 10000);
		mPhone.run(500);
		// Before the save only Corvina showed General and Ysolde Captain; two matches now mean the
		// edited member moved up.
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Ysolde") && count("General") == 2);
		tapText("Edit");
		mPhone.runUntil(GuildHierarchyActivity.class, 10000);
		tapText("Kick From Guild");
		// This time the kick is confirmed, so the member disappears from the list.
		mPhone.tap("dialog");
		mPhone.runUntil(GuildMembersActivity.class, 10000);
		mPhone.run(500);
		assertFalse(mPhone.texts().toString(), mPhone.texts().contains("Ysolde"));
	}

	@Test
	public void aFailedInviteWithdrawsNothingAndWithdrawRemovesTheInvitation() {
		guildTab();
		tapText("Invite");
		mPhone.runUntil(GuildInviteActivity.class, 10000);
		// A withdraw asked for and cancelled; then a failed invite's error is dismissed.
		tapText("Withdraw");
		mPhone.back();
		type("Nobody");
		tapText("Send Invite");
		mPhone.run(300);
		// Inviting a name the server does not know shows an error dialog instead of adding a row.
		assertTrue(mPhone.texts().toString(), mPhone.dialog() != null);
		mPhone.tap("dialog");
		mPhone.run(300);
		// Tamsin is still invited, so neither the cancelled withdraw nor the failed invite changed
		// the list.
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Tamsin"));
		tapText("Withdraw");
		mPhone.tap("dialog");
		mPhone.run(500);
		assertFalse(mPhone.texts().toString(), mPhone.texts().contains("Tamsin"));
	}

	@Test
	public void diplomacyIsSetByTagAndRescinded() {
		guildTab();
		tapText("Diplomacy");
		mPhone.runUntil(GuildDiplomacyActivity.class, 10000);
		// The target guild is chosen by its tag, typed into the first shown edit box.
		type("FEN");
		tapText("Diplomacy Type");
		mPhone.runUntil(GuildDiplomacySettingsActivity.class, 10000);
		tapBoxBeside("NAP");
		tapText("Create");
		mPhone.runUntil(GuildDiplomacyActivity.class, 10000);
		mPhone.run(300);
		tapText("Non-Aggression Pact (NAP)");
		mPhone.runUntil(GuildRescindActivity.class, 10000);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Black Fen"));
		tapText("Rescind");
		mPhone.runUntil(GuildDiplomacyActivity.class, 10000);
		mPhone.run(300);
		// count matches parts of texts, so both the list counts that read "(0)" are counted, the
		// NAP one back at zero among them.
		assertEquals(mPhone.texts().toString(), 2, count("(0)"));
	}

	@Test
	public void aForumIsCreatedAndAnotherRenamedAfterVisitingOne() {
		forum(null);
		tapText("Create Forum");
		mPhone.runUntil(GuildForumCreateActivity.class, 10000);
		type("Armory");
		tapText("Create Forum");
		mPhone.runUntil(GuildForumActivity.class, 10000);
		mPhone.run(500);
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Armory"));
		// A forum visited, then back to the list: Edit on another acts on that other one.
		tapText("War Council");
		mPhone.run(300);
		mPhone.tap("title_bar_left_button");
		mPhone.run(300);
		tapText("Edit");
		mPhone.runUntil(GuildEditForumActivity.class, 10000);
		mPhone.type(0, "Armory Hall");
		tapText("Edit Forum");
		mPhone.run(1000);
		// The last Edit is the Tavern's.
		assertTrue(mPhone.texts().toString(), mPhone.texts().containsAll(Arrays.asList("War Council", "Armory", "Armory Hall")));
		assertFalse(mPhone.texts().toString(), mPhone.texts().contains("Tavern"));
	}

	@Test
	public void chatShowsHistoryPresenceAndASentMessagePushedBack() throws Exception {
		GuildChatActivity chat = chat();
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Morning, all."));
		assertTrue(mPhone.texts().toString(), mPhone.texts().contains("Wanderer"));
		// Corvina (General) and Ysolde (Captain) wrote the history: their rows show a rank icon.
		assertEquals(2, rankIcons(chat.getWindow().getDecorView()));
		chat.mMessageEdit.setText("Hold the ford at [coord]431,371[/coord]");
		mPhone.tap("GUILD_CHAT_SEND");
		waitFor("Hold the ford at 431,371");
		// Exactly one match: the message is shown once from the push and not also added locally on
		// send.
		assertEquals(mPhone.texts().toString(), 1, count("Hold the ford at 431,371"));
		// The keyboard's Send key sends as well; a second later, since the chat keeps one event a second.
		mServer.advance(1000);
		chat.mMessageEdit.setText("Bring the rams");
		chat.mMessageEdit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The box is cleared at once on the editor action, before the pushed copy arrives.
		assertEquals("", chat.mMessageEdit.getText().toString());
		waitFor("Bring the rams");
		assertEquals(mPhone.texts().toString(), 1, count("Bring the rams"));
	}

	@Test
	public void anotherDeviceJoiningAndLeavingIsPushedLive() throws Exception {
		chat();
		// The player's second device joins the guild's presence channel, then leaves it.
		final String[] socket = new String[1];
		Pusher other = new Pusher("key");
		other.setPusherListener(new PusherListener() {
			public void onConnect(String socketId) {
				socket[0] = socketId;
			}

			public void onMessage(JSONObject message) {
			}

			public void onDisconnect() {
			}
		});
		other.connect();
		mPhone.run(100);
		// The presence channel name the app stored after joining, so the second client subscribes
		// to the same channel.
		String channel = (String) ValorApplication.getApplication().getDatalist().get("guild_channel");
		// The server answers the presence auth request with JSON holding the auth signature and
		// the channel data for this socket.
		HashMap<String, Object> auth = Connection.parseJSONStringToHashMap(post("chat/auth?socket_id=" + socket[0] + "&channel_name=" + channel));
		other.subscribe(channel, (String) auth.get("auth"), (String) auth.get("channel_data"));
		// The second device belongs to the same player, so its join shows under the player's own
		// name.
		waitFor("Wanderer joined the room");
		assertEquals(mPhone.texts().toString(), 1, count("Wanderer joined the room"));
		other.disconnect();
		waitFor("Wanderer left the room");
		assertEquals(mPhone.texts().toString(), 1, count("Wanderer left the room"));
	}

	/** POSTs the app's serial to the server, as another device of the same player would. */
	private String post(String path) throws Exception {
		// The serial the app saved in its Settings preferences, or the empty string when none is
		// saved.
		String serial = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).getString("serial", "");
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		// The body is JSON built by concatenation with the serial put in as is.
		c.getOutputStream().write(("{\"serial\":\"" + serial + "\"}").getBytes("UTF-8"));
		// Reading the input stream sends the request and returns the whole response as UTF-8 text.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void aProfaneMessageIsNotSent() throws Exception {
		GuildChatActivity chat = chat();
		chat.mMessageEdit.setText("what an arse");
		mPhone.tap("GUILD_CHAT_SEND");
		// The filter rejects the message before sending, with a dialog shown right away.
		assertTrue(mPhone.dialog() != null);
		mPhone.tap("dialog");
		// A sent message would come back pushed, in real time.
		Thread.sleep(300);
		mPhone.run(500);
		// Only the edit box shows it: no chat row.
		assertEquals(1, count("what an arse"));
		assertEquals("what an arse", chat.mMessageEdit.getText().toString());
	}

	@Test
	public void aPushedMessageShowsOnceWhenHistoryBringsItAgain() throws Exception {
		GuildChatActivity chat = chat();
		chat.mMessageEdit.setText("Riders at dawn");
		mPhone.tap("GUILD_CHAT_SEND");
		waitFor("Riders at dawn");
		// The app goes to the background and back: chat reconnects and fetches the history again.
		ValorApplication app = ValorApplication.getApplication();
		// With this flag set, pausing drops the chat connection, so resuming joins again and
		// fetches the history anew.
		app.shouldHibernateBackgroundGuildChat = true;
		app.pauseBackgroundGuildChat();
		app.resumeBackgroundGuildChat();
		waitFor("You have joined the room");
		Thread.sleep(300);
		mPhone.run(1500);
		// The message is now in the fetched history as well as already shown from the push, yet
		// must appear only once.
		assertEquals(mPhone.texts().toString(), 1, count("Riders at dawn"));
	}
}
