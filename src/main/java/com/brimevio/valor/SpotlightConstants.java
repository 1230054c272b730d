/*
 * Holds numeric ids for tutorial spotlight spots and exposes them through mMap, an unmodifiable
 * lookup from dotted names such as "TopMenu.cityButton" to those ids. Every constant except
 * TopMenu_cityButton is private, so other code reaches them by name through mMap. The static block
 * fills the map once, when the class loads.
 */
package com.brimevio.valor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class with constants identifying the places where the "spotlight" for tutorial is to be shown.
 * The goal is to have constants in dev speak, which is, coding language.
 */
public class SpotlightConstants {

    /**
     * The only id that is also public as a field.
     */
    public static final int    TopMenu_cityButton = 100000;
    /**
     * All id values in this class are distinct, so each map name resolves to a different id.
     */
    private static final int TopMenu_mailButton = 100001;
    
    private static final int   GCOBuildingView_b_hq = 100100;
    private static final int   GCOBuildingView_b_b = 100101;

    private static final int    BuildingCell_b_hq = 100201;
    private static final int    BuildingCell_b_b = 100202;
    private static final int    BuildingCell_b_w = 100203;
    private static final int    BuildingCell_b_hq_construct = 100206;
    private static final int    BuildingCell_b_b_construct = 100204;
    private static final int    BuildingCell_b_w_construct = 100205;
    
    private static final int    QueueView_speedup = 100250;
    
    private static final int    StoreItemCell_applyButton_15 = 100251;
    
    private static final int    TutorialBubble_core = 100300;
    private static final int    TutorialBubble_build_1 = 100301;
    private static final int    TutorialBubble_battle_1 = 100302;
    private static final int    TutorialBubble_savage_1 = 100303;
    
    private static final int    TutorialStatus_collect_2 = 100305;

    private static final int    Recruit_max_t_sf = 100400;
    private static final int    Recruit_recruit = 100401;

    private static final int    ReportCell_row = 100500;
    private static final int    Report_shield = 100501;
    private static final int    Report_progress = 100502;
    private static final int    Report_influencers = 100503;
    private static final int    Report_units = 100504;
    private static final int    CityHall_QueueView = 100600;
    private static final int    CityDetails_instant_spy = 100700;
    
    private static final int    StoreItemCell_applyButton_reveal_city = 100701;
    private static final int    BottomMenu_map_page = 100800;
    
    
    /**
     * Spotlight names mapped to their ids.
     */
    public static final Map<String,Integer> mMap;
    /**
     * Each of the 28 constants is put under one name. get returns null for an unknown name, and
     * unboxing that to int throws NullPointerException.
     */
    static
    {
        Map<String,Integer> aMap = new HashMap<String,Integer>();
        aMap.put("TopMenu.cityButton", TopMenu_cityButton);
        aMap.put("GCOBuildingView.b_hq", GCOBuildingView_b_hq);
        aMap.put("GCOBuildingView.b_b", GCOBuildingView_b_b);

        aMap.put("BuildingCell.b_hq", BuildingCell_b_hq);
        aMap.put("BuildingCell.b_b", BuildingCell_b_b);
        aMap.put("BuildingCell.b_w", BuildingCell_b_w);
        aMap.put("BuildingCell.b_hq.construct", BuildingCell_b_hq_construct);
        aMap.put("BuildingCell.b_b.construct", BuildingCell_b_b_construct);
        aMap.put("BuildingCell.b_w.construct", BuildingCell_b_w_construct);
        
        aMap.put("QueueView.speedup", QueueView_speedup);
        
        aMap.put("TutorialBubble.core", TutorialBubble_core);
        aMap.put("TutorialBubble.build_1", TutorialBubble_build_1);
        aMap.put("TutorialBubble.battle_1", TutorialBubble_battle_1);
        aMap.put("TutorialBubble.savage_1", TutorialBubble_savage_1);
        // The key differs from the constant's name here ("collect", not "collect_2"), as it does
        // for "ReportCell.re_is"; search by the key, not the constant.
        aMap.put("TutorialStatus.collect", TutorialStatus_collect_2);
        
        aMap.put("StoreItemCell.applyButton.15", StoreItemCell_applyButton_15);

        aMap.put("Recruit.max.t_sf", Recruit_max_t_sf);
        aMap.put("Recruit.recruit", Recruit_recruit);        
        
        aMap.put("TopMenu.mailButton", TopMenu_mailButton);
        
        aMap.put("ReportCell.re_is", ReportCell_row);        
        aMap.put("Report.shield", Report_shield);
        aMap.put("Report.progress", Report_progress);
        aMap.put("Report.influencers", Report_influencers);
        aMap.put("Report.units", Report_units);
        aMap.put("CityHall.QueueView", CityHall_QueueView);
        
        aMap.put("CityDetails.instant_spy", CityDetails_instant_spy);
        aMap.put("StoreItemCell.applyButton.reveal_city", StoreItemCell_applyButton_reveal_city);
        aMap.put("BottomMenu.map_page",  BottomMenu_map_page);
        
        // Only the unmodifiable wrapper is published, so put or remove on mMap throws
        // UnsupportedOperationException.
        mMap = Collections.unmodifiableMap(aMap);
    }
}
