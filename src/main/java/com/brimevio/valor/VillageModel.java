/*
 * Holds a village's name, points, coordinates, region and guild id, all set once at construction
 * and read through getters.
 */
package com.brimevio.valor;

public class VillageModel {
	private String mName;
    private String mPoints;
    private String mCoords;
    private String mRegion;
    private int guildID;

    public String getName() { return mName; }
    public String getPoints() { return mPoints; }
    public String getCoords() { return mCoords; }
    public String getRegion() { return mRegion; }
    public int getGuildID() { return guildID; }

    public VillageModel(String name, String points, String coords, String region, int gid){
        mName = name;
        // Points are stored as returned by TextFormatting.addCommaForThousands, so getPoints gives
        // that result rather than the raw argument.
        mPoints = TextFormatting.addCommaForThousands(points);
        mCoords = coords;
        mRegion = region;
        this.guildID = gid;
    }
}
