/*
 * Shows one player's profile. On create it either asks the server ("maps/user") for the player's
 * details, when opened from a link URI, or passes the intent's "extra" map straight to the
 * adapter. doLayout builds the title, score/rank, guild, action and city rows from the adapter's
 * getters only, so the rows show whatever updateData last stored. onClick sorts taps by view tag:
 * it opens the mail composer or starts an immediate-priority request for a city, a guild or a
 * guild invite.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerDetailsActivity extends PMActivity {
	PlayerDetailsAdapter mAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing is set up while the intro is starting, so mAdapter stays null on that path.
		if (!mStartingIntro) {
			mAdapter = new PlayerDetailsAdapter(this);
			pmAdapter = mAdapter;
			
			Uri uri = getIntent().getData();
			if (uri != null) {
				// opened from a player link, fetch the details by id
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("target_uid", Linkifier.getIdFromUri(uri.toString()));
				Connection c = new Connection(mAdapter, "base_server", "maps/user", body);
				// Not immediate: this screen is not yet the current one, so the spinner would be the
				// previous screen's and would stay over this one.
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
			} else {
				// The non-link path uses the map stored under "extra" as the response data and
				// passes false as the cache flag.
				mAdapter.updateData((HashMap<String,Object>) this.getIntent().getExtras().getSerializable("extra"), false);
			}
		}
	}
	
	@Override
	public void refreshAction(HashMap<String,Object> body) {
		if (body == null)
			body = new HashMap<String, Object>();
		// The map gets "spin" before super.refreshAction sees it, and "target_uid" only after. The
		// same map object then becomes the request body.
		body.put("spin", "1");
		
		super.refreshAction(body);
		
		// The uid comes from the adapter, so a refresh can only target a player whose details set
		// mUid.
		body.put("target_uid", mAdapter.getUID());
		Connection c = new Connection(mAdapter, "base_server", "maps/user", body);
		// Refreshes and link loads go out at background priority, while taps use immediate
		// priority.
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		int p = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		mTitleBar = new TitleBar(this, mAdapter.getPlayerName(), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView titleDiv = new ImageView(this);
		titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(titleDiv);
	
		if (mAdapter.getScoresAndRanks() != null) {
			for (HashMap<String, String> displayItem : mAdapter.getScoresAndRanks()) {
				// One scores map can hold several label/value pairs, and each pair becomes its own
				// row. Rows from one map follow HashMap iteration order, which is not fixed.
				for (String key : displayItem.keySet()) {
					TextCell textCell = new TextCell(this);
					textCell.setLeftText(key);
					textCell.setRightText(displayItem.get(key));
					textCell.setTextColor(getResources().getColor(R.color.newScrollColor));
					textCell.setArrowVisibility(View.GONE);
					mCellLayout.addView(textCell);
				}
			}
		}
		
		// With no guild name the row shows the translated "None". The click still arrives, and
		// onClick then returns without a request.
		boolean highlight = mAdapter.getGuildName() != null;
		TextCell textCell = new TextCell(this, false, null, highlight, 1);
		textCell.setLeftText("Guild");
		if (highlight)
			textCell.setRightText(mAdapter.getGuildName());
		else
			textCell.setRightText(Translator.translate("None"));
		textCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		textCell.setOnClickListener(this);
		textCell.setTag("guild");
		textCell.setArrowVisibility(View.GONE);
		
		mCellLayout.addView(textCell);
		
		final String userId = delegate.getUser_2().getUID(); // this is the current user

		// The message row and the invite row appear only for other players. On your own profile
		// neither is added.
		if (!userId.equals(mAdapter.getUID())) {
			// The invite row also needs the current user to have a guild model with admin rights.
			// onClick relies on that guild model when it reads the guild id.
			if (delegate.getUser_2().getGuildModel() != null 
					&& delegate.getUser_2().getGuildModel().isAdmin()) {
			// Guild invite, only for guild admins
			TextImageCell guildInviteCell = new TextImageCell(this, "guild_invite_img", true);
			guildInviteCell.setText("Send Guild Invite");
			guildInviteCell.setTag("send_invite");
			guildInviteCell.setImagePadding(p, p, p, p);
			guildInviteCell.setTextColor(getResources().getColor(R.color.newScrollColor));
			guildInviteCell.setBottomDivider(false);
			guildInviteCell.setOnClickListener(this);
			mCellLayout.addView(guildInviteCell);
			}
			
			TextImageCell sendMailCell = new TextImageCell(this, "send_message_img", true);
			sendMailCell.setText("Send Message");
			sendMailCell.setTag("send_message");
			sendMailCell.setTextColor(getResources().getColor(R.color.newScrollColor));
			sendMailCell.setImagePadding(p, p, 0, p);
			sendMailCell.setBottomDivider(false);
			sendMailCell.setOnClickListener(this);			
			mCellLayout.addView(sendMailCell);
		}
		
		ArrayList<VillageModel> villages = mAdapter.getVillages();
		if (villages != null && villages.size() > 0) {
			TextCell villageTitleCell = new TextCell(this, true);
			villageTitleCell.setLeftText(Translator.translate("Cities"));
			// The header's right text is the city count, for example 3 cities gives "3".
			villageTitleCell.setRightText(Integer.toString(villages.size()));
			villageTitleCell.setTextColor(getResources().getColor(R.color.newScrollColor));
			villageTitleCell.setArrowVisibility(View.GONE);
			mCellLayout.addView(villageTitleCell);
			
			for (VillageModel village : villages) {
				TextCell villageCell = new TextCell(this, false, null, true, 1);
				// For example, name "Keep", coords "12|34" and region "5" give "Keep (12|34) R5".
				villageCell.setLeftText(String.format("%s (%s) R%s", village.getName(), village.getCoords(), village.getRegion()));
				villageCell.setRightText(village.getPoints() + "P");
				villageCell.setTextColor(getResources().getColor(R.color.newScrollColor));
				villageCell.setOnClickListener(this);
				villageCell.setTag("village");
				// The keyed tag carries the VillageModel next to the plain "village" tag, and
				// onClick reads both.
				villageCell.setTag(R.id.villageModel, village);
				villageCell.setPadding(0, 5, 0, 5);
				mCellLayout.addView(villageCell);
			}
			
			LinearCellView bottomDiv = new LinearCellView(this);
			bottomDiv.setBottomDivider(false);
			// An empty row two pixels high and full width closes the city list.
			bottomDiv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			mCellLayout.addView(bottomDiv);
		}
		
		setLayout();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v != null) {
			Connection conn = null;
			Object id = v.getTag();
			if ("send_message".equals(id)) {
				Intent mailIntent = new Intent(this, MailComposeActivity.class);
				mailIntent.putExtra("login", mAdapter.getPlayerName());
				startActivity(mailIntent);
				// Mail needs no server request, so the method returns before the launch step.
				return;
			} else if ("village".equals(id)) {
				VillageModel village = (VillageModel) v.getTag(R.id.villageModel);
				HashMap<String, Object> body = new HashMap<String, Object>();
				// "new_intent" passes the class of the screen to open through the request body.
				body.put("new_intent", CityDetailsActivity.class);
				body.put("coords", village.getCoords());
				body.put("target_vid", village.getGuildID());
				conn = new Connection(mAdapter, "base_server", "maps/village", body);
			} else if ("guild".equals(id)) {
				if (mAdapter.getGuildName() != null) {
					HashMap<String, Object> body = new HashMap<String, Object>();
					body.put("new_intent", GuildProfileActivity.class);
					body.put("id", mAdapter.getGuildID());
					// Unlike the other requests, this one uses the activity itself as the handler
					// instead of mAdapter.
					conn = new Connection(this, "base_server", "g/profile", body);
				} else
					return;
			} else if ("send_invite".equals(id)) {
				HashMap<String, Object> hash = new HashMap<String, Object>();
				hash.put("login", mAdapter.getPlayerName());
				hash.put("id", delegate.getUser_2().getGuildModel().getGuildId());
				conn = new Connection(new GuildInviteAdapter(this), "base_server", "g/invite", hash);
			}
			// A tag that matches no branch leaves conn null, and nothing is launched.
			if (conn != null) {
				ConnectionManager.getConnectionManager().addConnectionAndLaunch
						(ConnectionManager.IMMEDIATE_PRIORITY, conn);
			}
		}
	}
}
