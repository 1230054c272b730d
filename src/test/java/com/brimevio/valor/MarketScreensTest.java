package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The forge, academy, market, rankings, player details and portal screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest extends ServerTest {

	private AppDriver mPhone;

	/** The start up to the list of the player's cities of the current world (the city screen as a list). */
	private AppDriver toPortal() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("gco_on", false).commit();
		mPhone = launchToWorlds();
		mPhone.tap("return_button");
		mPhone.runUntil(PortalActivity.class, 10000);
		return mPhone;
	}

	private AppDriver toCity(String name) {
		toPortal().tap("go_to_city", name);
		mPhone.runUntil(GCOActivity.class, 10000);
		mPhone.run(500);
		return mPhone;
	}

	/** Opens a screen from the city screen of the named city. */
	private void open(String city, String tag, Class<? extends Activity> screen) {
		toCity(city).tap(tag);
		mPhone.runUntil(screen, 5000);
		mPhone.run(500);
	}

	/** Opens the first of the other players' offers from the market of Highkeep. */
	private void toOffer() {
		open("Highkeep", "market", MarketActivity.class);
		tapShown("Other Offers", null);
		mPhone.tap("MARKET_INSPECT_OFFER_1");
		mPhone.runUntil(MarketOtherOfferDetailsActivity.class, 5000);
	}

	/** Whether a text of the screen (or of its shown dialog) contains this one. */
	private boolean showing(String text) {
		for (String shown : mPhone.texts())
			if (shown.contains(text))
				return true;
		return false;
	}

	private void shows(String text) {
		assertTrue(text + " in " + mPhone.texts(), showing(text));
	}

	private void showsNot(String text) {
		assertFalse(text + " in " + mPhone.texts(), showing(text));
	}

	/** Taps the view that shows this text (or its row that takes the tap), or the view tagged tag beside it. */
	private void tapShown(String text, String tag) {
		for (TextView v : AppDriver.all(mPhone.top().getWindow().getDecorView(), TextView.class))
			if (text.equals(v.getText().toString())) {
				View target = v;
				while (target.getParent() instanceof View && (tag != null ? target.findViewWithTag(tag) == null : !target.hasOnClickListeners()))
					target = (View) target.getParent();
				(tag == null ? target : target.findViewWithTag(tag)).performClick();
				mPhone.run(500);
				return;
			}
		throw new AssertionError("no " + text + " in " + mPhone.texts());
	}

	@Test
	public void forgeResearchesCancelsAndRevokesALevel() {
		open("Highkeep", "research", ForgeActivity.class);
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("FORGE_CELL_DO_RESEARCH_rd_sw");
		mPhone.run(500);
		shows("Sentry (Level 2)");
		mPhone.tap("cancel_button");
		mPhone.run(500);
		showsNot("Sentry (Level 2)");
		// The relayout collapses the sections again, and one tap expands them.
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("FORGE_CELL_DO_RESEARCH_rd_sw");
		mPhone.run(500);
		mServer.advance(30 * 60 * 1000);
		mPhone.tap("refresh_screen");
		mPhone.run(500);
		// Done: the queue is empty and the level counts among the allocated points.
		showsNot("Sentry (Level 2)");
		shows("5/6");
		// The revoke tab takes a level back.
		tapShown("Revoke", null);
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("FORGE_CELL_DO_REVOKE_rd_sf");
		mPhone.run(500);
		shows("Lancer (Demolish)");
	}

	@Test
	public void forgeGetsTheMissingResourcesFromTheStore() {
		// Lancer 3 in Highkeep costs 1200 iron, the city has 980.
		open("Highkeep", "research", ForgeActivity.class);
		mPhone.tap("EXPAND_ALL_SECTIONS");
		tapShown("Acquire Resources Now", null);
		mPhone.runUntil(InstantResourceStoreActivity.class, 5000);
		mPhone.run(500);
		shows("For Lancer (Level 3), you need:");
		shows("220 Iron.");
		mPhone.tap("INSTANT_RESOURCES_BUY");
		mPhone.runUntil(ForgeActivity.class, 5000);
		mPhone.run(500);
		shows("1,980");
		// Back on the forge the sections are collapsed again, and one tap expands them.
		mPhone.tap("EXPAND_ALL_SECTIONS");
		showsNot("Acquire Resources Now");
		assertTrue(mPhone.top().getWindow().getDecorView().findViewWithTag("FORGE_CELL_DO_RESEARCH_rd_sf").isShown());
	}

	@Test
	public void academyBuysScholarshipsAndEducatesAScholar() {
		open("Lorehaven", "academy", AcademyActivity.class);
		mPhone.tap("SCHOLARSHIP_BUTTON");
		mPhone.run(500);
		mPhone.tap("SCHOLAR_BUTTON");
		mPhone.run(500);
		shows("1 Scholar");
		mPhone.tap("cancel_button");
		mPhone.run(500);
		showsNot("1 Scholar");
		// Educated again, the scholar is in the city once his time is over.
		mPhone.tap("SCHOLAR_BUTTON");
		mServer.advance(31 * 60 * 1000);
		mPhone.tap("refresh_screen");
		mPhone.run(500);
		List<String> texts = mPhone.texts();
		assertEquals(texts.toString(), "1", texts.get(texts.indexOf("Scholars in the city") + 1));
		showsNot("1 Scholar");
		// The second tab: this city joins the scholarship farm, and "Buy Max" spends every city's resources.
		tapShown("Advanced", null);
		AppDriver.all(mPhone.top().getWindow().getDecorView(), CheckBox.class).get(0).performClick();
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).getString("scholarship_cities_w12", "").contains("801"));
		mPhone.tap("max_all");
		mPhone.run(500);
		// The 16,000 clay left (and what grew meanwhile) buys one more.
		tapShown("Basic", null);
		texts = mPhone.texts();
		assertEquals(texts.toString(), "1", texts.get(texts.indexOf("Scholarships") + 1));
	}

	@Test
	public void marketSendsResourcesAndTracksTheMerchants() {
		open("Highkeep", "market", MarketActivity.class);
		shows("6/6");
		mPhone.type(0, "405");
		mPhone.type(1, "396");
		mPhone.type(2, "1200");
		mPhone.tap("MARKET_SEND_RESOURCES");
		mPhone.run(500);
		// Two merchants carry 1,200 wood; the movement tab shows them on their way.
		shows("4/6");
		mPhone.tap("MARKET_INSPECT_SENDING_4");
		mPhone.runUntil(MarketTradeDetailsView.class, 5000);
		mPhone.run(500);
		shows("Thornwall");
	}

	@Test
	public void marketTakesAnotherPlayersOfferAndPlacesItsOwn() {
		open("Highkeep", "market", MarketActivity.class);
		tapShown("Other Offers", null);
		shows("500");
		// Only the offers of iron.
		tapShown("Search Offer", null);
		mPhone.tap("Market_Search_Offer_OfferIron");
		mPhone.tap("Market_Search_Offer_Search");
		shows("800");
		showsNot("500");
		mPhone.tap("MARKET_INSPECT_OFFER_1");
		mPhone.runUntil(MarketOtherOfferDetailsActivity.class, 5000);
		mPhone.run(500);
		shows("Mossgate");
		shows("Tamsin");
		mPhone.tap("refresh_screen");
		shows("Mossgate");
		// The accepted offer closes its screen.
		mPhone.tap("Market_Accept_Offer");
		mPhone.runUntil(MarketActivity.class, 5000);
		mPhone.run(500);
		shows("5/6");
		tapShown("Your Offers", null);
		tapShown("Create New Offer", null);
		mPhone.tap("Market_Create_Offer_OfferWood");
		mPhone.tap("Market_Create_Offer_ForClay");
		mPhone.tap("Market_Create_Offer_CreateOffer");
		mPhone.run(500);
		shows("4/6");
		mPhone.tap("Market_Create_Offer_CancelOffer");
		shows("5/6");
	}

	@Test
	public void rankingsFilterPageAndOpenAPlayer() {
		open("Highkeep", "rankings_page", RankingActivity.class);
		shows("Wanderer");
		mPhone.tap("PAGINATION_GOTO_NEXT");
		mPhone.run(500);
		shows("6");
		mPhone.tap("Player");
		tapShown("Guild", "checkbox");
		shows("Ashen Pact");
		tapShown("Player", "checkbox");
		mPhone.tap("RANKING_ENTRY_1");
		mPhone.runUntil(PlayerDetailsActivity.class, 5000);
		mPhone.run(500);
		shows("Selvara");
		shows("Ashen Pact");
		// One of his cities, and from there the market with its coordinates filled in.
		mPhone.tap("village", "Saltmere");
		mPhone.runUntil(CityDetailsActivity.class, 5000);
		mPhone.run(500);
		mPhone.tap("send_resources");
		mPhone.runUntil(MarketActivity.class, 5000);
		mPhone.run(500);
		shows("455");
		// Back on his details, a message to him.
		mPhone.back();
		mPhone.back();
		mPhone.runUntil(PlayerDetailsActivity.class, 5000);
		mPhone.tap("send_message");
		mPhone.runUntil(MailComposeActivity.class, 5000);
		mPhone.run(500);
		shows("Selvara");
	}

	/** The player deletes his guild (so no guild chat bar takes its room after a layout), then opens the rankings. */
	private void rankingsWithoutAGuild(String city) {
		open(city, "guild_page", GuildActivity.class);
		tapShown("Delete this Guild", null);
		mPhone.runUntil(GuildLeaveOrDeleteActivity.class, 5000);
		for (Button v : AppDriver.all(mPhone.top().getWindow().getDecorView(), Button.class))
			if ("Delete Guild".equals(v.getText().toString()))
				v.performClick();
		mPhone.runUntil(GuildActivity.class, 5000);
		mPhone.tap("rankings_page");
		mPhone.runUntil(RankingActivity.class, 5000);
		mPhone.run(500);
	}

	@Test
	public void myRankScrollsToTheOwnRow() {
		rankingsWithoutAGuild("Highkeep");
		mPhone.tap("PAGINATION_GOTO_NEXT");
		// With every filter open the list is taller than the screen.
		mPhone.tap("Global");
		mPhone.tap("Player");
		mPhone.tap("Points");
		mPhone.tap("RANKING_MY_RANK");
		mPhone.run(500);
		RankingActivity screen = (RankingActivity) mPhone.top();
		View own = screen.mCellLayout.findViewWithTag("RANKING_ENTRY_0");
		int bottom = screen.mCellLayout.getHeight() - screen.mScrollView.getHeight();
		assertTrue(bottom > 0);
		assertEquals(Math.min(own.getTop(), bottom), screen.mScrollView.getScrollY());
	}

	@Test
	public void aRankingFilterWithNoRowsShowsNoResults() {
		// The player's own guild ranks wherever he holds a city; no other guild holds one about Lorehaven.
		rankingsWithoutAGuild("Lorehaven");
		mPhone.tap("Global");
		tapShown("Regional", "checkbox");
		mPhone.tap("Player");
		tapShown("Guild", "checkbox");
		shows("Cities");
		showsNot("Ashen Pact");
	}

	@Test
	public void playerDetailsShowTheGuildAndCitiesAndRefresh() {
		toPortal().tap("player_info");
		mPhone.runUntil(PlayerDetailsActivity.class, 5000);
		mPhone.run(500);
		shows("Lorehaven");
		String before = mPhone.texts().toString();
		// The warehouse of Highkeep is done in 25 minutes: the refresh shows the new points.
		mServer.advance(30 * 60 * 1000);
		mPhone.tap("refresh_screen");
		mPhone.run(500);
		assertFalse(before.equals(mPhone.texts().toString()));
		mPhone.tap("village", "Riverford");
		mPhone.runUntil(CityDetailsActivity.class, 5000);
		mPhone.run(500);
		shows("Riverford");
	}

	@Test
	public void aWarlordInvitesAPlayerWithoutAGuild() {
		open("Highkeep", "rankings_page", RankingActivity.class);
		mPhone.tap("PAGINATION_GOTO_NEXT");
		mPhone.run(500);
		tapShown("Brannoc", null);
		mPhone.runUntil(PlayerDetailsActivity.class, 5000);
		mPhone.run(500);
		shows("None");
		mPhone.tap("send_invite");
		mPhone.run(500);
		assertEquals("Brannoc has been invited.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGuildRowOpensThePlayersGuild() {
		open("Highkeep", "rankings_page", RankingActivity.class);
		tapShown("Selvara", null);
		mPhone.runUntil(PlayerDetailsActivity.class, 5000);
		mPhone.run(500);
		mPhone.tap("guild", "Guild");
		mPhone.runUntil(GuildProfileActivity.class, 5000);
		mPhone.run(500);
		shows("Ashen Pact");
		shows("ASH");
	}

	@Test
	public void portalOpensTheOtherCitiesAndTheWorlds() {
		open("Highkeep", "portal_page", PortalActivity.class);
		shows("Riverford");
		shows("Lorehaven");
		mPhone.tap("go_to_city", "Lorehaven");
		mPhone.runUntil(GCOActivity.class, 10000);
		mPhone.run(500);
		shows("Lorehaven");
		mPhone.tap("portal_page");
		mPhone.runUntil(PortalActivity.class, 5000);
		mPhone.tap("title_bar_left_button");
		mPhone.runUntil(WorldsActivity.class, 5000);
	}

	/** The texts of the portal's row of this city. */
	private List<String> portalRow(String city) {
		for (View row : AppDriver.all(mPhone.top().getWindow().getDecorView(), View.class))
			if ("go_to_city".equals(row.getTag())) {
				List<String> texts = new ArrayList<String>();
				for (TextView v : AppDriver.all(row, TextView.class))
					texts.add(v.getText().toString());
				if (texts.toString().contains(city + " ("))
					return texts;
			}
		throw new AssertionError("no row of " + city + " in " + mPhone.texts());
	}

	@Test
	public void portalPagesTheCitiesAndBadgesTheAttackedOnes() {
		toPortal();
		shows("Wanderer (11 Cities)");
		shows("1/2");
		// Thornwall's attack is on its way to Highkeep.
		assertTrue(portalRow("Highkeep").toString(), portalRow("Highkeep").contains("1"));
		assertFalse(portalRow("Riverford").toString(), portalRow("Riverford").contains("1"));
		showsNot("Marrowdale");
		mPhone.tap("PAGINATION_GOTO_NEXT");
		mPhone.run(500);
		shows("2/2");
		shows("Marrowdale");
		showsNot("Highkeep (412,388)");
		mPhone.tap("PAGINATION_GOTO_FIRST");
		mPhone.run(500);
		shows("1/2");
		// The attack has struck: no badge is left.
		mServer.advance(91 * 60 * 1000L);
		mPhone.tap("refresh_screen");
		mPhone.run(500);
		assertFalse(portalRow("Highkeep").toString(), portalRow("Highkeep").contains("1"));
	}

	@Test
	public void aFullResearchQueueShowsQueueFull() {
		open("Lorehaven", "research", ForgeActivity.class);
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("FORGE_CELL_DO_RESEARCH_rd_sf");
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("FORGE_CELL_DO_RESEARCH_rd_sw");
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("FORGE_CELL_DO_RESEARCH_rd_sc");
		mPhone.run(500);
		shows("Queue Full");
		mPhone.tap("dialog");
		shows("Lancer (Level 2)");
		showsNot("Scout (Level 1)");
	}

	@Test
	public void sendingWithEmptyFieldsSendsNothingAndSaysWhy() {
		open("Highkeep", "market", MarketActivity.class);
		mPhone.tap("MARKET_SEND_RESOURCES");
		shows("No Resources");
		mPhone.tap("dialog");
		mPhone.type(2, "500");
		mPhone.tap("MARKET_SEND_RESOURCES");
		shows("No Coordinates");
		mPhone.tap("dialog");
		shows("6/6");
	}

	/** An emptied quantity field counts as its least value, in another player's offer and in the player's own; nothing is sent. */
	@Test
	public void anEmptiedQuantityFieldCountsAsItsLeast() {
		toOffer();
		mPhone.run(500);
		TextView accepted = mPhone.top().getWindow().getDecorView().findViewWithTag("Market_Offer_Details_AcceptOffersQuantity");
		accepted.setText("");
		mPhone.tap("Market_Offer_Details_AcceptLessOffers");
		assertEquals("1", accepted.getText().toString());
		mPhone.back();
		mPhone.runUntil(MarketActivity.class, 5000);
		mPhone.run(500);
		tapShown("Your Offers", null);
		tapShown("Create New Offer", null);
		TextView offered = mPhone.top().getWindow().getDecorView().findViewWithTag("Market_Create_Offer_OfferQuantity");
		offered.setText("");
		mPhone.tap("Market_Create_Offer_OfferClay");
		mPhone.tap("Market_Create_Offer_NumOffersMore");
		mPhone.tap("Market_Create_Offer_CreateOffer");
		mPhone.run(500);
		shows("6/6");
	}

	@Test
	public void anOfferThatIsGoneShowsTheServersError() {
		toOffer();
		// From the seller's city the market opens again; the offer is taken there.
		mPhone.tap("Market_Offer_Details_Inspect_City");
		mPhone.runUntil(CityDetailsActivity.class, 5000);
		mPhone.tap("send_resources");
		mPhone.runUntil(MarketActivity.class, 5000);
		mPhone.run(500);
		tapShown("Other Offers", null);
		mPhone.tap("MARKET_INSPECT_OFFER_1");
		mPhone.runUntil(MarketOtherOfferDetailsActivity.class, 5000);
		mPhone.tap("Market_Accept_Offer");
		mPhone.runUntil(MarketActivity.class, 5000);
		mPhone.back();
		mPhone.runUntil(CityDetailsActivity.class, 5000);
		mPhone.back();
		mPhone.runUntil(MarketOtherOfferDetailsActivity.class, 5000);
		mPhone.tap("Market_Accept_Offer");
		mPhone.run(500);
		shows("This offer has already been taken.");
		mPhone.tap("dialog");
		assertTrue(mPhone.top() instanceof MarketOtherOfferDetailsActivity);
	}

	/** The scholarship farm asks for its premium, store item 10; bought, the buffer keeps the clay typed in. */
	@Test
	public void theScholarshipFarmAsksForPremiumWhichRunsTheBuffer() {
		open("Lorehaven", "academy", AcademyActivity.class);
		tapShown("Advanced", null);
		mPhone.tap("max_selected");
		mPhone.run(500);
		shows("Activate Premium?");
		mPhone.tap("dialog");
		mPhone.runUntil(StoreDetailActivity.class, 5000);
		mPhone.run(300);
		mPhone.tap("subscribe", "Buy For 60 Gold");
		mPhone.run(300);
		mPhone.back();
		mPhone.runUntil(AcademyActivity.class, 5000);
		// Of Lorehaven's 30,000 clay, 15,000 are kept: one scholarship (9,000 clay) instead of three.
		mPhone.type(1, "15000");
		mPhone.tap("max_to_buffer");
		mPhone.run(500);
		tapShown("Basic", null);
		List<String> texts = mPhone.texts();
		assertEquals(texts.toString(), "1", texts.get(texts.indexOf("Scholarships") + 1));
	}
}
