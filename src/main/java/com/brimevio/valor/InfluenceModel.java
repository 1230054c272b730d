package com.brimevio.valor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Influence over a savage city, from the server's "influence" map: the base influence, the
 * player's own, the number of influencers and competitors, and the competitors' list of
 * {login, influence, user_id}. Every property starts non-null.
 */
public class InfluenceModel extends Model {
	private static final long serialVersionUID = 1L;

	private static Map<String, String> MAPPING;

	@Override
	public Map<String, String> mapping() {
		if (MAPPING == null) {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.put("mBaseInfluence", "base_influence");
			aMap.put("mMyInfluence", "personal_influence");
			aMap.put("mTotalNumInfluencers", "num_influence_contenders");
			aMap.put("mTotalNumCompetitors", "num_competitors");
			aMap.put("mCompetitorsInfluence", "competitors");
			MAPPING = aMap;
		}
		return MAPPING;
	}

	/**
	 * Built fresh for each model, so no two models share the default list.
	 */
	@Override
	public Map<String, Object> propertyTypes() {
		Map<String, Object> aMap = new HashMap<String, Object>();
		aMap.put("mBaseInfluence", Integer.valueOf(0));
		aMap.put("mMyInfluence", Integer.valueOf(0));
		aMap.put("mTotalNumInfluencers", Integer.valueOf(0));
		aMap.put("mTotalNumCompetitors", Integer.valueOf(0));
		aMap.put("mCompetitorsInfluence", new ArrayList<HashMap<String, Object>>());
		return aMap;
	}
}
