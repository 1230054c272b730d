/*
 * Shows the details of one map city and offers actions on it: player and guild profiles, centering
 * the map, sending troops or resources, instant spy and returning to the player's own city.
 * onCreate fills the shared CityDetailsAdapter either from a "maps/village" request for
 * coordinates in a link URI or from the "extra" map in the intent. doLayout then reads the
 * adapter's getters to build the cells. onClick dispatches on each view's string tag, either
 * starting an activity directly or sending a server request whose body names the activity to open
 * through "new_intent".
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class CityDetailsActivity extends PMActivity {

	/**
	 * Used both as the response handler for every request this screen sends, except the reports
	 * request, and as the data source for doLayout and onClick.
	 */
	CityDetailsAdapter mAdapter;
	TextCell playerCell;
	TextCell guildCell;
	TextCell cityCell;
	/**
	 * Set only in doLayout when the city has no character name; onClick reads it to add "is_barb"
	 * to the rally point intent, so its value depends on a layout pass having run.
	 */
	private boolean isBarbarian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When mStartingIntro is true no adapter is created, so code that later reads mAdapter
		// assumes this branch ran.
		if (!mStartingIntro) {
			mAdapter = new CityDetailsAdapter(this);
			pmAdapter = mAdapter;
			
			Uri data = getIntent().getData();
			if (data != null) {
				// A link URI carries only an id, taken as the coordinates; the city data then
				// arrives asynchronously through the adapter instead of from intent extras.
				String coords = Linkifier.getIdFromUri(data.toString());
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("coords", coords);

				Connection conn = new Connection(
					mAdapter,
					"base_server",
					"maps/village",
					body
				);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(
					ConnectionManager.BACKGROUND_PRIORITY,
					conn
				);
			} else {
				// Without URI data the intent must carry a serializable HashMap under "extra"; a
				// missing key or extras bundle fails at this cast or call.
				mAdapter.updateData(((HashMap<String, Object>) getIntent().getExtras().getSerializable("extra")), false);
			}
		}
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> body) {
		// A null body is replaced so the "spin" flag and coordinates can always be added before
		// the request is built.
		if(body == null) body = new HashMap<String, Object>();
		
		// Enables spinner.
		body.put("spin", "1");
		super.refreshAction(body); // Enables "Refreshing..." Text.
		// Coordinates are added after the superclass call, so the refresh always targets the city
		// currently held by the adapter.
		body.put("coords", mAdapter.getVillageCoords());
		Connection conn = new Connection(mAdapter, "base_server", "maps/village", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);		
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		// The padding scales with the device ratio and is truncated by the int cast, for example a
		// ratio of 1.33 gives 5.32 and so 5 px.
		int padding = (int)(CompatibilityTester.compatibilityRatio * 4);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		// TITLEBAR
		mTitleBar = new TitleBar(this, "City Details", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		// HORIZONTAL DIVIDER
		ImageView horizontalDivider = new ImageView(this);
		horizontalDivider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(horizontalDivider);
		
		
		ColorDrawable trans = new ColorDrawable(Color.BLACK);
		// An alpha of 114 out of 255 gives a black backdrop about 45 percent opaque behind the
		// city title row.
		trans.setAlpha(114);
		// CITY CELL
		TextCell cityCell = new TextCell(this,true,trans);
		cityCell.setLeftText(mAdapter.getVillageTitle());
		String pointString = TextFormatting.addCommaForThousands(mAdapter.getVillagePoints())+"P";
		cityCell.setRightText(pointString);
		cityCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		cityCell.setArrowVisibility(View.GONE);

		// PLAYER CELL
		boolean playerIsAbandoned = mAdapter.getCharacterName()!= null;
		// The flag is true when a character name exists; only then does the cell show name and
		// points and respond to taps.
		TextCell playerCell = new TextCell(this,false,null,playerIsAbandoned,1); //This is actually abandoned if the characterName is null
		playerCell.setTag("player");
		playerCell.setLeftText("Player:");
		if(playerIsAbandoned){
			playerCell.setRightText(mAdapter.getCharacterName() + " " + TextFormatting.addCommaForThousands(mAdapter.getCharacterPoints())+"P");
			playerCell.setOnClickListener(this);
		} else {
			playerCell.setRightText(Translator.translate("None"));
			// A city without a character name is marked as barbarian here, and the menu prompt is
			// suppressed while the tutorial is between its map and rally point steps.
			isBarbarian = true;
			int tutStep = Tutorial.getCurrentStep();
			dontShowMenuPrompt = !Tutorial.isComplete() && tutStep >= Tutorial.TUTORIAL_MAP && tutStep <= Tutorial.TUTORIAL_RALLY_POINT;
		}
		playerCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		playerCell.setPadding(0,  padding, 0, padding); //This cell is taller than normal 
		

		// GUILD CELL
		boolean guildIsAbandoned = (mAdapter.getGuildName() != null);
		// As with the player cell, the flag is true when a guild name exists, and only then is the
		// cell clickable.
		TextCell guildCell = new TextCell(this,false, null,guildIsAbandoned,1); //This is actually abandoned if the guildName is null
		guildCell.setTag("guild");
		guildCell.setLeftText("Guild:");
		if(guildIsAbandoned){
			guildCell.setRightText(mAdapter.getGuildName() + " " + TextFormatting.addCommaForThousands(mAdapter.getGuildPoints())+"P");
			guildCell.setOnClickListener(this);
		} else {
			guildCell.setRightText(Translator.translate("None"));
		}
		guildCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		guildCell.setPadding(0,  padding, 0, padding); //This cell is taller than normal 

		TextImageCell centerOnMap = new TextImageCell(this, "center_map_img", 	true, false,false);
		centerOnMap.setTag("center_on_map");
		centerOnMap.setText("Center on Map");
		centerOnMap.setTextColor(getResources().getColor(R.color.newScrollColor));
		centerOnMap.setOnClickListener(this);

		int currPhase = Tutorial.getCurrentStep();
		// The send troops button is highlighted under the same tutorial step range used for the
		// menu prompt, but only for a barbarian city.
		boolean highlightBarbTroopsBtn = (isBarbarian && !Tutorial.isComplete() && currPhase >= Tutorial.TUTORIAL_MAP && currPhase <= Tutorial.TUTORIAL_RALLY_POINT);
		TextImageCell sendTroops = new TextImageCell(this, "send_troops_img", 	true, false,highlightBarbTroopsBtn);
		sendTroops.setTag("send_troops");
		sendTroops.setText("Send Troops");
		sendTroops.setTextColor(getResources().getColor(R.color.newScrollColor));
		sendTroops.setOnClickListener(this);

        mCellLayout.addView(cityCell);
        mCellLayout.addView(playerCell);
        mCellLayout.addView(guildCell);
        mCellLayout.addView(centerOnMap);
        mCellLayout.addView(sendTroops);

		// The premium item map comes from the delegate's shared data list, and parseInt throws if
		// the user's UID string is not numeric.
		HashMap<String, Object> premium = (HashMap<String, Object>)delegate.getDatalist().get("premium_items");
		// Instant spy is only offered for other players' cities when the item is available.
		if(premium != null && premium.containsKey("reveal_city") &&
				mAdapter.getUID() != Integer.parseInt(delegate.getUser_2().getUID())
				) {
			TextImageCell instantSpy = new TextImageCell(this, "premium_reveal_city", true);
			instantSpy.setText("Instant Spy");
			instantSpy.setTextColor(getResources().getColor(R.color.newScrollColor));
			// The spy icon reuses the center on map icon's width so the two action rows line up.
			instantSpy.setImageDimensions(centerOnMap.getImageWidth(), padding);

			instantSpy.setTag("instant");
			// The view id comes from a shared lookup by the key "CityDetails.instant_spy" so other
			// code can find this row by id.
			instantSpy.setId(SpotlightConstants.mMap.get("CityDetails.instant_spy"));
			instantSpy.setOnClickListener(this);
			mCellLayout.addView(instantSpy);
		}

		// Send resources is left out for the player's own city.
		if(!mAdapter.isOwnCity()) {
			TextImageCell sendResources = new TextImageCell(this, "send_resources_img", true);
			sendResources.setText("Send Resources");
			sendResources.setTextColor(getResources().getColor(R.color.newScrollColor));
			sendResources.setTag("send_resources");
			sendResources.setOnClickListener(this);
			mCellLayout.addView(sendResources);
		}
		
		// The button is centered inside a full-width row by its weight of 1 and CENTER gravity;
		// its text size scales with the ratio, so a ratio of 2 gives 28 px.
		if(mAdapter.controlsCity()) {
			LinearCellView buttoncell = new LinearCellView(this);
			buttoncell.setPadding(0,padding,0,padding);
			buttoncell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			Button goToMyCity = new Button(this);
			goToMyCity.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			goToMyCity.setText(Translator.translate("map_go_to_my_city"));
			goToMyCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * CompatibilityTester.compatibilityRatio);
			goToMyCity.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
			goToMyCity.setOnClickListener(this);
			goToMyCity.setTag("go_to_my_city");
			goToMyCity.setTypeface(ValorTypeface.getTrajan());
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			buttonParams.gravity = Gravity.CENTER;
			goToMyCity.setLayoutParams(buttonParams);
			buttoncell.addView(goToMyCity);
			mCellLayout.addView(buttoncell);
		}

		// A final cell one pixel high with no bottom divider closes the list.
		LinearCellView cellView = new LinearCellView(this);
		cellView.setBottomDivider(false);
		cellView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 1));
		mCellLayout.addView(cellView);

		setLayout();
	}

	
	
	@Override
	public void requestAction(HashMap<String, Object> data) {
		super.requestAction(data); 
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		// The superclass handles the click first, then a null view is ignored before its tag is
		// read.
		if(view == null) { return ; }
		
		// Tags are compared with "literal".equals(tag), so an untagged view simply matches no
		// branch.
		Object tag = view.getTag();
		
		if("player".equals(tag)){
			
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("new_intent", PlayerDetailsActivity.class);
			body.put("target_uid", mAdapter.getUID());

			Connection conn = new Connection(
				mAdapter,
				"base_server",
				"maps/user",
				body
			);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(
				ConnectionManager.IMMEDIATE_PRIORITY,
				conn
			);
		} else if("guild".equals(tag)){
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("new_intent", GuildProfileActivity.class);
			body.put("id", mAdapter.getGID());
			
			Connection conn = new Connection(
				mAdapter,
				"base_server",
				"g/profile",
				body
			);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(
				ConnectionManager.IMMEDIATE_PRIORITY,
				conn
			);
		} else if("send_troops".equals(tag)){
			Intent next = new Intent(this, RallyPointActivity.class);
			next.putExtra("coords", mAdapter.getVillageCoords());
			// The rally point screen opens on its commands menu, passed as the enum ordinal.
			next.putExtra("menu_selection", RallyPointActivity.ERallyPointMenus.kCommands.ordinal());
			if(isBarbarian) next.putExtra("is_barb", 1);
			startActivity(next);
		} else if("instant".equals(tag)){
			HashMap<String, Object> premium = (HashMap<String, Object>)delegate.getDatalist().get("premium_items");
			InstantItemOfferPack revealIncoming = new InstantItemOfferPack((HashMap<String, Object>)premium.get("reveal_city"));
			
			Intent i = new Intent(this, SpeedUpActivity.class);
			// The village id string must be numeric for parseInt, and request code 35 links this
			// launch to onActivityResult.
			i.putExtra("id", Integer.parseInt(mAdapter.getVID()));
			i.putExtra("offer", revealIncoming);
			i.putExtra("coords", mAdapter.getVillageCoords());
			i.putExtra("item_key", "reveal_city");
			startActivityForResult(i, 35);
		} else if("center_on_map".equals(tag)){
			
			String coords = mAdapter.getVillageCoords();
			// Coordinates must have the form "x,y", for example "12,34" gives x 12 and y 34; a
			// string with no comma fails on chunks[1], and non-numeric parts fail in parseInt.
			String[] chunks = coords.split(",");
			String x = chunks[0];
			String y = chunks[1];
			
			Class<?> mapClass = MapGLGame.class;
			
			Intent next = new Intent(this, mapClass);
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("new_intent", mapClass);
			
			MapModel m = delegate.getMapModel();
			int w = ((Number)m.getProperty("mWorldWidth")).intValue();
			int h = ((Number)m.getProperty("mWorldHeight")).intValue();
			
			Point pt = new Point(Integer.parseInt(x), Integer.parseInt(y));
			// Each axis is passed through normalizeInt with the world width or height read from
			// the map model before being handed to the map as my_x and my_y.
			pt.x = MapConstants.normalizeInt(pt.x, w);
			pt.y = MapConstants.normalizeInt(pt.y, h);
			
			body.put("my_x", pt.x);
			body.put("my_y", pt.y);
			
			next.putExtra("extra", body);
			startActivity(next);
		} else if("send_resources".equals(tag)){
			Intent next = new Intent(this, MarketActivity.class);
			next.putExtra("coords", mAdapter.getVillageCoords());
			startActivity(next);
		} else if("go_to_my_city".equals(tag)){
			// For the player's own city the home screen is opened directly and CLEAR_TOP removes
			// the activities above it; otherwise the village is fetched first by its id.
			if(mAdapter.isOwnCity()){
				Intent gcoIntent = new Intent(this, GCOActivity.class);
				gcoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(gcoIntent);	
			} else {
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("new_intent", GCOActivity.class);
				body.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
				body.put("vid", mAdapter.getVID());
				Connection conn = new Connection(mAdapter, "base_server", "village/get", body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, conn);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful return from the instant spy screen, request code 35, triggers a fetch
		// of all reports, which opens the reports mailbox.
		if((requestCode == 35)
				&& resultCode == RESULT_OK) {
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("new_intent", MailReportsActivity.class);
			body.put("report_id", 0);
			
			// Unlike the other requests here, this one uses the activity itself as the handler,
			// not the adapter.
			Connection conn = new Connection(this, "base_server", "r/get_all_reports", body);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(
				ConnectionManager.IMMEDIATE_PRIORITY, 
				conn
			);
		}
	}
}
