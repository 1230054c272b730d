/*
 * Pulls the details for one map coordinate out of a server response, including the city, its owner
 * and the owner's guild. It keeps them as display strings and ids, and writes the same maps into
 * the shared map model before passing the data to the base adapter. The getters return null, 0 or
 * false until a response with details arrives. When a later response lacks a section, the fields
 * from the previous one stay.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

public class CityDetailsAdapter extends Adapter {

    private String mStringData;
    private String mCharacterName, mCharacterPoints;
    private String mVillageTitle, mVillageCoords, mVillagePoints, mVillageID;
    private String mGuildName, mGuildPoints;
    private int mGuildID, mUserID;
    private boolean mControlsCity, mIsOwnCity;


    public CityDetailsAdapter(Context _ctx) {
		super(_ctx);
	}

	
	@Override
	@SuppressWarnings("unchecked")
	public void updateData(HashMap<String, Object> data, boolean connection) {

		ValorApplication application = ValorApplication.getApplication();
        MapModel mapModel = application.getMapModel();
        long now = System.currentTimeMillis();

        // Both maps are needed: the details are keyed by coordinate string, and the request body
        // names which coordinate was asked for. If either is missing, or the body has no coords,
        // no field changes and only the base update runs.
        HashMap<String, Object> info_dict = (HashMap<String, Object>) data.get("city_details");
		HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
		
		if(info_dict != null && body != null && body.containsKey("coords")) {
			String coords = body.get("coords").toString();
			
			String user_coords = (String) mCallingActivity.delegate.getCityModel().getProperty("mCoords");
			// Recomputed for each response, so it reflects only the coords of this request.
			mIsOwnCity = user_coords.equals(coords);
			
			HashMap<String, Object> city_details = (HashMap<String, Object>) info_dict.get(coords);
			if(city_details != null) {
				mStringData = city_details.toString();
				
				HashMap<String, Object> target_village = (HashMap<String, Object>) city_details.get("target_village");
				HashMap<String, Object> target_char = (HashMap<String, Object>) city_details.get("target_char");
				
				if(target_char != null && target_char.containsKey("user_id")) {
					if(target_village != null) {
						// Copies the owner's user_id into the village map, so the city model
						// stored below carries it.
						target_village.put("user_id", target_char.get("user_id"));
					}
					// Owner fields are refreshed only when a login is present, and then user_id,
					// gid and total_points must be present, with both ids numeric.
					if(target_char.get("login") != null) {
						String user_id = target_char.get("user_id").toString();
						String guild_id = target_char.get("gid").toString();
						
						mCharacterName = target_char.get("login").toString();
						mCharacterPoints = target_char.get("total_points").toString();

                        mUserID = Integer.parseInt(user_id);
                        // The owner id is compared as a string with the current user's UID: owner
                        // 42 and UID "42" give true.
                        mControlsCity = ("" + mUserID).equals(mCallingActivity.delegate.getUser_2().getUID());
						mGuildID = Integer.parseInt(guild_id);
						
						// Guild fields are reset first, so an owner without guild info does not
						// keep the previous guild's name and points.
						mGuildName = null;
						mGuildPoints = null;
						HashMap<String, Object> target_guild = (HashMap<String, Object>) target_char.get("guild_info");
						if(target_guild != null) {
							// Points are read only when a name exists, and in that case they must
							// be present.
							if(target_guild.get("name") != null) {
								mGuildName = target_guild.get("name").toString();

								mGuildPoints = target_guild.get("total_points").toString();
							}

                            // The guild model is updated whenever guild info exists, even without
                            // a name.
                            mapModel.updateGuildModelForGuildId(guild_id, target_guild, now);
						}

                        mapModel.updatePlayerModelForUserId(user_id, target_char, now);
					}
				}
				
				if(target_village != null) {
					mVillageCoords = target_village.get("coords").toString();
					mVillageID = target_village.get("id").toString();
					// Joins name, coordinates and continent: name A, coords X and continent 3 give
					// "A (X) R3".
					mVillageTitle = String.format("%s (%s) R%s", target_village.get("city_name").toString(), mVillageCoords, target_village.get("continent").toString());
					mVillagePoints = target_village.get("points").toString();

                    // Stored under the requested coords, not under the village map's own coords
                    // value.
                    mapModel.updateCityModelForCoordinate(coords, target_village, now);
				}
			}
		}
		
		// Runs on every call, including calls where no details were found.
		super.updateData(data, connection);
	}

    public boolean controlsCity() { return mControlsCity; }
	
	public boolean isOwnCity() { return mIsOwnCity; }
	
	public String getCharacterPoints() { return mCharacterPoints; }
	
	public String getStringData() { return mStringData; }
	
	public String getVillageTitle() { return mVillageTitle; }
	
	public String getCharacterName() { return mCharacterName; }
	
	public String getVillagePoints() { return mVillagePoints; }

    public int getGID() { return mGuildID; }

    public String getGuildPoints() { return mGuildPoints; }

    public String getGuildName() { return mGuildName; }

    public int getUID() { return mUserID; }

    public String getVID() { return mVillageID; }
	
	public String getVillageCoords() { return mVillageCoords; }

}
