/*
 * Keeps the app's text in the private SharedPreferences file named "Translator". That file is the
 * only state the three operations share, and each reaches it through the application context.
 * translationDefaults fills the file with built-in English values, and translationUpdate merges a
 * caller-supplied key-to-text table over it. translate reads one entry back and falls back to the
 * key itself, or to null, when the entry is absent. Both writers commit their edits as one batch,
 * and a later write to a key replaces the earlier one, so whichever writer runs last decides the
 * text for any key both of them set.
 */
package com.brimevio.valor_utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brimevio.valor.ValorApplication;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every member is static and the class holds no fields. Each call reopens the preferences file by
 * name, so no instance is needed and nothing is cached in memory between calls.
 */
public class Translator {

	/************************************************
	 * This returns the translated text. If
	 * translated text cannot be found, then the key
	 * is returned instead (or null when only is set).
	 */
	public static String translate(String key, boolean only)
	{
		// Lookups use the application context rather than one passed in by the caller, so code
		// without a Context of its own can still translate. The writers below reach the same file
		// the same way.
		Context context	= ValorApplication.getApplication();
		// defaultVal serves twice: getString returns it when the key is absent, and the return
		// line uses it as the final fallback. It stays null when only is true, which lets a caller
		// tell a missing entry apart from a present one.
		String	defaultVal	= null;

		// Choosing the fallback, traced: translate("missing", false) sets defaultVal to "missing",
		// and a null key with only false sets it to "". With only true this step is skipped and
		// defaultVal remains null, so a missing key yields null.
		if (!only)
			defaultVal = key != null ? key : "";

		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file. The name
		// "Translator" must match the one used by translationUpdate and translationDefaults;
		// otherwise lookups would read a separate store that none of the writers fill.
		SharedPreferences settings = context.getSharedPreferences("Translator", 0);
		// getString returns the stored value when the key exists and defaultVal otherwise. For
		// example, after translationDefaults, "resource_iron" yields "Iron", while "no_such_key"
		// yields "no_such_key", or null with only true. Keys are matched character for character,
		// so "help" and "Help" are different entries.
		String	tmpString = settings.getString(key, defaultVal);

		// Applies the fallback again in case getString produced null. With only false, defaultVal
		// is the key or "" and so is never null, which means this overload returns a non-null
		// string on every path. With only true, a missing entry returns null.
		return(tmpString != null ? tmpString : defaultVal);
	}

	/**
	 * Convenience form that always falls back to the key, or to "" for a null key, so it never
	 * returns null. Use translate(key, true) when the caller needs to detect that an entry is
	 * missing.
	 */
	public static String translate(String key)
	{
		return(Translator.translate(key, false));
	}

	/*************************************************
	 * This updates the translation list. The table
	 * maps keys to translated strings.
	 */
	public static void translationUpdate(Context context, Hashtable<String, String> hash)
	{
		// Writes go through the same application context that translate reads from, so entries
		// committed here are visible to later lookups in this process.
		Context		application = ValorApplication.getApplication();

		// A null or empty table ends the call before any editor is created, so nothing is written,
		// nothing is committed and the store keeps its current contents. size() is never negative,
		// so "<= 0" behaves the same as "== 0".
		if (hash == null || hash.size() <= 0)
			return;

		// Uses the same file name and mode as translate; that match is what makes the entries
		// written here readable by lookups.
		SharedPreferences		settings = application.getSharedPreferences("Translator", 0);
		// One editor collects every entry from the table, so they reach storage together in a
		// single write rather than one write per key.
		SharedPreferences.Editor	editor   = settings.edit();

		// A Hashtable holds each key at most once and rejects null keys and values. Every
		// putString below therefore receives a non-null key and text, and the order in which keys
		// are enumerated has no effect on the stored result.
		Enumeration<String> keys = hash.keys();

		while( keys.hasMoreElements() ) {

			String key = keys.nextElement();
			// The value is fetched by its key. Because the table holds each key once, this is
			// exactly the text paired with that key.
			String obj = hash.get(key);

			// Merges rather than replaces. An existing entry under the same key is overwritten,
			// and keys absent from the table, including any defaults it does not mention, keep
			// their stored text. For example, with "Iron" stored under "resource_iron", the table
			// {"resource_iron" -> "Fer"} changes only that entry, and translate("resource_iron")
			// then returns "Fer".
			editor.putString(key, obj);
		}

		// None of the puts above take effect until this call, which writes the whole batch to
		// storage synchronously before returning.
		editor.commit();
	}

	/**
	 * Seeds the store with built-in English text. Every key listed is overwritten on each call, so
	 * running this after translationUpdate replaces the updated text for any key both of them set,
	 * while keys not listed here are left as they are. Running it before translationUpdate lets
	 * the update win.
	 */
	public static void translationDefaults()
	{
		// Uses the application context like the other two methods, so the defaults land in the
		// same "Translator" file that translate reads.
		Context context = ValorApplication.getApplication();

		SharedPreferences		settings = context.getSharedPreferences("Translator", 0);
		// Every put below goes into this single editor, so the hundreds of entries reach storage
		// in one commit at the end rather than one at a time.
		SharedPreferences.Editor	editor   = settings.edit();

		// A leading underscore gets no special handling: translate("_on") returns "on" until an
		// update replaces it.
		editor.putString("_on", "on");
		editor.putString("_off", "off");
		editor.putString("privacy_policy", "Privacy Policy");
		editor.putString("terms_of_use", "Terms of Use");

		editor.putString("report_delete_prompt_body", "Delete Report");
		editor.putString("report_delete_prompt_title", "Delete");

		editor.putString("mail_delete_prompt_body", "Delete Mail");
		editor.putString("mail_delete_prompt_title", "Delete");

		// Holds three %s placeholders that are filled in order. Formatting it with "A", "B" and
		// "C" through java.util.Formatter gives "On A, B wrote:" then a line break, "C" and two
		// more line breaks. The trailing newlines are part of the stored value.
		editor.putString("mail_forward_format", "On %s, %s wrote:\n%s\n\n");

		editor.putString("gen_warning", "Warning");

		editor.putString("co_beginners_protection", "Beginner's Protection");
		editor.putString("restoring_transactions", "Restoring transactions");

		// Mixes %s and %d, so the first argument must be text and the second an integer.
		// Formatting "Farm" and 3 gives "Farm L3". Passing a string where %d expects an integer
		// makes Formatter throw IllegalFormatConversionException.
		editor.putString("gco_building_name_and_level", "%s L%d");
		// One %d placeholder: formatting 120 gives "120/hr".
		editor.putString("gco_production_rate", "%d/hr");

		editor.putString("gco_fortune", "Fortune");
		editor.putString("gco_loyalty", "Loyalty");
		editor.putString("gco_influence", "Influence");

		editor.putString("gen_confirm_text", "Are you certain?");

		editor.putString("resource_iron", "Iron");
		editor.putString("resource_wood", "Wood");
		editor.putString("resource_clay", "Clay");

		// Holds the same text as "get_info_level" a few lines below, but the two keys are
		// independent entries, so an update to one leaves the other unchanged.
		editor.putString("general_level", "Level %d");
		editor.putString("general_today", "Today");
		editor.putString("general_tomorrow", "Tomorrow");

		editor.putString("general_potty_mouth", "Please avoid the use of profane language.");

		editor.putString("get_info_level", "Level %d");
		editor.putString("get_info_max_level", "Max Level:");

		editor.putString("invalid_coords", "Please enter a Target Coordinate");
		editor.putString("invalid_troops", "Please select which troops to send");

		editor.putString("target_coords", "Target Coordinates:");
		editor.putString("attack", "Attack");
		editor.putString("or", "or");
		editor.putString("support", "Support");

		editor.putString("forum_title", "Forum");
		editor.putString("forum_could_not_load_page", "Could not load page");

		editor.putString("recruit_too_few_recruited", "Please select troops to recruit");

		// A long prose value with no % placeholders. The 0 and 100 it mentions are plain text, so
		// formatting leaves them as written. The two descriptions after it are likewise looked up
		// separately from their matching "_tag" labels.
		editor.putString("influence_info_description", "Barbs serve whichever ruler they fear the most.  Your Influence over a Barbarian city is a measure of how much its citizens fear you.  You are in control now, but other players can sway the Barbs' allegiance by launching successful attacks on your city.  Each successful enemy attack will lower your Influence until it reaches 0.  Then, subsequent attacks will raise the Influence of your enemies.  When an enemy's Influence reaches 100, you will lose your city.");
		editor.putString("loyalty_info_description", "Loyalty conveys how loyal your citizens are to your reign. Max Loyalty is 100. Loyalty falls when your city is successfully attacked by enemy scholars (which are trained in the academy). Once loyalty falls below 0, your city falls under the control of the enemy.");
		editor.putString("loyalty_info_beginners_protection_description", "(B) means Beginner's Protection. Your city can not be attacked while under beginner's protection. This protection only lasts for a limited time in order to allow new players to build up their armies without being attacked.");

		editor.putString("influence_info_tag", "Current Influence:");
		editor.putString("loyalty_info_tag", "Current Loyalty:");
		editor.putString("loyalty_info_beginners_protection_tag", "Beginner's Protection ends in:");

		// These "rd_" keys store the same nine unit names as the "t_" keys further down. They are
		// separate entries, so keeping the two sets in agreement requires updating both.
		editor.putString("rd_sf", "Lancer");
		editor.putString("rd_sw", "Sentry");
		editor.putString("rd_a", "Berserker");
		editor.putString("rd_sc", "Scout");
		editor.putString("rd_lc", "Knight");
		editor.putString("rd_hc", "Guardian");
		editor.putString("rd_r", "Ram");
		editor.putString("rd_c", "Ballista");
		editor.putString("rd_n", "Scholar");

		editor.putString("guild_chat_send", "Send");
		editor.putString("guild_chat_present", "Present");
		editor.putString("guild_chat_momentarily_unavailable", "Guild Chat Unavailable");
		editor.putString("guild_chat_no_members", "There are currently no members");
		editor.putString("guild_chat_you_joined", "You have joined the room");
		// Its only placeholder is %s: formatting "Sam" gives "Sam joined the room". The "left"
		// text below works the same way.
		editor.putString("guild_chat_member_joined", "%s joined the room");
		editor.putString("guild_chat_member_left", "%s left the room");

		editor.putString("add_announcement", "Add Announcement");
		editor.putString("edit_announcement", "Edit Announcement");

		editor.putString("wheel_of_fortune", "Wheel of Fortune");
		editor.putString("wheel_of_fortune_add_amulet", "+Amulets");
		editor.putString("wheel_of_fortune_play", "Play");
		// Formatting 5 gives "Amulets Owned: 5".
		editor.putString("wheel_of_fortune_amulets_owned", "Amulets Owned: %d");
		editor.putString("wheel_of_fortune_buy", "Buy");

		editor.putString("forge_research", "Research");
		editor.putString("forge_revoke", "Revoke");
		editor.putString("forge_research_unrevokable", "This research cannot be revoked.");
		editor.putString("unupgradable_all_research_points_are_allocated", "All research points are allocated");

		// Two %d placeholders, where the first argument fills the left side: formatting 3 and 10
		// yields "3/10".
		editor.putString("forge_research_points_ratio", "%d/%d");
		editor.putString("forge_research_points_allocated", "Research Points Allocated");
		editor.putString("forge_research_max_level_reached", "Maximum level reached");
		editor.putString("forge_research_do_research", "Research Level %d");
		editor.putString("forge_research_revoke_research", "Revoke to Level %d");

		// This key is written again a few lines below with "Incoming Troops Report". Within one
		// editor, a later put for the same key replaces the earlier one, so after the commit the
		// store holds the second value.
		editor.putString("instant_reveal_incoming_title", "Reveal Incoming");

		editor.putString("instant_amulet_title", "Buy Amulets");
		editor.putString("instant_amulet_amulet", "Amulet");
		editor.putString("instant_amulet_amulets_owned", "%d Owned");
		editor.putString("instant_amulet_context", "Amulets can be used at the Wheel of Fortune to win great prizes!");

		// This is the put for "instant_reveal_incoming_title" that survives the commit, so
		// translate returns this text.
		editor.putString("instant_reveal_incoming_title", "Incoming Troops Report");

		editor.putString("instant_resources_get_more", "Get More");

		editor.putString("instant_resources_buy_and_apply", "Buy & Apply");
		editor.putString("instant_resources_apply", "Apply");
		editor.putString("instant_resources_resources_owned", "%d Owned");
		editor.putString("instant_resources_instareport", "InstaReport");

		editor.putString("instant_resources_get_more_gold", "Get More Gold");

		editor.putString("instant_resources_title", "Get More Resources");
		// The placeholders come in the order %s then %d, and the value ends with a newline.
		// Formatting "Farm" and 4 gives "For Farm (Level 4), you need:" followed by a line break.
		editor.putString("instant_resources_purchase_context", "For %s (Level %d), you need:\n");
		// Takes a number then a name: formatting 200 and "Wood" gives "200 Wood".
		editor.putString("instant_resources_purchase_amount", "%d %s");
		// Formatting 50 gives "Buy For 50 Gold".
		editor.putString("instant_resources_buy_for", "Buy For %d Gold");
		editor.putString("instant_resources_acquire_resources_now", "Acquire Resources Now");
		editor.putString("instant_resources_items_purchased_fine_print", "(Items purchased will only be applied to current city)");

		// The %s comes after a line break, so the inserted text starts on the second line.
		editor.putString("add_resources", "Resources available\n%s");

		// The goto_ values are stored in upper case, and translate returns them exactly as stored;
		// no case conversion happens on lookup.
		editor.putString("goto_city_hall", "GO TO CITY HALL");
		editor.putString("goto_guild", "GO TO GUILD");
		editor.putString("goto_recruit", "RECRUIT TROOPS");
		editor.putString("goto_stable", "GO TO STABLE");
		editor.putString("goto_workshop", "GO TO WORKSHOP");
		editor.putString("goto_academy", "GO TO ACADEMY");
		editor.putString("goto_player_details", "GO TO PLAYER DETAILS");
		editor.putString("goto_settings", "GO TO SETTINGS");
		editor.putString("goto_change_city_name", "CHANGE CITY NAME");
		editor.putString("goto_map", "GO TO MAP");
		editor.putString("goto_quests", "GO TO QUESTS");
		editor.putString("goto_market", "GO TO MARKET");
		editor.putString("goto_mail", "GO TO MAIL");
		editor.putString("goto_resarch", "GO TO RESEARCH");
		editor.putString("goto_wheel_of_fortune", "GO TO WHEEL OF FORTUNE");

		editor.putString("quest_aurora", "Aurora's Quest");
		editor.putString("quest_aurora_level", "Aurora's Quest: Level %d");
		editor.putString("quest_aurora_rest_title", "Your Deeds Are Great.");
		editor.putString("quest_aurora_rest_body", "You have done excellently.  Rest while I prepare more quests that will ascend you to greatness.");
		editor.putString("quest_aurora_objective_completed", "You have successfully complted this objective.  Complete the other objectives to get your reward.");
		// Two %d placeholders in order: formatting 2 and 5 gives "Progress 2/5".
		editor.putString("quest_aurora_objective_progress", "Progress %d/%d");

		editor.putString("rankings", "Rankings");
		editor.putString("rankings_header_rank", "Rank");
		editor.putString("rankings_header_name", "Name");
		editor.putString("rankings_header_points", "Points");
		editor.putString("rankings_header_cities", "Cities");
		// Formatting 17 gives "My Rank (17)".
		editor.putString("rankings_my_rank", "My Rank (%d)");
		editor.putString("rankings_no_rankings_available", "Rankings unavailable.");

		// Each market movement value takes one %s: formatting "Sam" here gives "Trade with Sam".
		editor.putString("market_track_movement_trading_with", "Trade with %s");
		editor.putString("market_track_movement_sending_resources_to", "Sending resources to %s");
		editor.putString("market_track_movement_receiving_resources_from", "Receiving resources from %s");
		editor.putString("market_track_movement_sending_to", "Sending to %s");
		editor.putString("market_track_movement_receiving_from", "Receiving from %s");
		editor.putString("market_track_movement_returning_from", "Returning from %s");

		editor.putString("market_trade_details_receiving_details", "Receving Details");
		editor.putString("market_trade_details_sending_details", "Sending Details");

		editor.putString("market_trade_details_resources", "Resources:");
		editor.putString("market_trade_details_incoming_resources", "Incoming Resources:");
		editor.putString("market_trade_details_outgoing_resources", "Outgoing Resources:");
		editor.putString("market_trade_details_origin_city", "My City:");
		editor.putString("market_trade_details_target_city", "Their City:");
		editor.putString("market_trade_details_time_remaining", "Time Remaining");
		editor.putString("market_trade_details_time_until_return", "Time Until Return");

		// The trailing space is stored as part of the value, and translate returns it unchanged.
		editor.putString("market_trade_details_trade_with", "Trade with ");
		editor.putString("market_trade_details", "Trade Details");

		editor.putString("market_track_movement_no_movements", "There is no movement.");
		// Formatting 2 gives "2 Merchants Returning".
		editor.putString("market_track_movement_merchants_returning", "%d Merchants Returning");
		editor.putString("market_track_movement_for", "%s for");
		editor.putString("market_track_movement_receiving", "Receiving");
		editor.putString("market_track_movement_arrivals", "Arrival In");
		editor.putString("market_track_movement_transports", "Transports");

		editor.putString("market_other_offer_details_accept_offer", "Accept Offer");
		editor.putString("market_other_offer_details_number_of_offers", "Number of Offers:");
		editor.putString("market_other_offer_details_transport_time", "Transport Time:");
		editor.putString("market_other_offer_details_for", "For:");
		editor.putString("market_other_offer_details_offering", "Offering:");
		editor.putString("market_other_offer_details_city", "City:");
		editor.putString("market_other_offer_details_player", "Player:");
		editor.putString("market_other_offer_details_trade_with", "Trade with ");

		editor.putString("market_other_offers_search", "Search");
		editor.putString("market_other_offers_search_offer", "Search Offer");
		editor.putString("market_other_offers_no_offers_available", "There are no offers available.");

		editor.putString("market_create_offer_created_offers_offer", "Offer");
		editor.putString("market_create_offer_created_offers_for", "For");
		editor.putString("market_create_offer_created_offers_num_offers", "#");
		editor.putString("market_create_offer_created_offers_transport_time", "Transport Time");

		editor.putString("market_create_new_offer_no_offers_created", "You have no offers created.");
		editor.putString("market_create_new_offer_not_enough_merchants", "No available merchants to create offers with.");
		editor.putString("market_create_new_offer_offer", "Offer:");
		editor.putString("market_create_new_offer_for", "For:");
		editor.putString("market_create_new_offer_transport_time", "Transport Time (Hrs):");
		editor.putString("market_create_new_offer_num_offers", "# of Offers:");
		editor.putString("market_create_new_offer_new_offer", "Create Offer");
		editor.putString("market_create_new_offer", "Create New Offer");

		editor.putString("market_send_resources_text", "Send Resources");
		editor.putString("market_send_resources_error_no_resources_set_title", "No Resources");
		editor.putString("market_send_resources_error_no_resources_set_body", "No amounts for any resources have been set.  Please set at least one resource amount.");
		editor.putString("market_send_resources_error_no_coords_set_title", "No Coordinates");
		editor.putString("market_send_resources_error_no_coords_set_body", "Coordinates for the destination city have not been set.  Please set both coordinates.");

		editor.putString("market_target_coordinates_text", "Target Coordinates");
		editor.putString("market_available_merchants_text", "Available Merchants");
		editor.putString("market_summary_text", "The Market is where your kingdom's merchants can send and trade resources. Each merchant in your market can be given one task at a time. The higher the level your Market is, the more merchants you have at your command");

		// Formatting 7 gives "7 Days".
		editor.putString("days_num", "%d Days");

		// From here on, many keys are the English text itself. translate(key) returns the same
		// words whether or not the entry exists, but translate(key, true) returns null only when
		// it is missing, and a stored entry matters once translationUpdate supplies different text
		// for that key.
		editor.putString("Confirm Action", "Confirm Action");
		// This lower-case "help" and the capitalised "Help" further down are separate keys, each
		// storing "Help", because key matching is case-sensitive.
		editor.putString("help", "Help");
		editor.putString("changelog", "Changelog");
		editor.putString("game_mode", "Game Mode");
		editor.putString("orientation_lock", "Orientation Lock");
		editor.putString("music", "Music");
		editor.putString("sound", "Sound Effects");
		editor.putString("intro", "Intro");
		editor.putString("animations", "Animations");
		editor.putString("Unknown", "Unknown");
		editor.putString("Portrait", "Portrait");
		editor.putString("Portrait Upside Down", "Portrait Upside Down");
		editor.putString("Landscape Left", "Landscape Left");
		editor.putString("Landscape Right", "Landscape Right");
		editor.putString("chat_limit_message", "You have reached the chat message limit of %d characters.");
		editor.putString("chat_connecting", "Joining chatroom...");
		editor.putString("email_validated", "Your email address has been validated");
		editor.putString("About", "About");
		editor.putString("Add a Friend", "Add a Friend");
		editor.putString("Alias", "Alias");
		editor.putString("Back", "Back");
		editor.putString("By", "By");
		editor.putString("Compose Mail", "Compose Mail");
		editor.putString("Details", "Details");
		editor.putString("Edit", "Edit");
		editor.putString("Edit Post", "Edit Post");
		editor.putString("Friends", "Friends");
		editor.putString("From", "From");
		editor.putString("Games", "Games");
		editor.putString("Gender", "Gender");
		editor.putString("Help", "Help");
		editor.putString("Go", "Go");
		editor.putString("Joined", "Joined");
		editor.putString("Mail", "Mail");
		editor.putString("Message", "Message");
		editor.putString("More Games", "More Games");
		editor.putString("Network", "Network");
		editor.putString("News", "News");
		editor.putString("New Games", "New Games");
		editor.putString("New Message", "New Message");
		editor.putString("New Post", "New Post");
		editor.putString("No", "No");
		editor.putString("OK", "OK");
		editor.putString("Owned Games", "Owned Games");
		editor.putString("Phone", "Phone");
		editor.putString("BrimeVio Points", "BrimeVio Points");
		editor.putString("Post", "Post");
		editor.putString("Posted", "Posted");
		editor.putString("Recruiter", "Recruiter");
		editor.putString("Re", "Re");
		editor.putString("Reply", "Reply");
		editor.putString("Reply Post", "Reply Post");
		editor.putString("Requested", "Requested");
		editor.putString("Requests", "Requests");
		editor.putString("Sent", "Sent");
		editor.putString("Submit", "Submit");
		editor.putString("Success", "Success");
		editor.putString("This Friend", "This Friend");
		editor.putString("Title", "Title");
		editor.putString("Transfer Previous Account", "Transfer Previous Account");
		editor.putString("User", "User");
		editor.putString("Welcome", "Welcome");
		editor.putString("Whole Thread", "Whole Thread");
		editor.putString("Yes", "Yes");
		editor.putString("promo_head", "Click to check out our new game!");
		editor.putString("premium_title", "Premium Activation");
		editor.putString("premium_success", "Thank you for your purchase of a %@ Premium Account for %@ days!");
		editor.putString("premium_error", "Something went wrong with the premium account. Please reopen the application to retry premium activation.");
		editor.putString("game_title", "Go to Game");
		// The value holds a newline followed by a space, so the text after the app name starts on
		// a second line with a leading space.
		editor.putString("game_message", "This will go to the app, %s.\n (The app must be on your device.)");
		editor.putString("game_alert_title", "Go to App Store");
		editor.putString("game_alert_message", "This will leave the current app and go to %@ in the App Store.");
		editor.putString("confirm_title", "Confirmation");
		editor.putString("delete_message", "Are you sure you want to delete this %s?");
		// Two %s placeholders filled in order, an action word first and then a name: formatting
		// "end" and "Sam" gives "Are you sure you want to end friendship with Sam?".
		editor.putString("delete_friend", "Are you sure you want to %s friendship with %s?");
		editor.putString("filter_title", "Show %s for:");
		editor.putString("home_empty", "You currently have no news.");
		editor.putString("inbox_empty", "You currently have no messages.");
		editor.putString("inbox_note", "Messages can only be sent to a friend's profile.");
		editor.putString("network_empty", "You have not yet added any friends.");
		editor.putString("transfer_email", "Enter Email of Previous Account");
		editor.putString("user_edit", "Edit %s");
		editor.putString("user_validate", "* Your email is not yet validated.");
		editor.putString("body_title", "Message Limit");
		editor.putString("body_message", "Messages are limited to %d characters.");
		editor.putString("welcome_message", "Here is a list of our popular games. Tap to download in the App Store.");
		editor.putString("email_explain", "Please enter your email in order to secure your account in case your device is lost and to participate in the forums.");
		editor.putString("validation", "Your email must be validated before it can be used. Please check your email and follow the link to confirm your address.\n\nThen, tap on the following button:");
		editor.putString("prompt_internet", "Connection required: unable to connect.");
		editor.putString("prompt_server", "The BrimeVio Team seems to be updating the game and will have it running shortly.  Please check back in a little while.");
		// Keys may contain spaces and punctuation; this one, including its trailing periods, is
		// matched exactly like any other.
		editor.putString("Connecting to server...", "Connecting to server...");
		editor.putString("Downloading from server...", "Downloading from server...");
		editor.putString("user_alias_title", "Edit Alias");
		// The cost of 15 is fixed text, not a placeholder, so formatting does not change it.
		editor.putString("user_alias_message", "Editing alias costs 15 PP.");
		editor.putString("orientation_title", "Device Orientation");
		editor.putString("my_trophies", "My Trophies");
		editor.putString("my_friends", "My Friends");
		editor.putString("my_brimevio", "My BrimeVio");
		editor.putString("my_settings", "My Settings");
		editor.putString("my_stuff", "My Stuff");
		editor.putString("my_store", "My Store");
		editor.putString("deals_title", "BrimeVio Deals");
		editor.putString("appstore_title", "Go to App Store");
		editor.putString("appstore_message", "This leaves the application to the download page for %s.");
		editor.putString("button_more_pp", "+ Add More PP");
		editor.putString("please_wait_inapp", "Please wait...");
		editor.putString("play_user", "My Account");
		editor.putString("play_friends", "Network");
		editor.putString("play_chatroom", "Chatroom");
		editor.putString("play_inbox", "Inbox");
		editor.putString("play_forum", "Forum");
		editor.putString("guild_forum", "Forum");
		editor.putString("guild_chat", "Chat");
		editor.putString("play_games", "More Games");
		editor.putString("play_share", "Share with Friends");
		// Uses %s for a count; Formatter accepts any object for %s, so formatting 10 gives
		// "Minimum 10 games played.". The "leaderboard_unranked" value below works the same way.
		editor.putString("leaderboard_min_games", "Minimum %s games played.");
		editor.putString("leader_self", "My Rank");
		editor.putString("leader_title", "Leaders");
		editor.putString("leaderboard_empty", "There are no players eligible for the leaderboard.");
		editor.putString("leaderboard_unranked", "Play %s games to get ranked!");
		editor.putString("promo_tap", "Tap anywhere");
		editor.putString("avatar_buy_message", "Are you sure you want to buy %s for %s PP?");
		editor.putString("requests_empty", "You currently have no friend requests.");
		// This value and the "gifted_empty" value below are identical but stored separately, so an
		// update can change one without the other.
		editor.putString("friends_empty", "Tap 'Add a Friend' to connect with your friends.");
		editor.putString("gifted_empty", "Tap 'Add a Friend' to connect with your friends.");
		editor.putString("limited_time_text", "%s left");
		editor.putString("limited_number_text", "%s left");
		editor.putString("level_unlock_text", "L%s needed");
		editor.putString("deals_empty", "There are currently no deals.");
		editor.putString("avatar_download_title", "Go to App Store");
		editor.putString("avatar_download_message", "This avatar is from %s, check it out!");
		editor.putString("paladin_items", "Paladin Items");
		editor.putString("promotion_no_text", "No thanks.");
		editor.putString("promotion_yes_text", "Get App Now!");
		editor.putString("coins", "coins");
		editor.putString("brimevio_points", "BrimeVio Points (PP)");
		editor.putString("xp", "XP");
		editor.putString("alert_sending", "Sending data...");
		editor.putString("alert_connecting", "Still trying to connect...");
		editor.putString("alert_reconnecting", "Attempting to reconnect...");
		editor.putString("alert_loading", "Loading data...");
		editor.putString("add_coins_title", "Cha Ching!");
		// %s accepts either a number or already-formatted text: formatting 250 gives "You got 250
		// coins!", and "1,000" gives "You got 1,000 coins!".
		editor.putString("add_coins_text", "You got %s coins!");
		editor.putString("share_facebook", "Share to Facebook");
		editor.putString("share_twitter", "Share to Twitter");
		editor.putString("share_address", "Share to Address Book");
		// "share_email" and "share_mail" store the same text under two keys, so a lookup with
		// either one finds it.
		editor.putString("share_email", "Share to Email");
		editor.putString("share_mail", "Share to Email");
		editor.putString("login", "Login");
		editor.putString("logout", "Logout");
		editor.putString("contacts", "Contacts");
		editor.putString("contacts_empty", "There are no existing contacts with emails.");
		editor.putString("contacts_label", "Tap to select all desired email recipients.");
		editor.putString("email_none_title", "No Emails Selected");
		editor.putString("email_none_message", "You have to select one or more emails to send to.");
		editor.putString("sharing_empty", "There are no sharing tools at the moment.");
		editor.putString("lobby_chat", "Chatrooms");
		editor.putString("fb_prompt", "Tell your friends about %s!");
		editor.putString("fb_link_label", "See more games at");
		editor.putString("fb_name", "%s by BrimeVio");
		editor.putString("fb_caption", "Check out this new game on the iPhone!");
		editor.putString("fb_description", "Join me in playing Valor, a game of kingdom building and strategy. Start your own empire in the world of Valor.");
		editor.putString("tw_caption", "Check out %s by BrimeVio on the iPhone!");
		editor.putString("tw_link", " Start your own empire in the world of Valor @ %s");
		editor.putString("email_subject", "%s by BrimeVio");
		// A multi-line value with no placeholders. Its \n escapes are real line breaks in the
		// stored string, and translate returns the whole text at once.
		editor.putString("email_body", "\n\nWithin Valor, you build, expand, and rule an empire as a powerful hero. Start your own empire today: http://game-download.example \n\nGameplay Features:\n\n* Build your kingdom: Grow your city through collecting resources and constructing buildings.\n* Play with Friends: Create guilds and alliances to work together with others.\n* Rally troops: Call your men to arms; support your allies and attack those who are against you.\n* Rankings: Become the top player nationally or globally within the Valor ranking system.\n\nYour kingdom awaits you. Download Valor from the app store and and start playing today!\n");
		editor.putString("email_link", "\n\nApp Store Link: %s");
		editor.putString("logout_title", "Logged out");
		editor.putString("logout_message", "You have successfully logged out of %s.");
		editor.putString("share_success_title", "Thanks for sharing!");
		// Stored as an empty string, so translate returns "" for this key rather than the key
		// name; only a missing entry triggers the fallback.
		editor.putString("share_success_text", "");
		editor.putString("support_site_error_title", "Error");
		editor.putString("support_site_error_text", "Web page failed to load, please check your internet connection.");
		editor.putString("support_email_success_title", "Email Sent");
		editor.putString("support_email_success_text", "Your email has been sent successfully to Valor support.");
		editor.putString("game_skip_text", "Continue");
		editor.putString("game_share_label", "Share with your friends");
		// The leading space is part of the value; formatting "Valor" gives " in Valor by
		// BrimeVio!".
		editor.putString("achievement_name", " in %s by BrimeVio!");
		editor.putString("Valor", "Valor");
		// Building names and short keys are stored in both directions: translate("Farm") returns
		// "b_f" and translate("b_f") returns "Farm". Each direction is its own entry, so an update
		// that changes one direction leaves the other as it was.
		editor.putString("Stable", "b_st");
		editor.putString("Forge", "b_s");
		editor.putString("City Hall", "b_hq");
		editor.putString("Barracks", "b_b");
		editor.putString("Rally Point", "b_r");
		editor.putString("Wall", "b_wa");
		editor.putString("Quarry", "b_c");
		editor.putString("Lumbermill", "b_w");
		editor.putString("Workshop", "b_wo");
		editor.putString("Academy", "b_a");
		editor.putString("Ironmine", "b_i");
		editor.putString("Market", "b_m");
		editor.putString("Warehouse", "b_wh");
		editor.putString("Hiding Place", "b_h");
		editor.putString("Farm", "b_f");
		// These are the reverse of the entries above, letting the same lookup call go from a
		// display name to its short key and back again.
		editor.putString("b_st", "Stable");
		editor.putString("b_s", "Forge");
		editor.putString("b_hq", "City Hall");
		editor.putString("b_b", "Barracks");
		editor.putString("b_r", "Rally Point");
		editor.putString("b_wa", "Wall");
		editor.putString("b_c", "Quarry");
		editor.putString("b_w", "Lumbermill");
		editor.putString("b_wo", "Workshop");
		editor.putString("b_a", "Academy");
		editor.putString("b_m", "Market");
		editor.putString("b_i", "Ironmine");
		editor.putString("b_wh", "Warehouse");
		editor.putString("b_h", "Hiding Place");
		editor.putString("b_f", "Farm");
		// Like the "rd_" block above, these store the unit names Lancer through Scholar, in the
		// same order, under their own keys.
		editor.putString("t_sf", "Lancer");
		editor.putString("t_sw", "Sentry");
		editor.putString("t_a", "Berserker");
		editor.putString("t_sc", "Scout");
		editor.putString("t_lc", "Knight");
		editor.putString("t_hc", "Guardian");
		editor.putString("t_r", "Ram");
		editor.putString("t_c", "Ballista");
		editor.putString("t_n", "Scholar");
		editor.putString("re_all", "All Reports");
		editor.putString("re_a", "Attack Reports");
		editor.putString("re_d", "Defense Reports");
		editor.putString("re_s", "Support Reports");
		editor.putString("re_t", "Trade Reports");
		editor.putString("re_gi", "Guild Invites");
		editor.putString("re_f", "Forwarded Reports");
		editor.putString("score", "Points");
		editor.putString("kst", "Kill Score Total");
		editor.putString("ksa", "Kill Score as Attacker");
		editor.putString("ksd", "Kill Score as Defender");
		editor.putString("a", "Ally");
		editor.putString("n", "Neutral");
		editor.putString("e", "Enemy");
		editor.putString("waiting_error_text", "You were unable to retrieve data for the new page.  Please try again.");
		editor.putString("prompt_quest_resources", "This reward exceeds your current warehouse capacity. Do you want to collect it anyway and forfeit any excess?");
		editor.putString("portal_name_prompt", "My Lord, by what name shall the people hail you by?");
		editor.putString("portal_no_worlds_prompt", "There are many worlds within Valor. The greater the number the newer the world. Choose one to build your kingdom in.");
		editor.putString("portal_already_joined_prompt", "You have already joined this world.");
		editor.putString("portal_not_joined_prompt", "You have not joined this world.");
		editor.putString("no_movement", "There is no movement.");
		editor.putString("no_outgoing_movement", "There is no outgoing movement.");
		editor.putString("no_incoming_movement", "There is no incoming movement.");
		editor.putString("max_amulets_prompt", "You have reached the maximum amount of Amulets that you can purchase today.");
		editor.putString("max_speedups_prompt", "You have reached the maximum amount of Speed Ups that you can purchase today.");
		editor.putString("max_consumables_prompt", "You have reached the maximum amount for this consumable that you can purchase today.");
		editor.putString("min_amulet_prompt", "The minimum amount to purchase is 1 Amulet.");
		editor.putString("min_speedup_prompt", "The minimum amount to purchase is 1 Speed-up.");
		editor.putString("min_consumable_prompt", "The minimum amount to purchase is 1 Consumable.");
		editor.putString("speedup_warning", "You can only apply one Speed Up per assignment.");
		editor.putString("no_gold_amulets_prompt", "You do not have enough gold to purchase additional Amulets.");
		editor.putString("no_gold_speedups_prompt", "You do not have enough gold to purchase additional Speed Ups.");
		editor.putString("no_gold_consumables_prompt", "You do not have enough gold to purchase more of this consumable.");
		editor.putString("max_resource_capacity_prompt", "Your current warehouse capacity for this resource cannot hold more.");
		editor.putString("max_units_prompt", "You have already reached the maximum amount.");
		// Formatting 30 gives "Change For 30 Gold".
		editor.putString("change_for_gold", "Change For %d Gold");
		editor.putString("player_dne", "Player no longer exists.");
		editor.putString("no_gold", "You do not have enough gold!");
		// This value and "purchased_avail3" are identical, taking two %d placeholders and then a
		// %s. Formatting 2, 5 and "Amulets" gives "You have purchased 2/5 of today's available
		// Amulets.".
		editor.putString("purchased_avail1", "You have purchased %d/%d of today's available %s.");
		editor.putString("purchased_avail2", "You have purchased %d/%d of today's available %s Speed Ups.");
		editor.putString("purchased_avail3", "You have purchased %d/%d of today's available %s.");
		editor.putString("You have purchased %d/%d of today's available purchases for %s.", "buy_resources_purchased_available");
		// The \n\n pair puts a blank line between the two paragraphs of the stored text.
		editor.putString("academy_description", "The Academy is where you educate Scholars. Each Scholar can be used to conquer a neighboring city and expand your Kingdom.\n\nEach Scholar requires a certain number of Scholarships in order to be educated.");
		editor.putString("add_res_req", "Additional resources required");
		editor.putString("add_food_req", "Additional food required");
		editor.putString("add_sch_req", "Additional scholarships required");
		editor.putString("req_level1_academy", "Requires Level 1 Academy");
		// The \" escapes store literal quotation marks around the %s, so formatting "Build a Farm"
		// yields the quest name in quotes after "is".
		editor.putString("next_recommended_quest", "Your next Recommended Quest is \"%s\"");
		editor.putString("go_to_string", "Go to %s");
		editor.putString("no_guild_invites", "You have no guild invitations.");
		editor.putString("no_mail", "You have no mail.");
		editor.putString("no_reports", "You have no reports.");
		editor.putString("no_string", "You have no %@");
		editor.putString("join_guild_message", "To join a guild, send messages to players in guilds. If you prove to be a valuable asset, you may earn the honor of receiving an invitation.");
		// Two %d placeholders in order: formatting 3 and 16 gives "(3-16 characters long)".
		editor.putString("int_int_char_long", "(%d-%d characters long)");
		// Two %s placeholders: formatting "7" and "Days" gives "Extend for 7 Days".
		editor.putString("extend_by_string_string", "Extend for %s %s");
		editor.putString("buy_for_string_string", "Buy for %s %s");
		// This value has no placeholder. Formatter ignores unused arguments, so formatting it with
		// two strings still gives "Extend for free".
		editor.putString("extend_free_trial_by_string_string", "Extend for free");
		editor.putString("use_free_trial_for_string", "Accept %s");
		editor.putString("purchase_int_gold", "Buy for %d Gold");
		editor.putString("troops_total_from_city", "Total Troops From This City");
		editor.putString("troops_support_local", "Support in this City");
		editor.putString("troops_support_abroad", "My Support Abroad");
		editor.putString("troops_total_foreign_and_native", "Total Troops (Foreign and Native)");
		editor.putString("troops_from_city", "From This City");
		editor.putString("troops_total_foreign", "Total Foreign");
		editor.putString("troops_total_abroad", "Total Troops Abroad");
		editor.putString("overviews_total", "Total");
		editor.putString("overviews_native", "Native");
		editor.putString("overviews_foreign", "Foreign");
		editor.putString("overviews_out", "Out");
		editor.putString("overviews_transit", "Transit");
		editor.putString("all_attacking_dead", "None of your troops have returned. No information about the strength of your enemy's army could be collected.");
		editor.putString("p_gi", "Guild Invites");
		editor.putString("p_bq", "Building Queue");
		editor.putString("p_ra", "Troop Return");
		editor.putString("tutorial_login_text", "My Lord, I now leave you to your empire.  You may find me again in the 'Quests' page.  By what name shall the people hail you by?");
		editor.putString("aurora_quest_complete", "You have successfully completed this objective. Complete the other objectives to get your reward.");
		editor.putString("aurora_done", "Congratulations!");
		editor.putString("aurora_done_body", "You have completed all of my quests! Clearly you are a great leader. Now continue on your journey to dominate the world!");
		editor.putString("new_world_title", "New World!");
		editor.putString("new_world_text", "Aurora beckons you to participate in this exciting new world.  Swipe horizontally to see your other worlds.");
		editor.putString("graphical_city", "Graphical City");
		editor.putString("equipped_text", "This item is currently equipped");
		editor.putString("not_equipped_text", "This item is not currently equipped");
		editor.putString("paladin_item_not_owned_text", "You currently do not own this item");
		editor.putString("paladin_throw_away_item_prompt", "Are you sure you want to throw away %s?");
		editor.putString("account_transfer_email", "Enter email of previous account");
		editor.putString("transfer_button_text", "Transfer");
		editor.putString("paladin", "Paladin");
		editor.putString("paladin_present", "Present");
		editor.putString("paladin_not_present", "Not Present");
		editor.putString("paladin_in_village_ready", "Paladin (Attack Only)");
		editor.putString("paladin_not_in_village", "Paladin (Not In Current Village)");
		editor.putString("paladin_in_village_dead", "Paladin (Unconscious)");
		editor.putString("paladin_in_village_restation", "Paladin (Currently Re-stationing)");
		editor.putString("paladin_in_village_attacking", "Paladin (Currently Attacking)");
		editor.putString("paladin_in_village_returning", "Paladin (Currently Returning)");
		editor.putString("paladin_in_village_reviving", "Paladin (Currently Reviving)");
		editor.putString("connection_banner", "Connection required:\ncould not find server.");
		editor.putString("deal_prompt_title", "Gold Deal");
		editor.putString("deal_prompt_text", "Hurry before it's too late!");
		// Formatting 4 gives "Up to 4 levels.".
		editor.putString("paladin_item_upgradeable_text", "Up to %d levels.");
		editor.putString("paladin_item_unupgradeable_text", "This item is at its max level.");
		editor.putString("paladin_item_upgrade_text", "Tap to upgrade.");
		editor.putString("paladin_item_max_text", "Owned");
		editor.putString("map_player", "Player");
		editor.putString("map_guild", "Guild");
		editor.putString("map_send_troops", "Send Troops");
		editor.putString("map_go_to_my_city", "Go to My City");
		// The embedded newline splits this text across two lines.
		editor.putString("unupgradable_capacity_text", "Not enough warehouse\ncapacity");
		editor.putString("change_name", "Change player name to:");
		editor.putString("change_city", "Change city name to:");
		editor.putString("tutorial_step_two", "The City Hall is the nerve center of your city. Upgrading buildings can unlock new units, increase resource production or bump up your defenses. Construct a Quarry to increase the rate of clay production.");
		editor.putString("default_error", "We are currently updating Valor. We will be back momentarily.");
		editor.putString("name_taken", "That name is already taken. Please try another.");
		editor.putString("zero_purchase_error", "Please enter the ammount of resource packages you would like to Purchase.");
		editor.putString("guild_diplomacy_no_type", "Please select a diplomacy type.");
		// Each of the three gold values takes one %s: formatting "100" here gives "100 Gold", and
		// the next two entries add their own "+ " prefix.
		editor.putString("gold_text_base", "%s Gold");
		editor.putString("gold_text_bonus", "+ %s Bonus Gold");
		editor.putString("gold_text_sale", "+ %s Sale Gold");
		// The \t is stored as a tab character inside the sentence and is returned exactly as
		// stored.
		editor.putString("support_barb_details_with_scholar_confirm", "Send a Scholar to civilize this city?  You will permanently convert the city from a \tBarbarian city to a Lord's city, and your Scholar will take up residence there.");
		editor.putString("support_barb_details_with_scholar", "Sending a Scholar to this Barbarian city will permanently convert it to a Lord's city.");
		editor.putString("attack_barb_details_without_scholar", "Send troops to pound the Barbs into submission?  Successful attacks will lower the defender's Influence over the city until it reaches 0.  Then they will raise your Influence.");
		editor.putString("attack_barb_details_with_scholar", "Save your Scholars for conquering other Lords.  To take a Barbarian city, you need only attack until its people surrender.");
		editor.putString("contenders", "Contenders");
		editor.putString("influence", "Influence");
		editor.putString("rimmed_gen_title", "OH NO!");
		editor.putString("rimmed_gen_text", "Oh No! It looks like your city has been taken by the enemy! My Lord, you must stay and fight. I believe you will rise again!");
		editor.putString("rimmed_3_title", "The End Has Come!");
		editor.putString("rimmed_3_text", "This world has ended, and it will soon be reabsorbed into the world tree. Player standings will be posted soon.");
		editor.putString("rim_flow_start_over", "Start Over");
		editor.putString("rim_flow_try_new_world", "Try A New World");
		editor.putString("rim_flow_enter_other_world", "Enter Other World");
		editor.putString("wheel_error_savage_city", "Savage cities cannot play the Wheel of Fortune");
		editor.putString("influence_no_change", "No Change");
		// Both take one %d. The decrease text adds no sign of its own, so formatting -5 gives
		// "-5", while the increase text supplies "+", so formatting 5 gives "+5".
		editor.putString("influence_decrease", "%d");
		editor.putString("influence_increase", "+%d");
		// Formatting "Sam" gives "Sam's Influence".
		editor.putString("report_influence_title", "%s's Influence");
		// Two %d placeholders, the defender's value first: formatting 40 and 0 gives "The
		// defenders Influence remains at 40, and your Influence remains at 0."
		editor.putString("attack_barb_fail", "The Barbs repelled your attack.  The defenders Influence remains at %d, and your Influence remains at %d.");
		editor.putString("attack_barb_converted", "The Barbs cower under your rule.  Your attack has increased your Influence from %d to 100.  The city is yours");
		// Three %d placeholders: the defender's old Influence, then your old and new Influence.
		// Formatting 20, 0 and 15 gives "from 20 to 0 and has increased your Influence from 0 to
		// 15".
		editor.putString("attack_barb_base_zero", "The Barbs sway before your military prowess.  Your attack has decreased the defenders Influence from %d to 0 and has increased your Influence from %d to %d.  When your Influence reaches 100, the city will be yours.");
		editor.putString("attack_barb_personal_increase", "The Barbs sway before your military prowess.  Your attack has increased your Influence from %d to %d.  When your Influence reaches 100, the city will be yours.");
		editor.putString("attack_barb_base_decrease", "The Barbs feel the might of your sword.  Your attack has decreased the defenders Influence from %d to %d.  After the defenders Influence falls to 0, your Influence will start to grow.  When your Influence reaches 100, the city will be yours.");
		// Two %d placeholders, old then new: formatting 30 and 10 gives "decreased your Influence
		// from 30 to 10". The 0 and 100 in the rest of the sentence are fixed text.
		editor.putString("defend_barb_base_decrease", "Your Barbs allegiances are shifting.  The attacking force decreased your Influence from %d to %d.  After your Influence reaches 0, your opponents Influence will start to grow.  When their Influence reaches 100, you will lose your city.");
		editor.putString("defend_barb_base_zero", "Your Barbs are in danger of defection.  The attacking force has decreased your Influence from %d to 0 and has increased your opponents Influence from %d to %d.  When their Influence reaches 100, you will lose your city.");
		editor.putString("defend_barb_personal_increase", "Your Barbs are in danger of defection.  The attacking force has increased your opponents Influence from %d to %d.  When their Influence reaches 100, you will lose your city.");
		// Only the starting value is a placeholder, and 100 is fixed text: formatting 85 gives
		// "from 85 to 100".
		editor.putString("defend_barb_converted", "Your Barbs look to another Lord for protection.  The attacking force has increased your opponents Influence from %d to 100.  You have lost your city.");
		editor.putString("influence_total_num", "Total Influencers");
		editor.putString("top_contender", "Top Competing Influencer");
		editor.putString("mail_report_convert", "Conversion Report");
		editor.putString("mail_report_convert_before", "Before");
		editor.putString("mail_report_convert_after", "After");
		editor.putString("mail_report_converter", "Converter");
		editor.putString("gen_city", "City");
		editor.putString("mail_report_total_support", "Total Support in City");
		editor.putString("mail_report_scholar_origin", "Converting Scholar Origin");
		editor.putString("report_buildings_spied", "Buildings Spied");
		editor.putString("map_floater_pending", "Pending...");
		// The tutorial_v2 and quests values that follow are plain sentences with no placeholders,
		// so translate output can be shown without formatting.
		editor.putString("tutorial_v2_tap_city", "This is the world of Valor. It is a brutal land, with only your city to stand against the darkness.");
		editor.putString("tutorial_v2_show_city_overlay", "Tap to enter your domain.");
		editor.putString("tutorial_v2_show_city_overview", "This is your home city, the heart of your realm.");
		editor.putString("tutorial_v2_tap_construct_button", "Naturally, your city must have buildings to thrive.");
		editor.putString("tutorial_v2_tap_barracks", "We begin with the barracks, the cornerstone of your military.");
		editor.putString("tutorial_v2_construct_barracks", "A single tap will commence construction.");
		editor.putString("tutorial_v2_tap_lumbermill", "Of course, a barracks cannot recruit troops without sufficient resources. A lumbermill is a fine place to start.");
		editor.putString("tutorial_v2_construct_lumbermill", "A lumbermill produces wood, which may be used for buildings or implements of war.");
		editor.putString("tutorial_v2_finish_construction", "The buildings will take some time to finish, we should move on to other affairs.");
		editor.putString("tutorial_v2_select_morrow", "The portraits contain additional quests which offer greater rewards.");
		editor.putString("tutorial_v2_tap_quests_tab", "So ends the first of many lessons. Collect a reward for your efforts.");
		editor.putString("quests_select_city_hall", "Upgrading your buildings do things like increase resources and unlock additional buildings.");
		editor.putString("quests_upgrade_city_hall", "Just tap the upgrade button.");
		editor.putString("quests_queue_city_hall", "Lets upgrade City Hall again.");
		editor.putString("quests_enable_queue_mode", "This is the queue. It lets you store multiple build orders.");
		editor.putString("quests_select_speed_up", "You can speed along buildings by using a Speed Up (premium item).");
		editor.putString("quests_disable_queue_mode", "That about does it, let's go grab the reward.");
		editor.putString("quests_enter_barracks", "Your success will be contingent on your troops. Learn this lesson well.");
		editor.putString("quests_recruit_troops", "Tapping the recruit button will confirm your selection.");
		editor.putString("quests_show_recruitment_queue", "It's as simple as that. Time to collect your reward.");
		editor.putString("quests_collect_recruit_quest_reward", "Congratulations, we're going to give you a few additional troops to help shore up the defense.");
		editor.putString("savage_select_map", "A Paladin must be trained in the art of war. Your education begins with reconnaissance on the local barbarians.");
		editor.putString("savage_select_barb", "Forested cities are barbarians. They may be conquered without the use of a scholar. Tap on one.");
		editor.putString("savage_overlay_spy_barb", "Barbarian cities operate differently than your city,  Send an instant spy to gain valuable information on the city.");
		editor.putString("savage_view_native_influence", "Every barb has native influence. You deplete native influence by having attacking troops survive a battle.");
		editor.putString("savage_view_personal_influence", "When native influence reaches 0, you can build personal influence. It takes 100 influence to conquer a barb.");
		editor.putString("savage_view_other_influencer", "Be careful, other people will also build influence. They are your rivals.");
		editor.putString("savage_view_defending_troops", "Barbarian cities also have defensive troops, so be careful before actually attacking the city.");
		editor.putString("savage_tap_quest_button", "Emboldened by your aggressive tactics, additional troops have rallied to your cause.");
		// The trailing space is kept in the stored value.
		editor.putString("tut_req_construct_building_fail", "You don't have enough resources to build ");
		editor.putString("abandoned_city", "Abandoned City");
		editor.putString("Tutorial", "Tutorial");
		editor.putString("quest_tutorial_collect_reward", "Collect Reward");
		editor.putString("quest_tutorial_begin", "Guide Me");
		editor.putString("quest_tutorial_continue", "Continue this Quest");
		editor.putString("quest_tutorial_cancel", "I'll figure it out");
		editor.putString("close_tutorial_quests_text", "Quest Mode");
		// The six tutorial_insufficient values are complete sentences with no placeholders.
		editor.putString("tutorial_insufficient_wood", "Not enough wood to start.");
		editor.putString("tutorial_insufficient_clay", "Not enough clay to start.");
		editor.putString("tutorial_insufficient_iron", "Not enough iron to start.");
		editor.putString("tutorial_insufficient_cap", "Not enough farm space to start.");
		editor.putString("tutorial_insufficient_queue", "Not enough queue space to start.");
		editor.putString("tutorial_insufficient_in_queue", "Need a building in queue to start.");

		editor.putString("mail_reports_saved", "Saved");
		editor.putString("mail_report_boosted_haul_capacity", "Boosted Haul Capacity");

		//Academy fast buy strings
		editor.putString("mass_scholarship_description", "Mass Scholarships (Free)\nIn all cities, use all resources to buy as many scholarships as possible. (Note: Only applies to cities with an Academy.)");
		// Each mass value holds a heading and a description separated by a newline, and none
		// contains a placeholder.
		editor.putString("mass_buffer_description", "Resource Buffer (Premium)\nIn all cities, purchase scholarships with available resources in excess of the set buffer amount.");
		editor.putString("mass_selected_description", "Mass Scholarship Farm (Premium)\nAdd this city to the Scholarship Farm list to purchase scholarships using all available resources in selected cities.");
		editor.putString("mass_scholarship_button", "Buy Max");
		editor.putString("mass_buffer_button", "Buy With Buffer");
		editor.putString("mass_selected_toggle", "Designate as Scholarship Farm");
		editor.putString("mass_selected_button", "Buy From Farm");

		//Academy strings
		editor.putString("academy_tab_basic", "Basic");
		editor.putString("academy_tab_advanced", "Advanced");

		// Nothing from this method is stored until this call, which writes the whole batch
		// synchronously. Once it returns, translate sees every value above, and for any key put
		// twice it sees the later value.
		editor.commit();
	}
}
