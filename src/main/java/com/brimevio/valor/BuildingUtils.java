/*
 * Maps building keys to layout and image data for the city view. Two tables are built during class
 * initialization, one for the savage civilization level and one for the other levels. Each gives a
 * key the activity it opens, plus sprite offset and hitbox rectangles for each tier. An image name
 * comes from the key, the building's tier and the civilization level. The tier is taken from the
 * building's current and maximum level in the application's city model, capped to the rectangles
 * available, and picks a numbered image variant that is prefixed in savage cities. Plot images are
 * used when the building itself is not shown.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class BuildingUtils {
    /**
     * Size of the default rectangle from matrixRect, also used as the rally point hitbox width.
     * Both fields are not final, so they must stay declared above the static blocks; declared
     * below them, they would still be 0 when matrixRect runs during class initialization.
     */
    static int kBuildingImageWidth = 165;
    static int kBuildingImageHeight = 135;
    /**
     * Number of bands tierForBuildingLevel splits a level range into, giving tiers 0 to 2.
     */
    private final static int MAX_BUILDING_TIERS = 3;
    
    /**
     * Layout table for savage cities, filled by the first static block; apart from loyalty, each
     * entry uses the same origin-based rectangle for sprite and hitbox at every tier.
     */
    private static HashMap<String,BuildingViewInfo> kSavageBuildingSpriteInfo;
    
    static {
        kSavageBuildingSpriteInfo = new HashMap<String,BuildingViewInfo>();
        
        // Arguments are the key, the target activity, sprite offsets per tier, then hitboxes per
        // tier; rect takes x, y, width and height, so rect(0, 0, 240, 320) spans to (240, 320).
        kSavageBuildingSpriteInfo.put("b_hq", new BuildingViewInfo("b_hq", CityHallActivity.class,
                new Rect[] {
                  rect(0, 0,    240, 320),
                  rect(0, 0,    240, 320),
                  rect(0, 0,    240, 320)
                }, 
                new Rect[] { 
                  rect(0, 0,    240, 320),
                  rect(0, 0,    240, 320),
                  rect(0, 0,    240, 320),
                }));
        
        // Single-rectangle entries always resolve to tier 0, because getTierLevel caps the tier at
        // the last sprite offset index.
        kSavageBuildingSpriteInfo.put("b_r", new BuildingViewInfo("b_r", RallyPointActivity.class,
                new Rect[] { rect(0, 0,    186, 300) },
                new Rect[] { rect(0, 0,    186, 300) }));

        // The hitbox rect(-60, 0, 120, 100) spans x from -60 to 60, reaching well past the 5-wide
        // sprite on both sides.
        kSavageBuildingSpriteInfo.put("loyalty", new BuildingViewInfo("loyalty", ShowInfoActivity.class,
                new Rect[] { rect(0, 0,    5,   100) },
                new Rect[] { rect(-60, 0,  120, 100) }));
        
        kSavageBuildingSpriteInfo.put("b_b", new BuildingViewInfo("b_b", RecruitActivity.class,
                new Rect[] {
                  rect(0, 0,    332, 226),
                  rect(0, 0,    332, 226),
                  rect(0, 0,    332, 226),
                },
                new Rect[] { 
                  rect(0, 0,    332, 226),
                  rect(0, 0,    332, 226),
                  rect(0, 0,    332, 226),
                }));

        kSavageBuildingSpriteInfo.put("b_i", new BuildingViewInfo("b_i", ShowInfoActivity.class,
                new Rect[] {
                    rect(0, 0,    200, 200),
                    rect(0, 0,    200, 200),
                    rect(0, 0,    200, 200)
                }, 
                new Rect[] { 
                  rect(0, 0,    200, 200),
                  rect(0, 0,    200, 200),
                  rect(0, 0,    200, 200),
                }));
        kSavageBuildingSpriteInfo.put("b_c", new BuildingViewInfo("b_c", ShowInfoActivity.class,
                new Rect[] {
                    rect(0, 0,    280, 180),
                    rect(0, 0,    280, 180),
                    rect(0, 0,    280, 180)
                }, 
                new Rect[] { 
                  rect(0, 0,    280, 180),
                  rect(0, 0,    280, 180),
                  rect(0, 0,    280, 180),
                }));
        kSavageBuildingSpriteInfo.put("b_w", new BuildingViewInfo("b_w", ShowInfoActivity.class,
                new Rect[] {
                    rect(0, 0,    200, 180),
                    rect(0, 0,    200, 180),
                    rect(0, 0,    200, 180)
                }, 
                new Rect[] { 
                  rect(0, 0,    200, 180),
                  rect(0, 0,    200, 180),
                  rect(0, 0,    200, 180),
                }));
        kSavageBuildingSpriteInfo.put("b_s", new BuildingViewInfo("b_s", ForgeActivity.class,
                new Rect[] {
                    rect(0, 0,    220, 180),
                    rect(0, 0,    220, 180),
                    rect(0, 0,    220, 180)
                }, 
                new Rect[] { 
                  rect(0, 0,    220, 180),
                  rect(0, 0,    220, 180),
                  rect(0, 0,    220, 180),
                }));
        kSavageBuildingSpriteInfo.put("b_f", new BuildingViewInfo("b_f", ShowInfoActivity.class,
                new Rect[] {
                    rect(0, 0,    240, 180),
                    rect(0, 0,    240, 180),
                    rect(0, 0,    240, 180)
                }, 
                new Rect[] { 
                  rect(0, 0,    240, 180),
                  rect(0, 0,    240, 180),
                  rect(0, 0,    240, 180),
                }));
        kSavageBuildingSpriteInfo.put("b_wh", new BuildingViewInfo("b_wh", ShowInfoActivity.class,
                new Rect[] {
                    rect(0, 0,    200, 180),
                    rect(0, 0,    200, 180),
                    rect(0, 0,    200, 180)
                }, 
                new Rect[] { 
                  rect(0, 0,    200, 180),
                  rect(0, 0,    200, 180),
                  rect(0, 0,    200, 180),
                }));
        kSavageBuildingSpriteInfo.put("b_m", new BuildingViewInfo("b_m", MarketActivity.class,
                new Rect[] {
                    rect(0, 0,    220, 180),
                    rect(0, 0,    220, 180),
                    rect(0, 0,    220, 180)
                }, 
                new Rect[] { 
                  rect(0, 0,    220, 180),
                  rect(0, 0,    220, 180),
                  rect(0, 0,    220, 180),
                }));
        kSavageBuildingSpriteInfo.put("b_wa", new BuildingViewInfo("b_wa", ShowInfoActivity.class,
            new Rect[] {
                rect(0, 0,    520, 268),
                rect(0, 0,    520, 268),
                rect(0, 0,    520, 268)
            }, 
            new Rect[] { 
              rect(0, 0,    520, 268),
              rect(0, 0,    520, 268),
              rect(0, 0,    520, 268),
            }));
    }

    /**
     * Layout table for non-savage cities. This initializer must stay above the second static
     * block: static initializers run in textual order, and the block would otherwise call put on a
     * null map.
     */
    private static HashMap<String,BuildingViewInfo> kBuildingSpriteInfo = new HashMap<String,BuildingViewInfo>();
    /**
     * Layout for one building: the activity it opens, and one sprite rectangle and one hitbox
     * rectangle per tier; getTierLevel never returns a tier past the last sprite offset index.
     */
    public static class BuildingViewInfo {
        Class<?>    mActivity;
        String      mKey;
        Rect[]    mHitboxes;
        Rect[]      mSpriteOffsets;
        
        /**
         * The third argument fills mSpriteOffsets and the fourth fills mHitboxes, the reverse of
         * the field declaration order.
         */
        public BuildingViewInfo(String key, Class<?> activity,
                Rect[] spriteOffsets,
                Rect[] hitboxes) {
            mActivity = activity;
            mKey = key;
            mHitboxes = hitboxes;
            mSpriteOffsets = spriteOffsets;
        }
    }
    
    static {
        // Rectangles grow with the tier. The city hall sprite goes from rect(0, 0, 209, 165) to
        // rect(-93, -100, 370, 295), which spans (-93, -100) to (277, 195), so higher tiers extend
        // up and to the left of the base position.
        kBuildingSpriteInfo.put("b_hq", new BuildingViewInfo("b_hq", CityHallActivity.class,
                new Rect[] {
                  rect(0, 0,    209, 165),
                  rect(-50, -50,    287, 225),
                  rect(-93, -100,    370, 295)
                }, 
                new Rect[] { 
                  rect(0, 0,    209, 165),
                  rect(-30, -65,    270, 220),
                  rect(-40, -100,    340, 280),
                }));
        
        // The hitbox reuses kBuildingImageWidth, so it spans (0, -70) to (165, 110).
        kBuildingSpriteInfo.put("b_r", new BuildingViewInfo("b_r", RallyPointActivity.class,
                new Rect[] { rect(15, -65,    126, 147)},
                new Rect[] { rect(0, -70,  
                        kBuildingImageWidth, 180) }));

        kBuildingSpriteInfo.put("loyalty", new BuildingViewInfo("loyalty", ShowInfoActivity.class,
                new Rect[] { rect(0, 0,    5,   100) },
                new Rect[] { rect(-60, 0,  120, 100) }));
        // matrixRect(0, 0) gives the default hitbox Rect(0, 0, 165, 135).
        kBuildingSpriteInfo.put("fortune", new BuildingViewInfo("fortune", WheelOfFortuneActivity.class,
                new Rect[] { rect(-5, -20,    153,   132) },
                new Rect[] { matrixRect(0, 0) }));
        
        kBuildingSpriteInfo.put("b_st", new BuildingViewInfo("b_st", RecruitActivity.class,
                new Rect[] {
                  rect(-10, 15,    144, 80),
                  rect(15, 0,      148, 123),
                  rect(-20, -10,   199, 120),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));

        // The two upper tiers shift the default hitbox 20 pixels up.
        kBuildingSpriteInfo.put("b_b", new BuildingViewInfo("b_b", RecruitActivity.class,
                new Rect[] {
                  rect(35, 0,     91, 101),
                  rect(-10, -35,  180, 142),
                  rect(-40, -50,  217, 177),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, -20),
                  matrixRect(0, -20),
                }));
        kBuildingSpriteInfo.put("b_i", new BuildingViewInfo("b_i", ShowInfoActivity.class,
                new Rect[] {
                  rect(10, -10,   157, 124),
                  rect(-15, -30,  174, 151),
                  rect(-20, -15,  175, 121),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        kBuildingSpriteInfo.put("b_c", new BuildingViewInfo("b_c", ShowInfoActivity.class,
                new Rect[] {
                  rect(25, -10,   145, 119),
                  rect(10, 10,   138, 106),
                  rect(-25, -35,  173, 142),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        kBuildingSpriteInfo.put("b_w", new BuildingViewInfo("b_w", ShowInfoActivity.class,
                new Rect[] {
                  rect(35, 5,   102, 96),
                  rect(-5, -5,   150, 125),
                  rect(-25, -45,  177, 150),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        kBuildingSpriteInfo.put("b_wo", new BuildingViewInfo("b_wo", RecruitActivity.class,
                new Rect[] {
                  rect(15, 10, 121, 92),
                  rect(10, 5,  137, 116),
                  rect(-20, -30, 172, 152),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        // Only one tier is listed, so the academy resolves to tier 0 and to the image number 1.
        kBuildingSpriteInfo.put("b_a", new BuildingViewInfo("b_a", AcademyActivity.class,
                new Rect[] {
                  rect(-10, -75, 148, 188),
                },
                new Rect[] { 
                  rect(10, -30, 140, 162)
                }));
        kBuildingSpriteInfo.put("b_s", new BuildingViewInfo("b_s", ForgeActivity.class,
                new Rect[] {
                  rect(5, 0,   148, 89),
                  rect(15, -5,   122, 118),
                  rect(-10, -20,  173, 130),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        kBuildingSpriteInfo.put("b_f", new BuildingViewInfo("b_f", ShowInfoActivity.class,
                new Rect[] {
                  rect(5, 5,  130, 109),
                  rect(0, 15,  157, 97),
                  rect(-80, -55,  268, 171),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        kBuildingSpriteInfo.put("b_wh", new BuildingViewInfo("b_wh", ShowInfoActivity.class,
                new Rect[] {
                  rect(25, 5,  109, 97),
                  rect(-5, -5,  150, 122),
                  rect(-15, -40, 173, 160),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        kBuildingSpriteInfo.put("b_h", new BuildingViewInfo("b_h", ShowInfoActivity.class,
                new Rect[] {
                  rect(40, 35,   78, 58),
                  rect(0, 15,   169, 113),
                  rect(-20, -20, 192, 169),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        kBuildingSpriteInfo.put("b_m", new BuildingViewInfo("b_m", MarketActivity.class,
                new Rect[] {
                  rect(5, 10,  134, 88),
                  rect(5, 5,   140, 99),
                  rect(-20, -20, 167, 134),
                },
                new Rect[] { 
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                  matrixRect(0, 0),
                }));
        // The wall uses one tall rectangle for both sprite and hitbox at every tier.
        kBuildingSpriteInfo.put("b_wa", new BuildingViewInfo("b_wa", ShowInfoActivity.class,
              new Rect[] {
                rect(0, 0,  194, 1084),
                rect(0, 0,  194, 1084),
                rect(0, 0,  194, 1084),
              },
              new Rect[] { 
                rect(0, 0,  194, 1084),
                rect(0, 0,  194, 1084),
                rect(0, 0,  194, 1084),
              }));
    }
    
    /**
     * Converts x, y, width and height into Android's left, top, right and bottom; rect(-10, 15,
     * 144, 80) becomes Rect(-10, 15, 134, 95).
     */
    public static Rect rect(int x,int y,int w,int h) {
        return new Rect(x,y,x+w,y+h);
    }

    /**
     * Default building rectangle at (x, y) with the shared image size; matrixRect(0, -20) gives
     * Rect(0, -20, 165, 115).
     */
    static Rect matrixRect(int x,int y) {
        return new Rect(x,y,
                x+kBuildingImageWidth,
                y+kBuildingImageHeight);
    }

    /**
     * Returns null for a key that is absent from the chosen table; keys such as b_st and fortune
     * appear only in the non-savage table.
     */
    public static BuildingViewInfo getBuildingInfo(boolean savage, String key) {
        return savage ? kSavageBuildingSpriteInfo.get(key) : kBuildingSpriteInfo.get(key);
    }
    
    
    /**
     * Map from key to image base name, built on the first getBuildingImageBasename call and reused
     * afterwards.
     */
    private static Map<String,String> kImageNameMapping = null; 
    /**
     * Null and unknown keys both yield null.
     */
    public static String getBuildingImageBasename(String key) {
        if (kImageNameMapping == null) {
            kImageNameMapping = new HashMap<String, String>();
            
            kImageNameMapping.put("b_hq", "cityhall");
            kImageNameMapping.put("b_b", "barracks");
            kImageNameMapping.put("b_s", "forge");
            kImageNameMapping.put("b_r", "rally");
            kImageNameMapping.put("b_m", "market");
            kImageNameMapping.put("b_w", "lumbermill");
            kImageNameMapping.put("b_c", "quarry");
            kImageNameMapping.put("b_i", "ironmine");
            kImageNameMapping.put("b_f", "farm");
            kImageNameMapping.put("b_wh", "warehouse");
            kImageNameMapping.put("b_h", "hiding_place");
            kImageNameMapping.put("b_wa", "wall");
            kImageNameMapping.put("b_st", "stable");
            kImageNameMapping.put("b_wo", "workshop");
            kImageNameMapping.put("b_a", "academy");
            kImageNameMapping.put("fortune", "gc_wheel_img");
            kImageNameMapping.put("loyalty", "gc_flag_pole_img");
        }
        
        return (key == null ? null : kImageNameMapping.get(key));
    }
    
    /**
     * Appends the tier only for keys with the b_ prefix, so b_b at tier 2 gives barracks_2 while
     * fortune keeps gc_wheel_img. A non-null base implies a non-null key, so startsWith never sees
     * null.
     */
    private static String getBuildingImage(String key, int tierLevel) {
        String base = getBuildingImageBasename(key);
        if ((base != null) && key.startsWith("b_")) {
            base += ("_" + tierLevel);
        }
        
        return base;
    }
    
    /**
     * Adds cb_ in savage cities, again only for b_ keys: a savage b_b at tier 2 becomes
     * cb_barracks_2.
     */
    private static String getBuildingImage(String key, int tierLevel, boolean savage){
        String base = getBuildingImage(key, tierLevel); 
        if ((base != null) && key.startsWith("b_")) {
            base = (savage ? "cb_" : "") + base;
        }
        
        return base;
    }

    public static Drawable buildingImage(Context c, boolean savage, String key) {
        return ImageManager.getImageDrawable(c,buildingImageName(c, savage, key));
    }
    
    public static Drawable buildingImage(Context c, String key) {
        return ImageManager.getImageDrawable(c, buildingImageName(c, key));
    }
    
    /**
     * Reads the civilization level from the application's city model on every call, so the name
     * follows the city's current state.
     */
    public static String buildingImageName(Context c,  String key){
        boolean savage = ValorApplication.getApplication().getCityModel().getCivilizationLevel() == CityModel.CivilizationLevel.kSavage;
        return buildingImageName(c, savage, key);
    }
    
    /**
     * Only the wall gets the _icon suffix; a non-savage wall at tier 0 gives wall_1_icon. The key
     * must be non-null, because equals is called on it.
     */
    public static String buildingIconImageName(Context c,  String key){
        boolean savage = ValorApplication.getApplication().getCityModel().getCivilizationLevel() == CityModel.CivilizationLevel.kSavage;
        String name = buildingImageName(c, savage, key);
        if (key.equals("b_wa")) {
            name+="_icon";
        }
        return name;
    }
    
    

    public static Drawable buildingIconImage(Context c, String key) {
        return ImageManager.getImageDrawable(c,buildingIconImageName(c,key));
    }
    
    /**
     * Always asks for the building image, never the plot.
     */
    public static String buildingImageName(Context c, boolean savage, String key) {
        return buildingImageName(c, true, savage, key);
    }

    /**
     * With showBuilding, the 0-based tier becomes a 1-based image number, so tier 0 yields names
     * ending in _1; without it, the plot image name is returned.
     */
    public static String buildingImageName(Context c, boolean showBuilding,  boolean savage, String key) { 
        String buildingImageName;
        if (showBuilding) {
            int level = getTierLevel(key) + 1;
            buildingImageName = getBuildingImage(key, level, savage);
            
            // At image number 3, a non-savage farm uses farm_3_0 in place of farm_3.
            if (!savage && "b_f".equals(key) && level == 3) {
                // farm level 3 special case
                buildingImageName = "farm_3_0";
            }
        } else {
            buildingImageName = getBuildingPlotImage(savage,key);
        }
        return buildingImageName;
    }
    
    /**
     * Splits the level range into three equal bands using integer division. With maxLevel 20,
     * divisions is 6: level 5 gives tier 0, level 7 gives 1, level 13 gives 2, and level 19 passes
     * every band and falls through to 2. A maxLevel below 4 always gives tier 0, as does any level
     * of 0 or less.
     */
    public static int tierForBuildingLevel(int level, int maxLevel) {
        if(maxLevel<4){
            return 0;
        }
        int divisions = maxLevel/MAX_BUILDING_TIERS;
        for(int i = 0; i < MAX_BUILDING_TIERS; i++){
            if(level <= (i+1)*divisions){
                return i;
            }
        }
        return 2;
    }
    
    /**
     * Returns 0 when the city model has no building for the key. Otherwise the tier comes from the
     * building's current and maximum level, capped at the last sprite offset index of the entry
     * for the current civilization level, so single-rectangle entries always give 0.
     */
    public static int getTierLevel(String key) { 
        int level = 0;
        CityModel cityModel = ValorApplication.getApplication().getCityModel();
        CityHallBuilding b = cityModel.getBuilding(key);
        if (b != null) {
            int actualLevel = b.mLevel;
            int maxLevel = b.mMaxLevel;
            
            boolean savage = cityModel.getCivilizationLevel() == CityModel.CivilizationLevel.kSavage;
            level = tierForBuildingLevel(actualLevel, maxLevel);
            
            level = Math.min(level, getBuildingInfo(savage,key).mSpriteOffsets.length-1);
        }
        return level;
    }
    
    /**
     * Savage cities use barb_plot for every key, walls included; only non-savage walls get
     * wall_plot. buildingKey must be non-null.
     */
    public static String getBuildingPlotImage(boolean savage, String buildingKey) {
        if (buildingKey.equals("b_wa") && !savage) {
            return "wall_plot";
        }
        return savage ? "barb_plot" : "gc_plot_img";
    }
}
