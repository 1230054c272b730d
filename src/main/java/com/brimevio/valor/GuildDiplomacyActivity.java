/*
 * Shows the current guild's diplomacy screen: a title bar, an admin-only tag field and button that
 * opens GuildDiplomacySettingsActivity, and three cells counting allies, NAPs and enemies. Tapping
 * a non-empty cell sends that list's guild names and ids to GuildRescindActivity. When either
 * child screen returns RESULT_OK, doLayout rebuilds the views from the guild model. refreshAction
 * asks the server for "g/diplomacy" with the guild id, and GuildDiplomacyAdapter stores the reply
 * on the guild model.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildDiplomacyActivity extends PMActivity {
	/**
	 * Relation codes shared with GuildDiplomacySettingsActivity, which uses them as checkbox keys
	 * and maps them to the type letters "a", "n" and "e".
	 */
	public static final int ALLY = 1;
	public static final int NAP = 2;
	public static final int ENEMY = 3;
	
	private GuildDiplomacyAdapter mAdapter;
	/**
	 * Created only in the admin branch of setDiplomacyLayout, so it stays null for other members;
	 * it is read only by DiplomacyClickListener, which exists only in that same branch.
	 */
	private ValorEditText mEditTag;
	
	/**
	 * Request codes that onActivityResult uses to tell the two child screens apart.
	 */
	private static final int RECIND = 11;
	private static final int GUILD_DIPLOMACY_SETTINGS_ACTIVITY = 22;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!mStartingIntro) {
			mAdapter = new GuildDiplomacyAdapter(this);
			doLayout();
			// The activity closes when char_gid is negative, the guild model is missing, or the
			// guild id parses to zero or less; for example an id of "0" finishes it.
			if ((Integer) delegate.getDatalist().get("char_gid") < 0 || 
			    delegate.getUser_2().getGuildModel() == null ||
			    Integer.parseInt(delegate.getUser_2().getGuildModel().getGuildId()) <= 0) {
				finish();
			}
		}
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();

		TitleBar titleBar = new TitleBar(this, "Diplomacy", PMTime.timeDelta);
		mContentView.addView(titleBar);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		ImageView top = new ImageView(this);
		top.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(top);
		
		// The diplomacy views are added to mCellLayout before setLayout runs.
		setDiplomacyLayout();
		setLayout();
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> args) {
		// A null map is replaced so the "spin" flag can still be added before the base refresh.
		if (args == null)
			args = new HashMap<String, Object>();
		args.put("spin", "1");
		
		super.refreshAction(args);
		
		// The guild id is added after super.refreshAction returns, into the same map that goes to
		// the Connection.
		args.put("id", delegate.getUser_2().getGuildModel().getGuildId());
		
		// The reply is delivered to mAdapter, which copies the diplomacy data into the guild
		// model.
		Connection conn = new Connection(mAdapter, "base_server", "g/diplomacy", args);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}
	
	private void setDiplomacyLayout() {
		// Only admins get the tag field and the button that opens the settings screen.
		if (delegate.getUser_2().getGuildModel().isAdmin()) {
			TextView create = new TextView(this);
			create.setText(Translator.translate("Create diplomacy by guild tag"));
			create.setTextColor(getResources().getColor(R.color.newScrollColor));
			create.setTypeface(ValorTypeface.getTrebuchet());
			create.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			create.setPadding(0, pad * 2, 0, pad);
			create.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			LayoutParams createLayoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			create.setLayoutParams(createLayoutParams);
			mCellLayout.addView(create);
			
			mEditTag = new ValorEditText(this);
			LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tagLayoutParams.setMargins(pad, pad, pad, pad);
			mEditTag.setLayoutParams(tagLayoutParams);
			mCellLayout.addView(mEditTag);
			
			// Weight 1 lets the wrapper row take the spare width in mCellLayout.
			LayoutParams obLayoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
			
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(0, 0, 0, pad);
			layout.setLayoutParams(obLayoutParams);
			Button button = new Button(this);
			button.setText(Translator.translate("Diplomacy Type"));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			button.setTypeface(ValorTypeface.getTrajan());
			button.setShadowLayer(0.1F, 0, 1.0F, Color.argb(77, 255, 255, 255));
			button.setOnClickListener(new DiplomacyClickListener());
			LinearLayout.LayoutParams olLLP = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0F);
			olLLP.setMargins(0, pad, 0, pad);
			button.setLayoutParams(olLLP);
			layout.addView(button);
			mCellLayout.addView(layout);
		}
		
		// numAllies stays 0 when the guild model or its ally array is null.
		int numAllies = 0;
		GuildModel guild = delegate.getUser_2().getGuildModel();
		if (guild != null && guild.getAllies() != null)
			numAllies = guild.getAllies().length;

		ForumCellView allys = new ForumCellView(this, "Allies", numAllies, false, "", false, false, null, true);
		// A cell with no entries gets no click listener and a hidden arrow, so an empty list never
		// opens the rescind screen.
		if (numAllies > 0)
			allys.setOnClickListener(new CellClickListener("Allies"));
		else
			allys.arrow.setVisibility(View.INVISIBLE);
		
		// One params object is shared by all three cells, since each uses full width and wrapped
		// height.
		LayoutParams defaultParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		allys.setLayoutParams(defaultParams);
		int numNaps = delegate.getUser_2().getGuildModel().getNaps().length;
		ForumCellView naps = new ForumCellView(this, "Non-Aggression Pact (NAP)", numNaps, false, "", false, false, null, true);
		if (numNaps > 0)
			naps.setOnClickListener(new CellClickListener("NAP"));
		else
			naps.arrow.setVisibility(View.INVISIBLE);
		
		naps.setLayoutParams(defaultParams);
		int numEnemies = delegate.getUser_2().getGuildModel().getEnemies().length;
		ForumCellView enemies = new ForumCellView(this, "Enemies", numEnemies, false, "", false, false, null, true);
		if (numEnemies > 0)
			enemies.setOnClickListener(new CellClickListener("Enemies"));
		else
			enemies.arrow.setVisibility(View.INVISIBLE);
		
		enemies.setLayoutParams(defaultParams);
		mCellLayout.addView(allys);
		mCellLayout.addView(naps);
		mCellLayout.addView(enemies);
		
		// A 2-pixel cell without a bottom divider ends the list.
		LinearCellView view = new LinearCellView(this);
		view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 2));
		view.setBottomDivider(false);
		mCellLayout.addView(view);
	}
	
	/**
	 * Builds parallel arrays where index i of guild_names and guild_ids describe the same guild;
	 * for allies A (id "5") and B (id "9") it sends names [A, B] and ids ["5", "9"].
	 */
	private void startRecindActivity(GuildModel[] guilds, String title) {
		Bundle args = new Bundle();
		String[] guildNames = new String[guilds.length];
		String[] guildIds   = new String[guilds.length];
		
		int i = 0;
		for (GuildModel g: guilds) {
			guildNames[i] = g.getGuildName();
			guildIds[i]   = g.getGuildId();
			
			i++;
		}
		
		args.putString("title", title);
		args.putStringArray("guild_names", guildNames);
		args.putStringArray("guild_ids", guildIds);
		
		Intent intent = new Intent(this, GuildRescindActivity.class);
		intent.putExtras(args);
		this.startActivityForResult(intent, RECIND);
	}
	
	private void openGuildDiplomacySettingsActivity() {
		Bundle args = new Bundle();
		// The tag is sent exactly as typed; DiplomacyClickListener has already checked that it is
		// not empty.
		String tag = mEditTag.getText().toString();
		args.putString("tag", tag);
		
		Intent intent = new Intent(this, GuildDiplomacySettingsActivity.class);
		intent.putExtras(args);
		this.startActivityForResult(intent, GUILD_DIPLOMACY_SETTINGS_ACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both successful results only rebuild the layout; any other request code or result is
		// ignored.
		if (requestCode == RECIND && resultCode == Activity.RESULT_OK) {
			doLayout();
		} else if (requestCode == GUILD_DIPLOMACY_SETTINGS_ACTIVITY && resultCode == Activity.RESULT_OK) {
			doLayout();
		}
	}
	
	
	/**
	 * mType must be one of "Allies", "NAP" or "Enemies"; any other string makes onClick do
	 * nothing.
	 */
	private class CellClickListener implements OnClickListener {
		private String mType;
		
		public CellClickListener(String type) {
			mType = type;
		}

		@Override
		public void onClick(View view) {
			// The list is read from the guild model at click time rather than using the count
			// captured when the cell was built.
			if (mType.equals("Allies"))
				startRecindActivity(delegate.getUser_2().getGuildModel().getAllies(), "Allies");
			else if (mType.equals("NAP"))
				startRecindActivity(delegate.getUser_2().getGuildModel().getNaps(), "NAP");
			else if (mType.equals("Enemies"))
				startRecindActivity(delegate.getUser_2().getGuildModel().getEnemies(), "Enemies");
		}	
	}
	
	private class DiplomacyClickListener implements OnClickListener {
		public DiplomacyClickListener() {
		}
		
		@Override
		public void onClick(View view) {
			// An empty tag shows an error dialog instead of opening the settings screen.
			if (mEditTag.getText().length() > 0)
				openGuildDiplomacySettingsActivity();
			else {
				Bundle args = new Bundle();
				args.putString("body", "Enter a guild tag");
				showDialog(ValorDialog.ERROR, args);
			}
		}
	}
}
