/*
 * Turns one server report map into an ordered list of ReportCell rows and a header title for a
 * single report screen. updateData reads report_type and picks a layout. Each layout appends
 * player and city rows you can tap into, troop count arrays, three-part resource rows and
 * dividers, and some layouts end with an influence section. The influence section builds an
 * InfluenceState, which clamps the numbers, then asks InfluenceText to pick and fill a translated
 * lore sentence for that state. The static helpers build single cells or count units, and the
 * getters return whatever the last update with a non-null report_type produced.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.brimevio.valor_utils.HashMapUtils;
import com.brimevio.valor_utils.StringUtils;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ReportAdapter extends Adapter {

	/**
	 * Raw map from the last update whose report_type was non-null; getReportData returns it and
	 * the influence builder reads it.
	 */
	private HashMap<String, Object> mReportData;

	/**
	 * Assigned on every update, even when report_type is null, while the other report fields then
	 * keep their earlier values.
	 */
	private String mReportId;
	/**
	 * Set by the branch that matches the report type; a non-null type with no branch leaves the
	 * title from the previous report.
	 */
	private String mReportHeader;
	private String mReportSubject;
	/**
	 * A new list is created for each update with a non-null report_type, so rows never carry over
	 * between reports.
	 */
	private ArrayList<ReportCell> mReportCells;

	/**
	 * Private preferences file whose name is "report_cache_" followed by the saved WID, so each
	 * WID gets its own cache.
	 */
	public SharedPreferences reportCache;

    public ReportAdapter(PMActivity context) {
		super(context);

		// Make an interface to the report cache
		ValorApplication delegate = context.delegate;
		// The WID is read once, at construction, so the cache file is fixed for the adapter's
		// lifetime.
		String wid = ValorApplication.getSavedWID();
		String reportCacheKey = "report_cache_" + wid;
		reportCache = context.getSharedPreferences(reportCacheKey, Context.MODE_PRIVATE);
	}

	/**
	 * Builds the rows for the report type and only then passes rawData to the superclass.
	 * super.updateData runs even when report_type is missing, and in that case no fields other
	 * than the id change.
	 */
	@Override
	public void updateData(HashMap<String, Object> rawData, boolean isFake) {
		this.mReportId = (String)rawData.get("report_type");
		// Kept as a plain Object and compared by calling equals on the literal, so a missing
		// subtype matches no subtype.
		Object reportSubtype = rawData.get("report_subtype");
		if (this.mReportId != null) {

			this.mReportData = rawData;
			this.mReportSubject = (String)rawData.get("report_subject");
			this.mReportCells = new ArrayList<ReportCell>();

			// ATTACK REPORT
			if ("re_a".equals(this.mReportId) || "re_d".equals(this.mReportId)) {
				// "re_a" and "re_d" share this layout, and the order of the adds is the display
				// order: winner, time, luck and morale, the attacking side, the defending side,
				// espionage, haul, wall, ballista, loyalty, then influence.
				this.mReportHeader = "Attack Report";
				ReportCell myReportCell;
				HashMap<String, Object> attackerMap = (HashMap<String, Object>)rawData.get("attacking_char");
				HashMap<String, Object> defenderMap = (HashMap<String, Object>)rawData.get("defending_char");
				HashMap<String, Object> winnerMap;
				// The win flag goes through toString before parseInt, so an Integer or a numeric
				// string both work. Any value above zero picks the attacking map, and zero or a
				// negative value picks the defending one.
				if (Integer.parseInt(rawData.get("is_attacker_win").toString()) > 0) {
					winnerMap = attackerMap;
				}
				else {
					winnerMap = defenderMap;
				}
				
				// Winner
				this.mReportCells.add(this.generateDrillPlayerReportCell(winnerMap, "Winner:"));
				
				// Time of Attack
				myReportCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
				myReportCell.leftText = "Time of Attack:";
				// The server time is turned into a Date and shown as two-digit month, day and year
				// with 24-hour time and seconds.
				myReportCell.rightText = PMTime.getTimeFromDate(PMTime.dateFromServer(rawData.get("report_time").toString()), "MM/dd/yy HH:mm:ss");
				this.mReportCells.add(myReportCell);

				// Luck & Morale
				myReportCell = new ReportCell(ReportCell.ReportCellType.TYPE_LUCK_MORALE);
				// The parsed number only decides whether to prepend "+"; the text itself uses the
				// raw value. Luck 12 gives "Luck: +12%", 0 gives "Luck: +0%", and -7 gives "Luck:
				// -7%".
				int lroll = Integer.parseInt(rawData.get("luck").toString());	
				String luckRoll = "Luck: ";
				if (lroll >= 0) {
					luckRoll += "+";
				}
				luckRoll += rawData.get("luck").toString();
				luckRoll += "%";
				myReportCell.leftText = luckRoll;
				myReportCell.rightText = "Morale: " + rawData.get("morale").toString() + "%";
				myReportCell.leftImage = "luck_img";
				myReportCell.rightImage = "morale_img";
				this.mReportCells.add(myReportCell);

				// Divider
				this.mReportCells.add(this.generateDividerCell());

				// "Attacker"
				this.mReportCells.add(this.generateDrillPlayerReportCell(attackerMap, "Attacker:"));

				// "Origin"
				HashMap<String, Object> attackingVillageMap = (HashMap<String, Object>)rawData.get("attacking_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(attackingVillageMap, "Origin:"));
				
				// Troop Units (Attacker)
				ReportCell troopCell = new ReportCell(ReportCell.ReportCellType.TYPE_TROOPS);

				// The one-argument form returns nine zeros when the map is absent, so the alive
				// and dead arrays of a troop row are never null.
				String[] attackUnits = getTroopUnitsArray((HashMap<String, Object>)rawData.get("attacking_units"));
				troopCell.strArray = attackUnits;
				
				String[] deadAttackUnits = getTroopUnitsArray((HashMap<String, Object>)rawData.get("dead_attacking_units"));
				troopCell.strArrayTwo = deadAttackUnits;

				// With mustExist false, a missing map gives null, so troopsSaved stays null
				// instead of becoming a row of zeros.
				String[] attackerTroopsSaved = getTroopUnitsArray((HashMap<String, Object>)rawData.get("dead_attacking_units_saved"), false);
				troopCell.troopsSaved = attackerTroopsSaved;
				
				this.mReportCells.add(troopCell);

				// Defender Header
				this.mReportCells.add(this.generateDividerCell());

				// "Defender"
				this.mReportCells.add(this.generateDrillPlayerReportCell(defenderMap, "Defender:"));

				// "Target"
				HashMap<String, Object> defendingVillageMap = (HashMap<String, Object>)rawData.get("defending_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(defendingVillageMap, "Target:"));

				// Troop Units (Defender)
				ReportCell defenderTroopCell;
				// The key only has to be present, whatever its value. It swaps the defending troop
				// grid for one translated text row with no unit arrays.
				if (rawData.get("all_attacking_dead") != null) {
					defenderTroopCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
					defenderTroopCell.leftText = Translator.translate("all_attacking_dead");
				}
				else {
					defenderTroopCell = new ReportCell(ReportCell.ReportCellType.TYPE_TROOPS);

					String[] defenderUnits = getTroopUnitsArray((HashMap<String, Object>)rawData.get("defending_units"));
					defenderTroopCell.strArray = defenderUnits;

					String[] deadDefenderUnits = getTroopUnitsArray((HashMap<String, Object>)rawData.get("dead_defending_units"));
					defenderTroopCell.strArrayTwo = deadDefenderUnits;
					
					String[] defenderTroopsSaved = getTroopUnitsArray((HashMap<String, Object>)rawData.get("dead_defending_units_saved"), false);
					defenderTroopCell.troopsSaved = defenderTroopsSaved;
				}

				this.mReportCells.add(defenderTroopCell);

				// Divider
				this.mReportCells.add(this.generateDividerCell());

				// Espionage:
				HashMap<String, Object> spiedResources = (HashMap<String, Object>)rawData.get("spied_resources");
				HashMap<String, Object> spiedBuildings = (HashMap<String, Object>)rawData.get("spied_buildings");
				HashMap<String, Object> spiedUnitsOut = (HashMap<String, Object>)rawData.get("spied_units_out");
				// The "Espionage:" header and the closing divider appear only if at least one of
				// the three maps is present.
				if (spiedResources != null || spiedBuildings != null || spiedUnitsOut != null) {
					ReportCell headerCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
					headerCell.leftText = "Espionage:";
					headerCell.header = true;
					this.mReportCells.add(headerCell);

					// Spied Resources
					if (spiedResources != null) {
						ReportCell spiedResourcesCell = new ReportCell(ReportCell.ReportCellType.TYPE_RESOURCES);
						spiedResourcesCell.leftText = "Resources Spied:";

						// Slot 0 holds r_w, slot 1 r_c and slot 2 r_i; the spy and haul rows all
						// use this order.
						String[] spiedResourcesC = new String[3];
						// All three keys must be present here, since a missing one throws on
						// toString.
						String spiedR_W = spiedResources.get("r_w").toString();
						String spiedR_C = spiedResources.get("r_c").toString();
						String spiedR_I = spiedResources.get("r_i").toString();

						spiedResourcesC[0] = TextFormatting.addCommaForThousands(spiedR_W);
						spiedResourcesC[1] = TextFormatting.addCommaForThousands(spiedR_C);
						spiedResourcesC[2] = TextFormatting.addCommaForThousands(spiedR_I);

						spiedResourcesCell.strArray = spiedResourcesC;
						this.mReportCells.add(spiedResourcesCell);
					}
					
					// Spied buildings
					if (spiedBuildings != null) {
						// Adds its own translated header row followed by the spied buildings, two
						// to a row.
						this.mReportCells.addAll(generateSpiedBuildingCells(spiedBuildings));
					}

					// Spied Units
					if (spiedUnitsOut != null) {
						ReportCell spiedUnitsTitle = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
						spiedUnitsTitle.leftText = "Units Outside of City:";
						this.mReportCells.add(spiedUnitsTitle);

						ReportCell spiedUnitsOutCell = new ReportCell(ReportCell.ReportCellType.TYPE_TROOPS);

						String[] spiedAttackUnits = this.getTroopUnitsArray(spiedUnitsOut);
						spiedUnitsOutCell.strArray = spiedAttackUnits;

						this.mReportCells.add(spiedUnitsOutCell);
					}

					this.mReportCells.add(this.generateDividerCell());
				}

				// Booty If We Won
				HashMap<String, Object> haul = (HashMap<String, Object>)rawData.get("haul");
				if (haul != null) {
					ReportCell haulCell = new ReportCell(ReportCell.ReportCellType.TYPE_RESOURCES);
					haulCell.leftText = "Haul:";

					String[] haulArray = new String[3];
					haulArray[0] = TextFormatting.addCommaForThousands(haul.get("r_w").toString());
					haulArray[1] = TextFormatting.addCommaForThousands(haul.get("r_c").toString());
					haulArray[2] = TextFormatting.addCommaForThousands(haul.get("r_i").toString());

					haulCell.strArray = haulArray;

					this.mReportCells.add(haulCell);	
					
					// Calculate (and display when applicable) the haul limit
					int w = Integer.parseInt(haul.get("r_w").toString());
					int c = Integer.parseInt(haul.get("r_c").toString());
					int i = Integer.parseInt(haul.get("r_i").toString());
					int total = w + c + i;
					int maximum = ((Number)rawData.get("haul_capacity")).intValue();
					int overflow = 0;
					if (total > maximum) {
						overflow = total - maximum;
						total = maximum;
					}

					// Create the haul limit display cell
					ReportCell haulLimitCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);


					haulLimitCell.leftText = "Haul Capacity:";
					// The left number is the capped total, and the right one is the raw
					// haul_capacity value, so a full haul reads like "1,000 / 1,000".
					haulLimitCell.rightText = TextFormatting.addCommaForThousands(Integer.toString(total)) + " / " + TextFormatting.addCommaForThousands(rawData.get("haul_capacity").toString());

					this.mReportCells.add(haulLimitCell);
					
					// The boosted row appears only when the extra capacity key is present. It
					// shows the overflow from above, which can be 0, over that extra capacity, in
					// green.
					if (rawData.get("haul_capacity_additional") != null) {
						Number capacity_additional = (Number)rawData.get("haul_capacity_additional");

						// Create the haul limit increase display cell
						ReportCell additionalHaulLimitCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);

						additionalHaulLimitCell.leftText = Translator.translate("mail_report_boosted_haul_capacity") + ":";
						additionalHaulLimitCell.rightText = TextFormatting.addCommaForThousands(Integer.toString(overflow)) + " / " + TextFormatting.addCommaForThousands(capacity_additional.toString());
						additionalHaulLimitCell.color = Color.GREEN;

						this.mReportCells.add(additionalHaulLimitCell);
					}
				}
				// Ram damage to walls
				Object originalWallLevel = rawData.get("original_wall_level");
				Object resultingWallLevel = rawData.get("resulting_wall_level");
				// Both wall levels must be present, or no ram row is shown.
				if ((originalWallLevel != null) && (resultingWallLevel != null)) {
					ReportCell ramDamageCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
					ramDamageCell.leftText = "Ram Damage:";
					ramDamageCell.rightText = String.format("Wall reduced from %s to %s", originalWallLevel.toString(), resultingWallLevel.toString());

					this.mReportCells.add(ramDamageCell);
				}

				// Ballista attack on a building or wall
				Object originalBuildingLevel = rawData.get("original_cat_target_level");
				Object resultingBuildingLevel = rawData.get("resulting_cat_target_level");
				Object catTarget = rawData.get("cat_target");
				// The target value is used as a translation key, so the row names the translated
				// building.
				if ((catTarget != null) && (originalBuildingLevel != null) && (resultingBuildingLevel != null)) {
					ReportCell ballistaDamageCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
					ballistaDamageCell.leftText = "Ballista Damage:";
					ballistaDamageCell.rightText = String.format("%s reduced from %s to %s", Translator.translate(catTarget.toString()), originalBuildingLevel.toString(), resultingBuildingLevel.toString());

					this.mReportCells.add(ballistaDamageCell);
				}
				
				// Loyalty hit from scholars
				Object originalLoyalty = rawData.get("start_loyalty");
				Object resultingLoyalty = rawData.get("end_loyalty");
				Object additionalLoyaltyAffect = rawData.get("scholar_effect_additional");
				// Both loyalty values are parsed as floats and shown truncated to int. A positive
				// scholar_effect_additional is added to the shown end value. Example: start 80,
				// end 55.5, extra 10 gives "Loyalty dropped from 80 to 65".
				if ((originalLoyalty != null) & (resultingLoyalty != null)) {
					float originalLoyaltyVal = Float.parseFloat(originalLoyalty.toString());
					float resultingLoyaltyVal = Float.parseFloat(resultingLoyalty.toString());
					// The truncated end value before any extra effect. The Prestige row uses it as
					// its "to" number and adds the extra to it as its "from" number: with extra 10
					// and end 55 the row reads "65 to 55".
					int resultingLoyaltyValNoAffect = (int)resultingLoyaltyVal;
					float additionalLoyaltyAffectVal = 0f;
					if (additionalLoyaltyAffect != null) {
						additionalLoyaltyAffectVal = Float.parseFloat(additionalLoyaltyAffect.toString());
						if (additionalLoyaltyAffectVal > 0) {
							resultingLoyaltyVal = resultingLoyaltyVal + additionalLoyaltyAffectVal;
						}
					}
					ReportCell loyaltyHitCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
					loyaltyHitCell.leftText = String.format("Loyalty dropped from %d to %d", (int)originalLoyaltyVal, (int)resultingLoyaltyVal);
					this.mReportCells.add(loyaltyHitCell);
					
					// Additional potential loyalty drop from scholars
					if (additionalLoyaltyAffectVal > 0) {
						ReportCell loyaltyHitPotentialCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
						loyaltyHitPotentialCell.leftText = String.format("Prestige Effect: %d to %d", (int)additionalLoyaltyAffectVal + resultingLoyaltyValNoAffect, resultingLoyaltyValNoAffect);
						loyaltyHitPotentialCell.color = Color.argb(255, 40, 135, 43);
						this.mReportCells.add(loyaltyHitPotentialCell);
					}
					
				}

				// Returns an empty list unless the report's defending_village is flagged savage.
				this.mReportCells.addAll(generateInfluenceReportCells(mReportData));

			}
			// INSTANT SPY REPORT
			else if ("re_is".equals(this.mReportId)){
				// Same espionage rows as the attack layout, but without the "Espionage:" header.
				// The unit grid lists the units inside the spied city.
				this.mReportHeader = "Instant Spy Report";
				
				// "Spy"
				HashMap<String, Object> spyMap = (HashMap<String, Object>)rawData.get("attacking_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(spyMap, "Spy:"));

				// "Target"
				HashMap<String, Object> targetMap = (HashMap<String, Object>)rawData.get("defending_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(targetMap, "Target:"));

				// City
				HashMap<String, Object> villageMap = (HashMap<String, Object>)rawData.get("defending_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(villageMap, "City:"));

				// Inside of City
				ReportCell insideCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
				insideCell.leftText = "Units Inside of City:";
				this.mReportCells.add(insideCell);

				// UNITS
				ReportCell unitsCell = new ReportCell(ReportCell.ReportCellType.TYPE_TROOPS);
				// Tags this troop row with the key "units"; no other troop row built in this class
				// sets a key.
				unitsCell.key = "units";
				String[] unitArray = this.getTroopUnitsArray((HashMap<String, Object>)rawData.get("defending_units"));
				unitsCell.strArray = unitArray;
				this.mReportCells.add(unitsCell);

				// Divider
				this.mReportCells.add(this.generateDividerCell());

				// espionage data
				HashMap<String, Object> spiedResources = (HashMap<String, Object>)rawData.get("spied_resources");
				HashMap<String, Object> spiedBuildings = (HashMap<String, Object>)rawData.get("spied_buildings");
				HashMap<String, Object> spiedUnitsOut = (HashMap<String, Object>)rawData.get("spied_units_out");
				if (spiedResources != null || spiedBuildings != null || spiedUnitsOut != null) {
					
					// Spied Resources
					if (spiedResources != null) {
						ReportCell spiedResourcesCell = new ReportCell(ReportCell.ReportCellType.TYPE_RESOURCES);
						spiedResourcesCell.leftText = "Resources Spied:";

						String[] spiedResourcesC = new String[3];
						String spiedR_W = spiedResources.get("r_w").toString();
						String spiedR_C = spiedResources.get("r_c").toString();
						String spiedR_I = spiedResources.get("r_i").toString();

						spiedResourcesC[0] = TextFormatting.addCommaForThousands(spiedR_W);
						spiedResourcesC[1] = TextFormatting.addCommaForThousands(spiedR_C);
						spiedResourcesC[2] = TextFormatting.addCommaForThousands(spiedR_I);

						spiedResourcesCell.strArray = spiedResourcesC;
						this.mReportCells.add(spiedResourcesCell);
					}
					
					// Spied buildings
					if (spiedBuildings != null) {

						this.mReportCells.addAll(generateSpiedBuildingCells(spiedBuildings));
					}

					// Spied Units
					if (spiedUnitsOut != null) {
						ReportCell spiedUnitsTitle = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
						spiedUnitsTitle.leftText = "Units Outside of City:";
						this.mReportCells.add(spiedUnitsTitle);

						ReportCell spiedUnitsOutCell = new ReportCell(ReportCell.ReportCellType.TYPE_TROOPS);

						String[] spiedAttackUnits = this.getTroopUnitsArray(spiedUnitsOut);
						spiedUnitsOutCell.strArray = spiedAttackUnits;

						this.mReportCells.add(spiedUnitsOutCell);
					}

					this.mReportCells.add(this.generateDividerCell());
				}

				this.mReportCells.addAll(generateInfluenceReportCells(mReportData));

			}
			// INCOMING REPORT
			else if ("re_i".equals(this.mReportId)){
				this.mReportHeader = "Incoming Report";
				// Time of Attack
				ReportCell myReportCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
				myReportCell.leftText = "Time of Attack:";
				// This layout takes its time from end_time and its parties from the origin_ and
				// target_ keys, not from report_time and the attacking_ or defending_ keys.
				myReportCell.rightText = PMTime.getTimeFromDate(PMTime.dateFromServer(rawData.get("end_time").toString()), "MM/dd/yy HH:mm:ss");
				this.mReportCells.add(myReportCell);
				
				// "Attacker"
				HashMap<String, Object> attackerMap = (HashMap<String, Object>)rawData.get("origin_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(attackerMap, "Attacker:"));
				
				// "Origin"
				HashMap<String, Object> originMap = (HashMap<String, Object>)rawData.get("origin_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(originMap, "Origin:"));

				// Incoming Troops:
				ReportCell incomingTroops = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
				incomingTroops.leftText = "Incoming Troops:";
				this.mReportCells.add(incomingTroops);
				
				// Troop units
				ReportCell activityCell = new ReportCell(ReportCell.ReportCellType.TYPE_TROOPS);
				String[] incomingUnits = this.getTroopUnitsArray((HashMap<String, Object>)rawData.get("incoming_units"));
				activityCell.strArray = incomingUnits;
				this.mReportCells.add(activityCell);
				
				// Divider
				this.mReportCells.add(this.generateDividerCell());
				
				// "Defender"
				HashMap<String, Object> defenderMap = (HashMap<String, Object>)rawData.get("target_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(defenderMap, "Defender:"));

				// "Target"
				HashMap<String, Object> targetMap = (HashMap<String, Object>)rawData.get("target_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(targetMap, "Target:"));

				this.mReportCells.add(this.generateDividerCell());

				// The influence builder reads defending_village, attacking_char and
				// defending_char, not the origin_ and target_ keys used above, so it adds rows
				// only when the report carries those keys too.
				this.mReportCells.addAll(generateInfluenceReportCells(mReportData));

			}
			else if ("re_gi".equals(this.mReportId)){
				// The guild data comes from the inviter's guild_info map, and the guild row's
				// drill key is the inviter's gid. The invitation row can be tapped but carries no
				// drill key.
				this.mReportHeader = "Guild Invitation";
				
				// Player inviter
				HashMap<String, Object> inviterCharacter = (HashMap<String, Object>)rawData.get("sender_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(inviterCharacter, "Guild Inviter:"));
				
				// Guild data
				HashMap<String, Object> guildData = (HashMap<String, Object>)inviterCharacter.get("guild_info");

				// Click to display guild
				ReportCell guildNameCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
				guildNameCell.leftText = "Guild";
				guildNameCell.rightText = guildData.get("name").toString();
				guildNameCell.drill = true;
				guildNameCell.drillType = "guild";
				guildNameCell.drillKey = inviterCharacter.get("gid");
				this.mReportCells.add(guildNameCell);

				// Click to display the invitation
				ReportCell invitationCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
				invitationCell.leftText = "Display Invitation";
				invitationCell.drill = true;
				invitationCell.drillType = "invitation";
				this.mReportCells.add(invitationCell);

				// Divider
				this.mReportCells.add(this.generateDividerCell());
				
			}
			// SUPPORT REPORT
			else if ("re_s".equals(this.mReportId)){
				this.mReportHeader = "Support Report";
				// Report time
				ReportCell myReportCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
				myReportCell.leftText = "Report time:";
				// The same server-time conversion and format as the attack report's time row.
				myReportCell.rightText = PMTime.getTimeFromDate(PMTime.dateFromServer(rawData.get("report_time").toString()), "MM/dd/yy HH:mm:ss");
				this.mReportCells.add(myReportCell);

				// "Supporter"
				HashMap<String, Object> originGuy = (HashMap<String, Object>)rawData.get("origin_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(originGuy, "Supporter:"));
				
				// "City"
				HashMap<String, Object> convertedVillage = (HashMap<String, Object>)rawData.get("origin_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(convertedVillage, "City:"));

				// UNITS
				ReportCell unitsCell = new ReportCell(ReportCell.ReportCellType.TYPE_TROOPS);
				String[] unitArray = this.getTroopUnitsArray((HashMap<String, Object>)rawData.get("units"));
				unitsCell.strArray = unitArray;
				// Only the "re_sa" subtype gets a dead-units array; other support reports leave
				// strArrayTwo unset, so the row shows one grid.
				if ("re_sa".equals(reportSubtype)) {
					// Add dead troops cells
					String[] deadTroopsUnitArray = this.getTroopUnitsArray((HashMap<String, Object>)rawData.get("dead_units"));
					unitsCell.strArrayTwo = deadTroopsUnitArray;
				}
				this.mReportCells.add(unitsCell);

				// Divider
				this.mReportCells.add(this.generateDividerCell());
				
				
				// "Supporting"
				HashMap<String, Object> targetGuy = (HashMap<String, Object>)rawData.get("target_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(targetGuy, "Supporting:"));

				// "City"
				HashMap<String, Object> targetVillage = (HashMap<String, Object>)rawData.get("target_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(targetVillage, "City:"));

				// Divider
				this.mReportCells.add(this.generateDividerCell());

				// Attacker of the supported city (only for the "re_sa" subtype)
				if ("re_sa".equals(reportSubtype)) {
					HashMap<String, Object> attackingGuy = (HashMap<String, Object>)rawData.get("attacking_char");
					this.mReportCells.add(this.generateDrillPlayerReportCell(attackingGuy, "Attacker:"));
					HashMap<String, Object> attackingVillage = (HashMap<String, Object>)rawData.get("attacking_village");
					this.mReportCells.add(this.generateDrillVillageReportCell(attackingVillage, "Origin:"));
					
					// Divider
					this.mReportCells.add(this.generateDividerCell());
				}
			}
			// TRADE MERCHANT REPORT
			else if ("re_t".equals(this.mReportId)){
				// Supply and completed trades use the origin/target keys, other trades the accepted/offered keys
				boolean isVictim = "re_ts".equals(reportSubtype);
				boolean isVictor = "re_tc".equals(reportSubtype);

				this.mReportHeader = isVictim ? "Supply Report" : "Trade Report";
				
				String origin = (isVictim || isVictor) ? "origin" : "accepted";
				String target = (isVictim || isVictor) ? "target" : "offered";
				
				
				// First party of the trade
				HashMap<String, Object> sourceMap = (HashMap<String, Object>)rawData.get(origin + "_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(sourceMap, isVictim ? "Supplier:" : "Accepting Player"));

				// Site of their city
				HashMap<String, Object> sourceVillage = (HashMap<String, Object>)rawData.get(origin + "_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(sourceVillage, "City:"));
				
				// Outgoing resources
				HashMap<String, Object> outResourcesMap = (HashMap<String, Object>)rawData.get("out_resources");
				if (outResourcesMap != null) {
					ReportCell sendingMerchantCell = new ReportCell(ReportCell.ReportCellType.TYPE_RESOURCES);
					sendingMerchantCell.leftText = "Resources Sent:";
					String[] sendingMarketsResourcesC = new String[3];
					// Unlike the spy and haul rows, a missing resource key here becomes "0"
					// through getResourceString instead of throwing.
					String r_w = this.getResourceString(outResourcesMap.get("r_w"));
					String r_c = this.getResourceString(outResourcesMap.get("r_c"));
					String r_i = this.getResourceString(outResourcesMap.get("r_i"));
					sendingMarketsResourcesC[0] = TextFormatting.addCommaForThousands(r_w);
					sendingMarketsResourcesC[1] = TextFormatting.addCommaForThousands(r_c);
					sendingMarketsResourcesC[2] = TextFormatting.addCommaForThousands(r_i);
					sendingMerchantCell.strArray = sendingMarketsResourcesC;
					this.mReportCells.add(sendingMerchantCell);
				}

				// Divider
				this.mReportCells.add(this.generateDividerCell());

				// Second party of the trade
				HashMap<String, Object> targetMap = (HashMap<String, Object>)rawData.get(target + "_char");
				this.mReportCells.add(this.generateDrillPlayerReportCell(targetMap, isVictim ? "Supplied:" : "Offering Player"));

				// Site of their city
				HashMap<String, Object> targetVillage = (HashMap<String, Object>)rawData.get(target + "_village");
				this.mReportCells.add(this.generateDrillVillageReportCell(targetVillage, "City:"));
				
				// Incoming resources
				HashMap<String, Object> targetMarketsResourcesMap = (HashMap<String, Object>)rawData.get("in_resources");
				if (targetMarketsResourcesMap != null) {
					ReportCell receivingMerchantCell = new ReportCell(ReportCell.ReportCellType.TYPE_RESOURCES);
					receivingMerchantCell.leftText = "Resources Sent:";
					String[] receivingMarketResourcesC = new String[3];
					String r_w = this.getResourceString(targetMarketsResourcesMap.get("r_w"));
					String r_c = this.getResourceString(targetMarketsResourcesMap.get("r_c"));
					String r_i = this.getResourceString(targetMarketsResourcesMap.get("r_i"));
					
					receivingMarketResourcesC[0] = TextFormatting.addCommaForThousands(r_w);
					receivingMarketResourcesC[1] = TextFormatting.addCommaForThousands(r_c);
					receivingMarketResourcesC[2] = TextFormatting.addCommaForThousands(r_i);
					receivingMerchantCell.strArray = receivingMarketResourcesC;
					this.mReportCells.add(receivingMerchantCell);
				}

				// Divider
				this.mReportCells.add(this.generateDividerCell());

			}
			// CONVERSION REPORT
			else if ("re_bcc".equals(this.mReportId)){
				// The title and every label in this layout go through Translator, and the labels
				// get their colon from formatColon.
				this.mReportHeader = Translator.translate("mail_report_convert");
				
				HashMap<String, Object> convertedVillage = (HashMap<String, Object>)rawData.get("converted_village");
				HashMap<String, Object> originVillage = (HashMap<String, Object>)rawData.get("origin_village");
				HashMap<String, Object> convertingChar = (HashMap<String, Object>)rawData.get("converting_char");
				HashMap<String, Object> convertedUnits = (HashMap<String, Object>)rawData.get("units_before_conversion");
				HashMap<String, Object> unitsAfter = (HashMap<String, Object>)rawData.get("units_after_conversion");
				
				ReportCell converterCell = this.generateDrillPlayerReportCell(convertingChar, StringUtils.formatColon(Translator.translate("mail_report_converter")));
				this.mReportCells.add(converterCell);

				ReportCell villageCell = this.generateDrillVillageReportCell(convertedVillage, StringUtils.formatColon(Translator.translate("gen_city")));
				this.mReportCells.add(villageCell);

				// A header cell with no right text, used as the section title above the unit grid.
				ReportCell totalSupportCell = this.generateHeaderCell(StringUtils.formatColon(Translator.translate("mail_report_total_support")), null);
				this.mReportCells.add(totalSupportCell);
				
				// strArray holds the units before conversion and strArrayTwo the units after, with
				// the translated "before" and "after" captions in leftText and rightText.
				ReportCell convertedUnitsCell = new ReportCell(ReportCell.ReportCellType.TYPE_TROOPS);
				String[] before = this.getTroopUnitsArray(convertedUnits);
				String[] after = this.getTroopUnitsArray(unitsAfter);
				convertedUnitsCell.strArray = before;
				convertedUnitsCell.strArrayTwo = after;
				convertedUnitsCell.leftText = Translator.translate("mail_report_convert_before");
				convertedUnitsCell.rightText = Translator.translate("mail_report_convert_after");
				this.mReportCells.add(convertedUnitsCell);
				
				// The scholar origin city is optional; when present it follows the unit grid.
				if (originVillage != null) {
					villageCell = this.generateDrillVillageReportCell(originVillage, StringUtils.formatColon(Translator.translate("mail_report_scholar_origin")));
					this.mReportCells.add(villageCell);
				}
				
				this.mReportCells.add(this.generateDividerCell());
				
			}
		}
		super.updateData(rawData, isFake);
	}

	/**
	 * Generate cells to display the buildings seen by a spy report
	 */
	private ArrayList<ReportCell> generateSpiedBuildingCells(HashMap<String, Object> spiedBuildings) {
		// Buildings are ordered by the "buildings" entries in the delegate's datalist, keyed by
		// "key". Spied keys that are not in that list are dropped, and if the list is absent only
		// the header row is returned.
		ArrayList<ReportCell> returnCells = new ArrayList<ReportCell>();
		
		// Create a header cell above the cells that we will fill with buildings
		ReportCell headerCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
		headerCell.leftText = StringUtils.formatColon(Translator.translate("report_buildings_spied"));
		returnCells.add(headerCell);
		
		// Collect the spied buildings in the order of the buildings data list

		ArrayList<String> buildingsArray = new ArrayList<String>();
		ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)mCallingActivity.delegate.getDatalist().get("buildings");
		if (buildings != null) {
			for (HashMap<String, Object> map : buildings) {

				Object buildingName = map.get("key");
				if (buildingName != null) {
					// A building whose level is null in the spied map counts as not spied.
					if (spiedBuildings.get(buildingName) != null) {
						buildingsArray.add(buildingName.toString());
					}
				}
			}
		}

		// Two buildings are shown per row
		ReportCell currentCell = null;
		// Each name fills the left slot of the current two-column cell and then its right slot. A
		// filled cell is emitted and a new one is started. Example: A, B, C give the rows (A, B)
		// and (C, empty).
		for (String buildingName : buildingsArray) {
			String displayValue = null;
			Object buildingLevel = spiedBuildings.get(buildingName);
			// The text is the translated building key followed by its level in parentheses, so
			// level 5 gives "<name> (5)".
			String formattedKey = (Translator.translate(buildingName) + String.format(" (%s)", buildingLevel));
			displayValue = formattedKey;
			if (currentCell == null) {
				currentCell = new ReportCell(ReportCell.ReportCellType.TYPE_LUCK_MORALE);
				currentCell.rightText = null;
				currentCell.leftText = null;
			}
			
			if (currentCell.leftText == null) {
				currentCell.leftText = displayValue;
			}
			else if (currentCell.rightText == null) {
				currentCell.rightText = displayValue;

				// Add cell
				returnCells.add(currentCell);
				
				// Reset the current cell
				currentCell = null;
			}
		}
		
		// If we have an incomplete cell hanging around, add it
		if (currentCell != null) {
			returnCells.add(currentCell);
		}
	
		return returnCells;
	}

	/**
	 * Turns a missing resource value into "0", and otherwise uses its toString.
	 */
	private String getResourceString(Object maybeString) {
		String r_w = "0";
		if (maybeString != null) {
			r_w = maybeString.toString();
		}
		return r_w;
	}
	
	// LIST OF UNITS
	private final static String mUnitsTypes[] = {
		"t_sf",
		"t_sw",
		"t_a",
		"t_sc",
		"t_lc",
		"t_hc",
		"t_r",
		"t_c",
		"t_n"
		};
	
	private String[] getTroopUnitsArray(HashMap<String, Object> attackingUnits) {
		return getTroopUnitsArray(attackingUnits, true);
	}
	
	/**
	 * Returns one string per unit key, in the fixed order of mUnitsTypes. Missing units become
	 * "0", and map keys outside that list are ignored. Example: {"t_a": 40, "t_c": 2} gives "40"
	 * at index 2, "2" at index 7 and "0" everywhere else.
	 */
	private String[] getTroopUnitsArray(HashMap<String, Object> attackingUnits, boolean mustExist) {
		String[] retVal = null;
		if (attackingUnits != null) {
			ArrayList<String> valueHolder = new ArrayList<String>();
			for (String key : mUnitsTypes) {
				Object value = attackingUnits.get(key);
				String valueAdd = "0";
				if (value != null) {
					valueAdd = value.toString();
				}
				valueHolder.add(valueAdd);
			}
			retVal = valueHolder.toArray(new String[0]);
		}
		else if (mustExist) {
			// This literal has as many entries as mUnitsTypes, so the two must change together.
			retVal = new String[]{"0", "0", "0", "0", "0", "0", "0", "0", "0"};
		}
		return retVal;
	}
	
	/**
	 * The row can be tapped only when user_id parses to a positive int, and then user_id is its
	 * drill key. A missing user_id or login throws, as does a non-numeric id. Example: user_id "0"
	 * gives a plain row.
	 */
	private ReportCell generateDrillPlayerReportCell(HashMap<String, Object> playerMap, String leftText) {
		ReportCell reportCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
		String userIDStr = playerMap.get("user_id").toString();
		if (Integer.parseInt(userIDStr) > 0) {
			// Only players with a positive id can be drilled into
			reportCell.drill = true;
			reportCell.drillType = "player";
			reportCell.drillKey = userIDStr;
		}
		reportCell.leftText = leftText;
		reportCell.rightText = playerMap.get("login").toString();
		return reportCell;
	}

	/**
	 * Always tappable, with the whole village map as the drill key. A missing city_name or coords
	 * shows as "null" in the text.
	 */
	private ReportCell generateDrillVillageReportCell(HashMap<String, Object> villageMap, String leftText) {
		ReportCell reportCell = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
		reportCell.drill = true;
		reportCell.drillType = "village";
		reportCell.drillKey = villageMap;
		reportCell.leftText = leftText;
		reportCell.rightText = String.format("%s (%s)", villageMap.get("city_name"), villageMap.get("coords"));
		return reportCell;
	}
	

	/* Influence UI */

	public static class InfluenceState {

		/**
		 * Base and personal influence with their changes; set only through the constructor, which
		 * clamps them at once.
		 */
		private int baseInfluence, baseInfluenceDelta;
		private int personalInfluence, personalInfluenceDelta;

		public InfluenceState(int b, int bd, int p, int pd) {
			this.baseInfluence = b;
			this.baseInfluenceDelta = bd;
			this.personalInfluence = p;
			this.personalInfluenceDelta = pd;
			validateState();
		}

		// Clamps the influence values and their deltas to the range 0..100
		private void validateState() {
			// Only the upper bound of base is clamped, to 100, and the base delta is capped at the
			// room left below 100. Example: base 150 with delta 10 becomes base 100 with delta 0.
			this.baseInfluence = Math.min(this.baseInfluence, 100);
			this.baseInfluenceDelta = Math.min(this.baseInfluenceDelta, 100 - this.baseInfluence);
			// Personal is capped at 100, and the cut is taken from its delta. Example: personal
			// 120 with delta 30 becomes 100 with delta 10.
			int adjPersonalInfluence = Math.min(100, this.personalInfluence);
			int diff  = this.personalInfluence - adjPersonalInfluence;
			this.personalInfluenceDelta -= diff;
			this.personalInfluence = adjPersonalInfluence;
			// The value before the change (personal minus delta) is clamped to 0..100. The delta
			// absorbs the clamp and personal is rebuilt as the clamped before value plus the
			// delta. Example: personal 20 with delta 50 has a before value of -30, which becomes
			// 0, so the delta becomes 20 and personal stays 20.
			int personalInfluenceBefore = this.personalInfluence - this.personalInfluenceDelta;
			int adjPersonalInfluenceBefore = Math.min(Math.max(0, personalInfluenceBefore), 100);
			diff = personalInfluenceBefore - adjPersonalInfluenceBefore;
			this.personalInfluenceDelta += diff;
			this.personalInfluence = this.personalInfluenceDelta + adjPersonalInfluenceBefore;
		}

		public int getBaseInfluence() {
			return this.baseInfluence;
		}

		public int getBaseInfluenceDelta() {
			return this.baseInfluenceDelta;
		}

		public int getPersonalInfluence() {
			return this.personalInfluence;
		}

		public int getPersonalInfluenceDelta() {
			return this.personalInfluenceDelta;
		}

		/**
		 * The lore picker treats the state as unchanged only when both deltas are exactly zero.
		 */
		public boolean didChangeInfluence() {
			return (this.personalInfluenceDelta != 0) || (this.baseInfluenceDelta != 0);
		}

	}

	/**
	 * Builds the influence section only when defending_village has is_savage equal to Integer 1.
	 * The section has a defending header with a shield, an optional personal header with a
	 * progress bar, optional lore text, a contender count and, during recon, the contender bars.
	 */
	private ArrayList<ReportCell> generateInfluenceReportCells(HashMap<String, Object> reportData) {
		ArrayList<ReportCell> cells = new ArrayList<ReportCell>();
		
		// Influence is only shown for savage cities
		HashMap<String, Object> defendingVillage = (HashMap<String, Object>)reportData.get("defending_village");
		if (defendingVillage != null) {

			Integer barbarianInt = (Integer) defendingVillage.get("is_savage");
			Boolean isBarbarian = barbarianInt != null && barbarianInt.intValue() == 1;
			
			if (isBarbarian) {

				/* attack is recon if there are scouts, and recon only if scouts are the only unit type */
				HashMap<String, Object> attackingUnits = (HashMap<String, Object>)reportData.get("attacking_units");
				// Recon means a positive "t_sc" count. Recon-only also needs that to be the only
				// unit type with a positive count.
				boolean isAttackRecon = (numUnitsWithKey(attackingUnits, "t_sc") > 0);
				boolean attackIsOnlyRecon = isAttackRecon && (numUnitTypes(attackingUnits) == 1);

				boolean isInstantSpy = reportData.get("report_type") != null && "re_is".equals(reportData.get("report_type").toString());

				boolean hideInfluenceGainDuringRecon = (attackIsOnlyRecon) || isInstantSpy;

				boolean showCompetitors = isAttackRecon || isInstantSpy;
				
				// Both logins default to null when the map or the key is missing, and a null name
				// gives an empty title in the influence header.
				String attackingPlayerName = HashMapUtils.getString((HashMap<String, Object>)reportData.get("attacking_char"), "login", null);
				String defendingPlayerName = HashMapUtils.getString((HashMap<String, Object>)reportData.get("defending_char"), "login", null);

				HashMap<String, Object> rawInfluence = (HashMap<String, Object>)reportData.get("influence");
				// The starting influence comes from the report's "influence" map through
				// InfluenceModel properties, while the deltas come from the report's top-level
				// keys with a default of 0.
				InfluenceModel influenceData = new InfluenceModel();
				influenceData.update(rawInfluence);

				InfluenceState influenceState = new InfluenceState(
					((Integer)influenceData.getProperty("mBaseInfluence")).intValue(),  /* base influence */
					HashMapUtils.getInt(reportData, "base_influence_delta", 0),                         /* base inf delta  */
					((Integer)influenceData.getProperty("mMyInfluence")).intValue(),                    /* personal inf */
					HashMapUtils.getInt(reportData, "personal_influence_delta", 0) /* personal inf delta */
				);

				int numInfluencers = ((Integer)influenceData.getProperty("mTotalNumInfluencers")).intValue();

				boolean playerHasBeenAttacked = reportData.get("personal_influence") != null; 
				
				// A personal row is shown when the report has personal_influence, when the model
				// has a personal value, or during any recon attack.
				boolean attackerInfluenceExists = (playerHasBeenAttacked || influenceData.getProperty("mMyInfluence") != null);

				attackerInfluenceExists = attackerInfluenceExists || isAttackRecon;

				// If personal influence is maxed, use the influence values of the report itself
				if (HashMapUtils.getInt(reportData, "personal_influence", 0) >= 100) {
					influenceState = new InfluenceState(
						HashMapUtils.getInt(reportData, "base_influence", 0),  /* base inf */
						HashMapUtils.getInt(reportData, "base_influence_delta", 0),                         /* base inf delta  */
						HashMapUtils.getInt(reportData, "personal_influence", 0),                    /* personal inf*/
						HashMapUtils.getInt(reportData, "personal_influence_delta", 0) /* personal inf delta */
					);
					
					numInfluencers = HashMapUtils.getInt(reportData, "num_influence_contenders", 0);
				}
				

				ReportCell headerCell;
				if (hideInfluenceGainDuringRecon) {
					headerCell = generateHeaderCell(defendingPlayerName, null);
				} else {
					headerCell = generateInfluenceHeaderCell(
						defendingPlayerName,
						(Math.abs(influenceState.getBaseInfluenceDelta()) * -1)
					);
				}
				// The header's bottom divider and the shield's top divider are both turned off, so
				// the two draw as one block.
				headerCell.shouldDrawDividers.bottomDivider = false;
				cells.add(headerCell);

				ReportCell shieldCell = generateInfluenceShieldReportCell(
					influenceState.getBaseInfluence());
				shieldCell.shouldDrawDividers.topDivider = false;
				cells.add(shieldCell);

				if (attackerInfluenceExists) {

					// generate the player header
					if (hideInfluenceGainDuringRecon) {
						headerCell = generateHeaderCell(attackingPlayerName, null);
					} else {
						headerCell = generateInfluenceHeaderCell(
							attackingPlayerName,
							// display of the plus or minus is done via text instead
							Math.abs(influenceState.getPersonalInfluenceDelta())
						);
					}

					headerCell.shouldDrawDividers.bottomDivider = false;
					cells.add(headerCell);

					ReportCell loyaltyCell = generateProgressBarCell(
						influenceState.getPersonalInfluence());
					loyaltyCell.key = "progress";
					loyaltyCell.shouldDrawDividers.topDivider = false;
					cells.add(loyaltyCell);
				}

				if (!hideInfluenceGainDuringRecon) {
					// The lore sentence is told from the attacking side when the attacking login
					// matches the signed-in user's login, and from the defending side otherwise.
					String loreText = getLoreTextFromReportData(influenceState, attackingPlayerName);
					if (loreText != null) {
						// Join the lore text to the last shield or progress cell
						cells.get(cells.size() - 1).shouldDrawDividers.bottomDivider = false;
						ReportCell loreCell = generateLoreTextCell(loreText);
						loreCell.shouldDrawDividers.topDivider = false;
						cells.add(loreCell);

					}
				}


				// The contender count goes into the right text of a header row that carries the
				// key "influencers".
				headerCell = generateHeaderCell(
					Translator.translate("influence_total_num"),
					(String.format("%d", numInfluencers)));

				headerCell.key = "influencers";
				cells.add(headerCell);

				/* Recon also shows the competitors */
				if (showCompetitors) {
					// Only the first contender with a login gets the top-contender prefix.
					// Contenders without a login are skipped and do not use up the prefix.
					boolean isTopContender = true;
					ArrayList<HashMap<String,Object>> topContenders = (ArrayList<HashMap<String, Object>>)influenceData.getProperty("mCompetitorsInfluence");
					for (HashMap<String,Object> contender : topContenders) {
						String contenderName = HashMapUtils.getString(contender, "login", null);
						Integer contenderInfluence = HashMapUtils.getInt(contender, "influence", 0);
						if (contenderName != null) {
							String influenceLoyaltyFormat = Translator.translate("report_influence_title");
							String displayString = String.format(influenceLoyaltyFormat, contenderName);


							if (isTopContender) {
								isTopContender = false;
								// Prefix the top contender
								String formatColon = StringUtils.formatColon(Translator.translate("top_contender"));
								displayString = formatColon + displayString;
							}

							ReportCell topContenderCell = generateHeaderCell(displayString, null);
							topContenderCell.shouldDrawDividers.bottomDivider = false;
							cells.add(topContenderCell);

							ReportCell contenderProgressCell = generateProgressBarCell(contenderInfluence);
							contenderProgressCell.shouldDrawDividers.topDivider = false;
							cells.add(contenderProgressCell);
						}
					}
				}
			}
		}
		return cells;
	}

	/**
	 * The progress value is stored as decimal text in leftText.
	 */
	public static ReportCell generateProgressBarCell(int progress) {
		ReportCell cell = new ReportCell(ReportCell.ReportCellType.TYPE_PROGRESS_BAR);
		String progressText = String.format("%d", progress);
		cell.leftText = progressText;

		return(cell);
	}

	/**
	 * Counts the keys whose value parses to a positive int. A null map gives 0. Example: {"t_sc":
	 * 5, "t_a": 0} gives 1.
	 */
	public static int numUnitTypes(HashMap<String, Object> unitDataMap) {
		int nunits = 0;
		if (unitDataMap != null) {
			Set<String> unitKeys = unitDataMap.keySet();
			for (String unitType : unitKeys) {
				if (numUnitsWithKey(unitDataMap, unitType) > 0) {
					nunits++;
				}
			}
		}
		return(nunits);
	}

	/**
	 * A value that fails parseInt counts as 0, so a decimal string such as "5.0" counts as 0; a
	 * null map or a missing key also gives 0.
	 */
	public static int numUnitsWithKey(HashMap<String, Object> attackingUnits, String key) {
		int numUnits = 0;
		if (attackingUnits != null) {
			Object potentialNumUnits = attackingUnits.get(key);
			if (potentialNumUnits != null) {
				try {
					numUnits = Integer.parseInt(potentialNumUnits.toString());
				} catch (Exception e) {
					// Not a number, count as zero
				}
			}
		}
		return (numUnits);
	}

	/**
	 * Generates a divider cell for insertion into mReportCells
	 */
	public static ReportCell generateDividerCell() {
        return new ReportCell(ReportCell.ReportCellType.TYPE_DIVIDER);
    }

	/**
	 * A plain text row; the influence builder turns off its top divider so it joins the row above.
	 */
	public static ReportCell generateLoreTextCell(String loreText) {
		ReportCell rc = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
		rc.leftText = loreText;
		return(rc);
	}

	/**
	 * Generates a header cell for the influence section, whose title is the influence contender's name along with the amount of influence gained/lost.
	 * @param influencerName Name of the influence contender we're generating this for.
	 * @param delta Amount the contender gained or lost.
	 */
	public static ReportCell generateInfluenceHeaderCell(String influencerName, int delta) {
		ReportCell rc = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
		// A null name gives an empty title. The sign of delta picks the translation key, and the
		// signed value is passed to the format, so a decrease gets a negative number. The final
		// text is "<title> (<change text>)".
		String leftText = influencerName == null ? "" : String.format(Translator.translate("report_influence_title"), influencerName);
		String deltaText;
		if (delta > 0) deltaText = String.format(Translator.translate("influence_increase"), delta);
		else if (delta < 0) deltaText = String.format(Translator.translate("influence_decrease"), delta);
		else deltaText = Translator.translate("influence_no_change");

		rc.leftText = String.format("%s (%s)", leftText, deltaText);
		return rc;
	}

	/**
	* Returns a ReportCell with the provided String left as the leftText and the provided String right as the rightText
	* @param left leftText String
	* @param right rightText String
	* @return ReportCell
	*/
	public static ReportCell generateHeaderCell(String left, String right) {
		ReportCell rc = new ReportCell(ReportCell.ReportCellType.TYPE_NORMAL);
		rc.leftText = left;
		rc.rightText = right;
		return rc;
	}

	/**
	 * Generates a shield cell with the influence amount as its text.
	 * @param base Amount of base influence to encode
	 */
	public static ReportCell generateInfluenceShieldReportCell(int base) {
		ReportCell rc = new ReportCell(ReportCell.ReportCellType.TYPE_SHIELD);
		// Only a base of exactly 0 gets the black shield; any other value, negative included, gets
		// the green one.
		rc.leftImage = base == 0 ? "shield_black" : "shield_green";
		rc.leftText = String.format("%d", base);
		return rc;
	}

	public static Boolean isCurrentUser(String characterName) {
		// A null name gives false, since String.equals returns false for a null argument.
		return ValorApplication.getApplication().getUser_2().getLogin().equals(characterName);
	}

	public static String getLoreTextFromReportData(InfluenceState influenceState, String attackerName) {
		// Turns the attacking login into the side flag for the overload below.
		return(getLoreTextFromReportData(influenceState, isCurrentUser(attackerName)));
	}

	public static String getLoreTextFromReportData(InfluenceState influenceState, boolean isPlayerAttacking) {
		// Returns null when the state matches no lore case or the case has no text key.
		String loreText = null;
		InfluenceText text = InfluenceText.fromState(influenceState,isPlayerAttacking);
		if (text != null) {
			loreText = text.getLoreText();
		}
		return(loreText);
	}

	public String getReportHeader() {
		return mReportHeader;
	}

	public ArrayList<ReportCell> getReportCells() {
		// Returns the field itself, so callers that change the list change the adapter's rows.
		return mReportCells;
	}

	public String getReportId() {
		return mReportId;
	}

	public HashMap<String, Object> getReportData() {
		return mReportData;
	}

	public String getReportSubject() {
		return mReportSubject;
	}

	public enum InfluenceText {

		/**
		 * Five cases for the attacking side and four for the defending side; textKey maps each one
		 * to its own translation key.
		 */
		ATTACK_FAIL                  (), /* attack fails against a barbarian */
		ATTACK_CONVERTED             (), /* attack converts a barbarian      */
		ATTACK_BASE_ZERO             (), /* attack reduces base influence to 0, adds rest to personal */
		ATTACK_BASE_DECREASE         (), /* fails but decreases base influence, doesn't affect personal */
		ATTACK_PERSONAL_INCREASE     (), /* personal influence increases */

		DEFEND_CONVERTED             (),
		DEFEND_BASE_DECREASE         (),
		DEFEND_BASE_ZERO             (),
		DEFEND_PERSONAL_INCREASE     ();

		/**
		 * Set by fromState on the shared constant. A later fromState call that returns the same
		 * constant replaces this state, so call getLoreText before picking again.
		 */
		InfluenceState state;


		public String textKey() {
			String key = null;
			switch (this) {
				case ATTACK_FAIL:
					key = "attack_barb_fail";
					break;
				case ATTACK_CONVERTED:
					key = "attack_barb_converted";
					break;
				case ATTACK_BASE_ZERO:
					key = "attack_barb_base_zero";
					break;
				case ATTACK_BASE_DECREASE:
					key = "attack_barb_base_decrease";
					break;
				case ATTACK_PERSONAL_INCREASE:
					key = "attack_barb_personal_increase";
					break;


				case DEFEND_CONVERTED:
					key = "defend_barb_converted";
					break;
				case DEFEND_BASE_DECREASE:
					key = "defend_barb_base_decrease";
					break;
				case DEFEND_BASE_ZERO:
					key = "defend_barb_base_zero";
					break;
				case DEFEND_PERSONAL_INCREASE:
					key = "defend_barb_personal_increase";
					break;
			}
			return key;
		}
		
		/*
		 * Picks the lore text case for the influence state, from the attacker's or the defender's side.
		 * Returns null if no case applies.
		 */
		public static InfluenceText fromState(InfluenceState state, boolean isAttackerReport) {
			// Attacking-side checks run in order: no change gives FAIL, personal of 100 or more
			// gives CONVERTED, then BASE_ZERO, PERSONAL_INCREASE and BASE_DECREASE. Example: base
			// 0, base delta 20 and personal delta 15 give ATTACK_BASE_ZERO.
			InfluenceText text = null;

			if (isAttackerReport) {
				/* check for no change before checking for converts */
				if (!state.didChangeInfluence()) {
					text = InfluenceText.ATTACK_FAIL;
				}
				/* attack converted the barbarian */
				else if (state.getPersonalInfluence() >= 100) {
					text = InfluenceText.ATTACK_CONVERTED;
				}
				else if ((state.getPersonalInfluenceDelta() > 0) && (state.getBaseInfluence() == 0) && (state.getBaseInfluenceDelta() > 0)) {
					// attack reduced influence to 0 before it ran out and added the rest to personal.
					text = InfluenceText.ATTACK_BASE_ZERO;
				}
				else if (state.getPersonalInfluenceDelta() > 0) {
					text = InfluenceText.ATTACK_PERSONAL_INCREASE;
				}
				else if (state.getBaseInfluenceDelta() > 0) {
					text = InfluenceText.ATTACK_BASE_DECREASE;
				}
			}
			else if (state.didChangeInfluence()) {
				if (state.getPersonalInfluence() >= 100) {
					text = InfluenceText.DEFEND_CONVERTED;
				}
				// test for base reducing but personal not changing
				else if ((state.getBaseInfluence() >= 0) && (state.getPersonalInfluenceDelta() == 0)) {
					text = InfluenceText.DEFEND_BASE_DECREASE;
				}
				else if ((state.getBaseInfluence() == 0) && (state.getBaseInfluenceDelta() > 0) && (state.getPersonalInfluenceDelta() > 0)) {
					text = InfluenceText.DEFEND_BASE_ZERO;
				}
				else if ((state.getPersonalInfluenceDelta() > 0) && (state.getPersonalInfluence() < 100)) {
					text = InfluenceText.DEFEND_PERSONAL_INCREASE;
				}
			}
			if (text != null) {
				// The state is attached to the constant so that getLoreText can fill in the
				// numbers later.
				text.state = state;
			}
			return (text);
		}
		public String getLoreText() {
			return (loreText(this.state,this));
		}

		public static String loreText(InfluenceState state, InfluenceText text) {

			String returnText = null;
			if ((state != null) && (text != null) && (text.textKey() != null)) {

				/* fill the translated format with the values of the state */

				String rawText = Translator.translate(text.textKey());

				// A positive base delta means base went down, so base plus delta is the earlier
				// value, and personal minus its delta is the earlier personal value.
				int baseInfluence = state.getBaseInfluence();
				int baseInfluenceDelta = state.getBaseInfluenceDelta();
				int personalInfluence = state.getPersonalInfluence();
				int personalInfluenceDelta = state.getPersonalInfluenceDelta();

				switch (text) {

					case ATTACK_FAIL:
						returnText = String.format(rawText, baseInfluence, personalInfluence);
						break;

					case ATTACK_CONVERTED:
						returnText = String.format(rawText, personalInfluence - personalInfluenceDelta);
						break;

					case ATTACK_BASE_ZERO:
						// The arguments are: base before, personal before, personal after.
						// Example: base 0, base delta 20, personal 35 and personal delta 15 give
						// 20, 20, 35.
						returnText = String.format(rawText, baseInfluence + baseInfluenceDelta, personalInfluence - personalInfluenceDelta, personalInfluence);
						break;

					case ATTACK_BASE_DECREASE:
						// The arguments are base before and base after. Example: base 30 with
						// delta 10 gives 40, 30.
						returnText = String.format(rawText, baseInfluence + baseInfluenceDelta, baseInfluence);
						break;

					case ATTACK_PERSONAL_INCREASE:
						returnText = String.format(rawText, personalInfluence - personalInfluenceDelta, personalInfluence);
						break;

					case DEFEND_CONVERTED:
						// The one argument is the defending-side personal value before the
						// conversion.
						returnText = String.format(rawText, personalInfluence - personalInfluenceDelta);
						break;

					case DEFEND_BASE_DECREASE:
						returnText = String.format(rawText, baseInfluence + baseInfluenceDelta, baseInfluence);
						break;

					case DEFEND_BASE_ZERO:
						returnText = String.format(rawText, baseInfluence + baseInfluenceDelta, personalInfluence - personalInfluenceDelta, personalInfluence);
						break; 

					case DEFEND_PERSONAL_INCREASE:
						returnText = String.format(rawText, personalInfluence - personalInfluenceDelta, personalInfluence);
						break;
				}
			}
			return(returnText);
		}
	}
}
