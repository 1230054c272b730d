/*
 * Shows a guild's member roster as a table and sends the guild actions chosen for a member to the
 * server. onCreate fills a GuildMembersAdapter from the launching intent's stashed map or from the
 * delegate's data list. Later resumes re-request the roster through refreshAction, and the reply
 * goes to that same adapter. doLayout reads the adapter's members and guild id to build one row
 * per member, with an Edit button column only when the user is an admin of their own guild.
 * Tapping a row asks the server for that player's data, Edit opens GuildHierarchyActivity, and
 * kick, promote or demote requests go out from dialogReceiver once a dialog closes without being
 * cancelled.
 */
package com.brimevio.valor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildMembersActivity extends PMActivity {
    /**
     * Receives the roster data and the replies to the members, kick, promote and demote requests;
     * it is also handed to the superclass as pmAdapter.
     */
    private GuildMembersAdapter mAdapter;
	
	/**
	 * Request code passed to startActivityForResult when the hierarchy screen is opened.
	 */
	private final static int GUILD_HIERARCHY_ACTIVITY = 44;
	
	/**
	 * Set at the end of onCreate and cleared by the first onResume, so the roster just loaded
	 * there is not fetched again right away.
	 */
	private boolean created;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is built while mStartingIntro is set, and onResume checks the same flag, so in
        // that case mAdapter stays unset and no refresh is sent.
        if (!mStartingIntro) {
            mAdapter = new GuildMembersAdapter(this);
            pmAdapter = mAdapter;

            // get data from stashed bundle if it exists
            Bundle data = getIntent().getExtras();
            // Any extras bundle takes this branch, and the roster map is read from its "extra"
            // key.
            if (data != null) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> stashedData = (HashMap<String, Object>) data.getSerializable("extra");
                mAdapter.updateData(stashedData, false);
            } else {
                // Without extras, the roster comes from the delegate's current data list.
                HashMap<String, Object> m = delegate.getDatalist();
                mAdapter.updateData(m, false);
            }

            created = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if (!mStartingIntro) {
	        if (created) {
	        	created = false;
	        } else {
	        	// Every resume after the first refetches the roster; an empty map is enough, since
	        	// refreshAction adds the spin flag and the guild id itself.
	        	refreshAction(new HashMap<String, Object>());
	        }
        }
    }

    /**
     * Requests the member list of the adapter's guild at background priority, with the reply
     * delivered to mAdapter. A null argument is replaced by a new map, while a map that is passed
     * in is modified in place.
     */
    public void refreshAction(HashMap<String, Object> extrasin) {
        HashMap<String, Object> extras = extrasin != null ? extrasin : new HashMap<String, Object>();
        extras.put("spin", "1");
        // The superclass sees the extras with "spin" set, but before "id" is added.
        super.refreshAction(extras);

        // The guild id comes from the last updateData call; if that data had no "body", the id
        // keeps its earlier value, which is null at first.
        extras.put("id", mAdapter.getGuildId());

        Connection c = new Connection(mAdapter, "base_server", "g/members", extras);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
    }

	@Override
    protected void doLayout() {
        super.doLayout();
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

        mTitleBar = new TitleBar(GuildMembersActivity.this, Translator.translate("Members"), PMTime.timeDelta);
        mContentView.addView(mTitleBar);
		
        ImageView titleDiv = new ImageView(this);
        titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(titleDiv);

        // The table has six columns: 0 holds the Edit button or a zero-width spacer, 1 the name
        // and rank icon, 2 the rank, 3 the points, 4 the cities and 5 the arrow. Columns 1 and 4
        // take spare width, and columns 0, 1 and 4 may shrink when a row is too wide.
        TableLayout table = new TableLayout(this);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        table.setColumnShrinkable(0, true);
        table.setColumnStretchable(1, true);
        table.setColumnShrinkable(1, true);
        table.setColumnStretchable(4, true);
        table.setColumnShrinkable(4, true);

        // Admin controls need both conditions: the user's guild model marks them as admin, and the
        // adapter's data had no "target_guild_info", so it is their own guild. A null guild model
        // leaves the controls off.
        final GuildModel userGuildModel = delegate.getUser_2().getGuildModel();
        
        boolean isAdmin = false;
        if (userGuildModel != null) {
            isAdmin = userGuildModel.isAdmin() && mAdapter.isOwnGuild();
        }

        // Used only for its intrinsic height, which sizes the spacer in rows without an Edit
        // button.
        Drawable buttonDrawable = ImageManager.getButtonDrawable(this, "mini_brown_75_btn");
  
        /*Table headers*/
        String headerNames[] = {"Name", "Rank", "Points", "Cities"};
        // After the loop, tv holds the last header ("Cities") and tvName the first ("Name").
        TextView tv = null;
        TextView tvName = null;
        
        TableCellRow tcrHeaderCell = new TableCellRow(this);
        tcrHeaderCell.setPadding(0, pad, 0, pad);
        
        // An empty view fills column 0 of the header, above the Edit buttons or spacers.
        View nothing = new View(this);
        tcrHeaderCell.addView(nothing);
        
        for (String headerName : headerNames) {
            tv = new TextView(this);
            if (tvName == null) {
            	tvName = tv;
            }
    		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    		tv.setTextColor(getResources().getColor(R.color.newScrollColor));
    		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    		SpannableString spanString = new SpannableString(headerName);
    		spanString.setSpan(new ValorTypeface.TypefaceSpan("bold", ValorTypeface.getTrebuchet()), 0, headerName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    		tv.setText(spanString);
        	TableRow.LayoutParams textViewParams = new TableRow.LayoutParams();
    		textViewParams.setMargins(pad, pad, pad, pad);
    		tv.setLayoutParams(textViewParams);
    		tcrHeaderCell.addView(tv);
        }
        ((TableRow.LayoutParams)tvName.getLayoutParams()).leftMargin = pad;
        // Right-aligns the Cities header to match the right-aligned city counts below it.
        tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        
        // The arrow is made invisible rather than gone, so column 5 of the header keeps the
        // arrow's width and the header cells line up with the member rows.
        ImageView digDownSpacer = new ImageView(this);
        TableRow.LayoutParams digDownIconParamsSpacer = new TableRow.LayoutParams();
        digDownIconParamsSpacer.setMargins(pad, pad, pad, pad);
        digDownSpacer.setLayoutParams(digDownIconParamsSpacer);
        digDownSpacer.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
        digDownSpacer.setScaleType(ImageView.ScaleType.CENTER);
        digDownSpacer.setVisibility(View.INVISIBLE);
        
        tcrHeaderCell.addView(digDownSpacer);
        table.addView(tcrHeaderCell);        
        
        // The UID string must parse as an int, or Integer.parseInt throws NumberFormatException.
        // It is compared with each member's user id to find the user's own row.
        int uid = Integer.parseInt(delegate.getUser_2().getUID());
        ArrayList<GuildMemberModel> guildMembers = mAdapter.getGuildMembers();
        for (final GuildMemberModel member : guildMembers) {
            TableCellRow tcrOverviewRow = new TableCellRow(this);
			
			// highlight the current user's own row
			if (member.getUserID() == uid) {
            	tcrOverviewRow.setBackgroundColor(Color.WHITE);
    			// An alpha of 51 out of 255 gives the white background 20% opacity.
    			tcrOverviewRow.getBackground().setAlpha(51);
            }
			
            tcrOverviewRow.setPadding(0, pad, 0, pad);
            tcrOverviewRow.setOrientation(LinearLayout.HORIZONTAL);
            TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tcrOverviewRow.setLayoutParams(rowLayoutParams);
            // The row carries two tags: onClick matches the plain "member" tag, and the keyed tag
            // carries the model whose id it sends.
            tcrOverviewRow.setTag("member");
            tcrOverviewRow.setTag(R.id.guildMemberModel, member);
            // Row taps go to this activity's onClick.
            tcrOverviewRow.setOnClickListener(this);

            if (isAdmin) {
                // Open hierarchy edit button
                Button edit = new Button(this);
                edit.setGravity(Gravity.CENTER);
                edit.setText(Translator.translate("Edit"));
    			edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    			edit.setTypeface(ValorTypeface.getTrajan());
    			edit.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
                edit.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mini_brown_75_btn"));
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                params.setMargins(pad,pad,0,pad);
                edit.setLayoutParams(params);
                edit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	// The loop variable is final and captured per iteration, so each button
                    	// opens the hierarchy for its own row's member.
                    	openGuildHierarchyActivity(member.getUserID(), member.getLevel());
                    }
                });
                tcrOverviewRow.addView(edit);
            } else {
                // Rows without admin controls put a zero-width view in column 0 that is as tall as
                // the button drawable, so column 0 exists in every row and each row keeps the
                // button's height.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(0, buttonDrawable.getIntrinsicHeight());
                View spacerView = new View(this);
                tcrOverviewRow.addView(spacerView, lp);
            }
            
            /* Name + Rank icon */
            LinearLayout nameAndIconBox = new LinearLayout(this);
            nameAndIconBox.setPadding(pad, 0, pad, 0);
            TableRow.LayoutParams nameAndIconParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            nameAndIconParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
            nameAndIconBox.setLayoutParams(nameAndIconParams);
            nameAndIconBox.setOrientation(LinearLayout.HORIZONTAL);
            
            TextView name = new TextView(this);
            LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
            nameLayoutParams.gravity = Gravity.CENTER;
            name.setLayoutParams(nameLayoutParams);
            name.setTextColor(getResources().getColor(R.color.newScrollColor));
            name.setText(member.getName());
            name.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
            name.setTypeface(ValorTypeface.getTrebuchet());
            nameAndIconBox.addView(name);
            
            ImageView rankIcon = new ImageView(this);
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            rankIcon.setLayoutParams(iconLayoutParams);
        	
            // Level 0 shows the warlord icon, level 1 the general icon and level 2 the captain
            // icon; any other level leaves the icon empty.
            if (member.getLevel() == 0) {
        		rankIcon.setImageDrawable(ImageManager.getImageDrawable(this, "guild_warlord_img"));
        	} else if (member.getLevel() == 2) {
        		rankIcon.setImageDrawable(ImageManager.getImageDrawable(this, "guild_captain_img"));
        	} else if (member.getLevel() == 1) {
        		rankIcon.setImageDrawable(ImageManager.getImageDrawable(this, "guild_general_img"));
        	}
        	rankIcon.setScaleType(ImageView.ScaleType.FIT_START);
            
            nameAndIconBox.addView(rankIcon);
            tcrOverviewRow.addView(nameAndIconBox);
            
            /* Rank */
            tv = new TextView(this);
        	// MATCH_PARENT lets the cell fill the row height, so its vertical centering lines up
        	// with the other cells.
        	TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        	textViewParams.setMargins(pad, 0, pad, 0);
            tv.setLayoutParams(textViewParams);
            tv.setText(member.getRank());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    		tv.setTypeface(ValorTypeface.getTrebuchet());
            tv.setTextColor(getResources().getColor(R.color.newScrollColor));
            tcrOverviewRow.addView(tv); /*Added to row here*/
            
            /* Points */
            tv = new TextView(this);
        	textViewParams = new TableRow.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        	textViewParams.setMargins(pad, 0, pad, 0);
            tv.setLayoutParams(textViewParams);
            tv.setText(member.getTotalPoints());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
            tv.setTypeface(ValorTypeface.getTrebuchet());
    		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            tv.setTextColor(getResources().getColor(R.color.newScrollColor));
            tcrOverviewRow.addView(tv); /*Added to row here*/
            
            
            /* Cities */
            tv = new TextView(this);
        	textViewParams = new TableRow.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        	textViewParams.setMargins(pad, 0, pad, 0);
            tv.setLayoutParams(textViewParams);
            tv.setText(member.getNumberVillages());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
            tv.setTypeface(ValorTypeface.getTrebuchet());
            tv.setTextColor(getResources().getColor(R.color.newScrollColor));
    		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            tcrOverviewRow.addView(tv); /*Added to row here*/
            
            // The arrow sits in column 5 of each row, and the invisible header spacer reserves the
            // same width.
            ImageView digDownIcon = new ImageView(this);
            TableRow.LayoutParams digDownIconParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            digDownIconParams.setMargins(pad, pad, pad, pad);
            digDownIcon.setLayoutParams(digDownIconParams);
            digDownIcon.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
            digDownIcon.setScaleType(ImageView.ScaleType.CENTER);
            tcrOverviewRow.addView(digDownIcon);
            
            table.addView(tcrOverviewRow);
        }
        
        mCellLayout.addView(table);
        // A divider two pixels high sits below the table, with its own bottom divider switched
        // off.
        LinearCellView bottomDiv = new LinearCellView(this);
        bottomDiv.setBottomDivider(false);
        bottomDiv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
        mCellLayout.addView(bottomDiv);

        setLayout();
    }

    /**
     * Handles taps on member rows by asking the server for the tapped player's data at immediate
     * priority. The reply goes to this activity, with "new_intent" set to PlayerDetailsActivity
     * and the user id under "target_uid". Any view without the "member" tag, including a null
     * view, gets only the superclass handling.
     */
    public void onClick(View v) {
        super.onClick(v);

        if (v != null) {
            Object tag = v.getTag();

            if ("member".equals(tag)) {
                HashMap<String, Object> m = new HashMap<String, Object>();
                m.put("new_intent", PlayerDetailsActivity.class);
                GuildMemberModel clickedUser = (GuildMemberModel) v.getTag(R.id.guildMemberModel);
                m.put("target_uid", clickedUser.getUserID());

                Connection c = new Connection(this, "base_server", "maps/user", m);
                ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
            }
        }
    }
    
    /**
     * Opens GuildHierarchyActivity with the member's user id under "id" and rank level under
     * "level", and asks for a result tagged with GUILD_HIERARCHY_ACTIVITY.
     */
    private void openGuildHierarchyActivity(int uid, int level) {
		Bundle b = new Bundle();
		b.putInt("id", uid);
		b.putInt("level", level);
		
		Intent i = new Intent(this, GuildHierarchyActivity.class);
		i.putExtras(b);
		startActivityForResult(i, GUILD_HIERARCHY_ACTIVITY);
	}

    @Override
    public Dialog onCreateDialog(int id, final Bundle bundle) {
        ValorDialog valorDialog = new ValorDialog(this);
        Dialog dialog = valorDialog.getDialog(id, bundle);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // Cancelling a dialog runs onCancel before onDismiss, so the flag is already set
                // here and the action is skipped. Resetting the flag afterwards lets the next
                // dialog act again.
                if (!mDialogCancelled) {
                    dialogReceiver(bundle);
                }
                mDialogCancelled = false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                mDialogCancelled = true;
            }
        });

        return dialog;
    }

    /**
     * An error dialog's bundle holds no "title" and sends nothing. The action is picked by matching it against the exact
     * strings below; any other title sends nothing. A missing "member_id" reads as 0.
     */
    public void dialogReceiver(Bundle bundle) {
        super.dialogReceiver(bundle);

        // Re-checks mDialogCancelled after the superclass handling, so nothing is sent while a
        // cancellation is pending.
        if (!mDialogCancelled) {
            HashMap<String, Object> extras = new HashMap<String, Object>();
            // member_id is stored as a boxed Integer, and the guild id is the adapter's current
            // one.
            extras.put("user_id", bundle.getInt("member_id"));
            extras.put("id", mAdapter.getGuildId());

            if ("Kick User".equals(bundle.getString("title"))) {
                // Each of the three actions sets skipNextMusicResume before its request goes out, and
                // its response goes to the adapter.
                skipNextMusicResume = true;
                Connection c = new Connection(mAdapter, "base_server", "g/kick", extras);
                ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
            } 
            else if ("Promote User".equals(bundle.getString("title"))) {
            	skipNextMusicResume = true;
            	Connection c = new Connection(mAdapter, "base_server", "g/promote", extras);
            	ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
            }
            else if ("Demote User".equals(bundle.getString("title"))) {
            	skipNextMusicResume = true;
            	Connection c = new Connection(mAdapter, "base_server", "g/demote", extras);
            	ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
            }
        }
    }
}
