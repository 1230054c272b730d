/*
 * Turns a simulated-battle reply map into per-troop sent and lost counts for each side, the
 * winner, and the wall and ballista-target levels before and after the battle, then passes the map
 * on to the base Adapter. updateData fills the protected fields, and SimulatorReportActivity reads
 * them directly when it draws the report.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class SimulatorAdapter extends Adapter {

	public enum EVictor {
		kAttacker,
		kDefender
	}
	/**
	 * Stays null when "winner" is neither "sim_a" nor "sim_d".
	 */
	protected EVictor victor;					
	
	protected boolean isWallDamage = false;
	protected boolean isCatDamage  = false;
	
	/**
	 * Each total list and its dead list hold one entry per TROOP_KEYS slot, in key order, so index
	 * j of both describes the same troop type.
	 */
	protected ArrayList<Integer> totalAttackers  = new ArrayList<Integer>();
	protected ArrayList<Integer> deadAttackers   = new ArrayList<Integer>();
	protected ArrayList<Integer> totalDefenders  = new ArrayList<Integer>();
	protected ArrayList<Integer> deadDefenders   = new ArrayList<Integer>();
	protected int startingBallistaTargetLevel;
	protected int resultingBallistaTargetLevel;
	protected int startingWallLevel;
	protected int resultingWallLevel;
	
	public SimulatorAdapter(Context aContext) {
		super(aContext);
	}
			
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> body, boolean incremental) {
		
		String winner = (String)body.get("winner");
		if( "sim_a".equals(winner) ) {
			victor = EVictor.kAttacker;
		}
		else if( "sim_d".equals(winner) ) {
			victor = EVictor.kDefender;
		}
		
		 HashMap<String, Object> messageBody = (HashMap<String, Object>)body.get("body");
		 HashMap<String, Object> deadAttackingUnits = (HashMap<String, Object>)body.get("dead_attacking_units");
		
		 // Another answer (a city switch from the top menu) carries no losses and changes nothing here.
		 if( messageBody != null && deadAttackingUnits != null ) {
				for (int i = 0; i < RallyPointTroops.TROOP_KEYS.length; i++) {
				String nextKey = RallyPointTroops.TROOP_KEYS[i];
				int total = 0;
				// toString then parseInt accepts any value whose text is an integer, and a missing
				// key counts as 0; for example "sim_a_"+key holding "120" and the dead map holding
				// "30" for that key give total 120 and dead 30.
				if (messageBody.containsKey("sim_a_" + nextKey)) {
					total = Integer.parseInt(messageBody.get(
							"sim_a_" + nextKey).toString());
				}			
				int dead = 0;
				if ( deadAttackingUnits.containsKey( nextKey ) ) {
					dead = Integer.parseInt(deadAttackingUnits.get(
							nextKey).toString());
				}
				totalAttackers.add(total);
				deadAttackers.add(dead);
			}

			HashMap<String, Object> deadDefendingUnits = (HashMap<String, Object>)body.get("dead_defending_units");
			for (int i = 0; i < RallyPointTroops.TROOP_KEYS.length; i++) {
				String nextKey = RallyPointTroops.TROOP_KEYS[i];
				int total = 0;
				if (messageBody.containsKey("sim_d_" + nextKey)) {
					total = Integer.parseInt(messageBody.get(
							"sim_d_" + nextKey).toString());
				}
				int dead = 0;
				if ( deadDefendingUnits.containsKey( nextKey ) ) {
					dead = Integer.parseInt(deadDefendingUnits.get(
							nextKey).toString());
				}
				totalDefenders.add(total);
				deadDefenders.add(dead);
			}	
			
			// Starting levels come from the request echoed under "body", and resulting levels come
			// from the top level of the reply.
			startingBallistaTargetLevel = Integer.parseInt(messageBody.get("sim_cat").toString());
			resultingBallistaTargetLevel = Integer.parseInt(body.get("resulting_cat_target_level").toString());
			resultingWallLevel = Integer.parseInt(body.get("resulting_wall_level").toString());
			startingWallLevel = Integer.parseInt(messageBody.get("sim_wall").toString());
			
			// Any change in level sets the flag: wall 5 going to 3 makes isWallDamage true, and
			// the report then adds "Wall reduced from 5 to 3". Equal levels leave the flag false.
			if( startingWallLevel != resultingWallLevel ) {
				isWallDamage = true;
			}
			if( startingBallistaTargetLevel != resultingBallistaTargetLevel ) {
				isCatDamage = true;
			}
		
		}
		
		// Runs even when no losses were parsed, so the base class always receives the full reply.
		super.updateData(body, incremental);
	}
		
}
