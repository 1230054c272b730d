/*
 * Shows the details of one troop movement and sends the matching server request; the movement is
 * either a new attack or support awaiting confirmation, or one already queued. onCreate feeds the
 * intent's "extra" map into an AttackSupportDetailsAdapter. doLayout then reads that adapter to
 * build arrival, origin, target, morale, troop, ballista and note rows, plus an optional action
 * button. Clicks are routed by view tag through onClick: the Cancel and Confirm buttons post rally
 * requests, and village rows request city details. onActivityResult applies the chosen ballista
 * target and, after a successful reveal, requests the reports list.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class AttackSupportDetailsActivity extends PMActivity {

    /**
     * Created in onCreate and also assigned to pmAdapter; doLayout, both button handlers and
     * onClick all read movement data from it.
     */
    private AttackSupportDetailsAdapter mAdapter;

    /**
     * Request code for the ballista target picker; the reveal screen uses the literal 35, and
     * onActivityResult tells the two apart by these codes.
     */
    private static final int BALLISTA_CHOOSE = 88;

    /**
     * Sent as cat_target by sendTroops; starts as "b_hq" and is replaced by whatever the picker
     * returns.
     */
    private String ballistaTarget = "b_hq";
    /**
     * Built only when an outgoing movement has a positive count at troop index 7; whether it
     * exists decides if sendTroops includes cat_target.
     */
    private TextCell ballistaCell;

    /**
     * Icon i is drawn above troop count i, so the adapter's troop array needs at least these nine
     * entries.
     */
    private String[] mIcons = {"small_t_sf", "small_t_sw", "small_t_a", "small_t_sc", "small_t_lc", "small_t_hc", "small_t_r", "small_t_c", "small_t_n"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When mStartingIntro is set the adapter is never created.
        if (!mStartingIntro) {
            // setup adapters
            mAdapter = new AttackSupportDetailsAdapter(this);
            pmAdapter = mAdapter;
            // The intent extras must hold a serializable HashMap under "extra"; without it this
            // line throws.
            mAdapter.updateData((HashMap<String, Object>) this.getIntent().getExtras().getSerializable("extra"), false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void doLayout() {
        super.doLayout();

        float scale = CompatibilityTester.compatibilityRatio;
        // Four pixels scaled by the compatibility ratio and truncated: a ratio of 1.5 gives 6, and
        // rows pad twice that vertically.
        int padding = (int) (4 * scale);
        // A positive queue ID marks a movement that already exists on the server; zero or less
        // means a new one still being confirmed. This decides the title, the arrival label and
        // which button appears.
        boolean go = mAdapter.getQueueID() > 0;

        mTitleBar = new TitleBar(this, go ? Translator.translate("Attack") : Translator.translate("Confirm"), PMTime.timeDelta);
        mContentView.addView(mTitleBar);

        LinearLayout confirm = new LinearLayout(this);
        confirm.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        confirm.setOrientation(LinearLayout.VERTICAL);

        String title = mAdapter.getTitle();
        if (title != null) {
            TextCell cell = new TextCell(this, true);
            cell.setLeftText(title);
            cell.setTextColor(Color.WHITE);
            confirm.addView(cell);
        } else {
            // With no title the divider goes straight into mContentView, outside the confirm block
            // that later joins mCellLayout.
            ImageView titleDiv = new ImageView(this);
            titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
            mContentView.addView(titleDiv);
        }

        LinearLayout row = new LinearLayout(this);
        row.setPadding(padding, padding * 2, padding, padding * 2);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);

        ImageView badge = new ImageView(this);
        badge.setBackgroundDrawable(ImageManager.getImageDrawable(this, "attack_icon_img"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.rightMargin = padding;
        badge.setLayoutParams(lp);

        Typeface font = ValorTypeface.getTrebuchet();
        TextView arrivalIn = new TextView(this);
        arrivalIn.setText(go ? "Arrival Time:" : "Arrival In:");
        arrivalIn.setTextColor(Color.WHITE);
        arrivalIn.setTypeface(font);
        arrivalIn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        arrivalIn.setLayoutParams(lp);

        TextView arrivalTime = new TextView(this);
        arrivalTime.setText(mAdapter.getArrivalTime());
        arrivalTime.setTypeface(font);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        arrivalTime.setLayoutParams(lp);
        arrivalTime.setGravity(Gravity.RIGHT);
        arrivalTime.setTextColor(Color.WHITE);
        arrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

        row.addView(badge);
        row.addView(arrivalIn);
        row.addView(arrivalTime);
        confirm.addView(row);

        row = new LinearCellView(this);
        row.setPadding(padding, padding * 2, padding, padding * 2);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView two = new TextView(this);
        two.setText(Translator.translate("Origin:"));
        two.setTypeface(font);
        two.setTextColor(Color.WHITE);
        two.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        two.setLayoutParams(lp);

        TextView three = new TextView(this);
        // Reads like "Name (12,34) R5": the city name, its coordinates in parentheses, then R
        // followed by the continent value.
        three.setText(mAdapter.getOriginCityName() + " (" + mAdapter.getOriginCityCoords() + ") " + 'R' + mAdapter.getOriginCityContinent());
        three.setTypeface(font);
        // Weight 1 lets this text take the leftover width, so with right gravity it sits just
        // before the arrow at the row's end.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        three.setLayoutParams(lp);
        three.setTextColor(Color.WHITE);
        three.setGravity(Gravity.RIGHT);
        three.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

        ImageView arrow = new ImageView(this);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = padding * 2;
        lp.gravity = Gravity.CENTER_VERTICAL;

        arrow.setImageDrawable(ImageManager.getImageDrawable(this, "accessory_img"));
        arrow.setLayoutParams(lp);


        // The plain tag routes the click in onClick, while the keyed tag carries the VillageModel
        // that onClick reads; the two are stored separately, so neither overwrites the other.
        row.setTag("village");
        row.setOnClickListener(this);
        // The origin village ID must parse as an int, or building the layout throws
        // NumberFormatException.
        row.setTag(R.id.villageModel, new VillageModel(mAdapter.getOriginCityName(), "0", mAdapter.getOriginCityCoords(), mAdapter.getOriginCityContinent(), Integer.parseInt(mAdapter.getOriginVID())));

        row.addView(two);
        row.addView(three);
        row.addView(arrow);
        confirm.addView(row);

        TextCell four = new TextCell(this, false, null, true, 3);
        four.setLeftText(Translator.translate("Target:"));
        four.setRightText(mAdapter.getTargetCityName() + " (" + mAdapter.getTargetCityCoords() + ") " + 'R' + mAdapter.getTargetCityContinent());
        four.setTextColor(Color.WHITE);
        four.setTag("village");
        // Same tag pair as the origin row, so tapping the target also requests its city details.
        four.setTag(R.id.villageModel, new VillageModel(mAdapter.getTargetCityName(), "0", mAdapter.getTargetCityCoords(), mAdapter.getTargetCityContinent(), Integer.parseInt(mAdapter.getTargetVID())));
        four.setOnClickListener(this);

        row = four;
        confirm.addView(row);
        row = new LinearCellView(this);
        row.setPadding(padding, padding * 2, padding, padding * 2);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);

        // last and lastCell track the bottom-most cell so the end of doLayout can hide its lower
        // divider; later rows that can end the screen replace them.
        FrameCellView lastCell = null;
        LinearCellView last = four;
        // if we are attacking
        if (!mAdapter.isIncoming()) {
            LinearLayout morale = new LinearCellView(this);
            morale.setPadding(padding, padding * 2, padding, padding * 2);
            morale.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            morale.setOrientation(LinearLayout.HORIZONTAL);

            // A null morale skips the row entirely rather than showing an empty percentage.
            if (mAdapter.getTargetCityMorale() != null) {
                TextView moraleLabel = new TextView(this);
                moraleLabel.setText("Morale:");
                moraleLabel.setTextColor(Color.WHITE);
                moraleLabel.setTypeface(font);
                moraleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                moraleLabel.setLayoutParams(lp);

                TextView moraleTotal = new TextView(this);
                moraleTotal.setTextColor(Color.WHITE);
                moraleTotal.setTypeface(font);
                moraleTotal.setText(mAdapter.getTargetCityMorale() + "%");
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                moraleTotal.setLayoutParams(lp);
                moraleTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
                moraleTotal.setGravity(Gravity.RIGHT);

                morale.addView(moraleLabel);
                morale.addView(moraleTotal);
                confirm.addView(morale);
            }


            // one icon and count per troop type
            row = new LinearCellView(this);
            row.setPadding(padding, padding * 2, padding, padding * 2);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < mIcons.length; i++) {
                LinearLayout stack = new LinearLayout(this);
                // Each stack has weight 1, so the nine columns share the row width equally.
                stack.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                stack.setOrientation(LinearLayout.VERTICAL);
                ImageView image = new ImageView(this);
                image.setBackgroundDrawable(ImageManager.getImageDrawable(this, mIcons[i]));
                image.setPadding(padding, padding * 2, padding, padding * 2);
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                image.setLayoutParams(lp);

                TextView t = new TextView(this);
                t.setText(Integer.toString(mAdapter.getTroopsAttackOrSupport()[i]));
                t.setTypeface(font);
                t.setTextColor(Color.WHITE);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
                t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                t.setGravity(Gravity.CENTER);

                stack.addView(image);
                stack.addView(t);
                row.addView(stack);
            }
            confirm.addView(row);

            // Index 7 is the slot whose icon is mIcons[7]; only a positive count there lets the
            // player pick a ballista target.
            if (mAdapter.getTroopsAttackOrSupport()[7] > 0) {
                ballistaCell = new TextCell(this, false, null, go ? false : true, 1);
                ballistaCell.setLeftText(Translator.translate("Ballista Target: "));
                // The cell starts by showing the translated "b_hq", matching the initial
                // ballistaTarget.
                ballistaCell.setRightText(Translator.translate("b_hq"));
                ballistaCell.setOnClickListener(this);
                ballistaCell.setTag("ballista_target");
                ballistaCell.setTextColor(Color.WHITE);
                ballistaCell.setLeftTextPadding(5, 10, 5, 10);
                confirm.addView(ballistaCell);
                last = ballistaCell;
            }


            String helpText = mAdapter.getAttackingSavageText();
            if (helpText != null) {
                row = new LinearCellView(this);
                row.setPadding(padding, padding * 2, padding, padding * 2);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.setOrientation(LinearLayout.HORIZONTAL);

                TextView text = new TextView(this);
                text.setTextColor(Color.WHITE);
                text.setTypeface(font);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                text.setLayoutParams(lp);
                // Both the label and the adapter's text go through the translator, giving "note:
                // ..." in the current language.
                String help = String.format("%s: %s", Translator.translate("note"), Translator.translate(helpText));
                text.setText(help);

                row.addView(text);
                confirm.addView(row);
            }
        }

        FrameCellView con = new FrameCellView(this);
        con.setBottomDivider(false);
        con.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        con.setPadding(0, padding, 0, 0);

        // True when canCancel and go agree: an existing cancellable movement gets Cancel, a new
        // unsent one gets Confirm. With go true and canCancel false, the XOR is true, so no button
        // is shown.
        if (!(mAdapter.canCancel() ^ go)) {
            // "Cancel" or "Confirm Attack/Support"
            Button supportButton = new Button(this);
            supportButton.setTypeface(ValorTypeface.getTrajan());
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            supportButton.setLayoutParams(flp);
            supportButton.setGravity(Gravity.CENTER);
            if (mAdapter.canCancel()) {
                supportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRally();
                    }
                });
            } else {
                supportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendTroops();
                    }
                });
            }
            // Red for cancel and attack, blue for support; canCancel is checked first, so a
            // cancellable support still shows the red Cancel.
            if (mAdapter.canCancel()) {
                supportButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
                supportButton.setText("Cancel");
            } else if (mAdapter.isSupport()) {
                supportButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_blue_btn"));
                supportButton.setText("Confirm Support");
            } else {
                supportButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
                supportButton.setText("Confirm Attack");
            }

            supportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
            supportButton.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
            con.addView(supportButton);

            // During the rally-point tutorial step on a barbarian target, an arrow rotated 90
            // degrees is placed at the button's left edge.
            if (mAdapter.isBarbarian() && !Tutorial.isComplete() && (Tutorial.getCurrentStep() == Tutorial.TUTORIAL_RALLY_POINT)) {
                TutorialArrow tut = new TutorialArrow(this);
                tut.rotateArrow(90f);
                FrameLayout.LayoutParams pointerLp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                pointerLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                tut.setLayoutParams(pointerLp);

                dontShowMenuPrompt = true;
                con.addView(tut);
                tut.prepAnimation();
            }
            lastCell = con;
            // Clearing last makes the divider step at the end fall back to this button row, unless
            // the reveal cell is added after it.
            last = null;
            confirm.addView(con);
        }

        mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
        mCellLayout.addView(confirm);

        // Incoming movements get a cell offering the premium reveal, added below the confirm
        // block.
        if (mAdapter.isIncoming()) {
            TextImageCell imageCell = new TextImageCell(this, "premium_reveal_incoming_troops", true);
            imageCell.setTag("reveal");
            imageCell.setText("Reveal Incoming");
            imageCell.setTextColor(Color.WHITE);
            imageCell.setOnClickListener(this);
            mCellLayout.addView(imageCell);
            last = imageCell;
        }
        // last is checked before lastCell because the reveal cell, when present, sits below the
        // button row.
        if (last != null) {
            last.setBottomDivider(false);
        } else if (lastCell != null) {
            lastCell.setBottomDivider(false);
        }


        // Called only after every view has been added.
        setLayout();
    }


    protected void cancelRally() {
        // Passing null runs the base class click handling; this class's own branch then returns at
        // once.
        onClick(null);
        final HashMap<String, Object> hash = new HashMap<String, Object>();
        // The queue ID names the movement being cancelled, and close_on_success is set to 1 as in
        // sendTroops.
        hash.put("assignment_id", mAdapter.getQueueID());
        hash.put("close_on_success", 1);
        Connection connection = new Connection(mAdapter, "base_server", "api/cancel_rally", hash);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
    }

    private void sendTroops() {
        onClick(null);

        // Coordinates must be "x,y": "512,498" gives target_x "512" and target_y "498", both sent
        // as strings, and a value with no comma throws at xy[1].
        String[] xy = mAdapter.getTargetCityCoords().split(",");
        int[] troops = mAdapter.getTroopsAttackOrSupport();

        HashMap<String, Object> hash = new HashMap<String, Object>();
        hash.put("close_on_success", 1);
        if (mAdapter.isSupport()) {
            // "s" marks support and "a" an attack.
            hash.put("rally_key", "s");
        } else {
            hash.put("rally_key", "a");

        }
        hash.put("target_x", xy[0]);
        hash.put("target_y", xy[1]);
        if (mAdapter.isBarbarian()) {
            // The tutorial step is marked done when the request is sent, before any reply arrives.
            Tutorial.stepComplete(Tutorial.TUTORIAL_RALLY_POINT);
        }

        // Each count goes under "rally_" plus the troop key at the same index, so TROOP_KEYS must
        // be at least as long as the troop array.
        for (int i = 0; i < troops.length; i++) {
            hash.put("rally_" + RallyPointTroops.TROOP_KEYS[i], troops[i]);
        }

        hash.put("menu_selection", RallyPointActivity.ERallyPointMenus.kMovements.ordinal());

        // The ballista target is sent only when its cell was built.
        if (ballistaCell != null) {
            hash.put("cat_target", ballistaTarget);
        }

        Connection connection = new Connection(mAdapter, "base_server", "api/rally", hash);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // cancelRally and sendTroops call this with null only to run the base handling.
        if (v == null) {
            return;
        }
        Object tag = v.getTag();
        if ("ballista_target".equals(tag)) {
            startActivityForResult(new Intent(this, BallistaTargetActivity.class), BALLISTA_CHOOSE);
        } else if ("village".equals(tag)) {
            // Every view tagged "village" also carries a VillageModel under R.id.villageModel, set
            // in doLayout.
            VillageModel villageModel = (VillageModel) v.getTag(R.id.villageModel);

            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("new_intent", CityDetailsActivity.class);
            hash.put("coords", villageModel.getCoords());
            hash.put("target_vid", villageModel.getGuildID());
            // Unlike the rally requests, this one is handed the activity rather than the adapter,
            // with CityDetailsActivity under new_intent.
            Connection connection = new Connection(this, "base_server", "maps/village", hash);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
        } else if ("reveal".equals(tag)) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> premiums = (HashMap<String, Object>) delegate.getDatalist().get("premium_items");
            InstantItemOfferPack item = new InstantItemOfferPack((HashMap<String, Object>) premiums.get("reveal_incoming_troops"));

            Intent i = new Intent(this, SpeedUpActivity.class);
            i.putExtra("id", mAdapter.getQueueID());
            i.putExtra("offer", item);
            i.putExtra("item_key", "reveal_incoming_troops");
            // onActivityResult matches request code 35 to follow up a successful reveal.
            startActivityForResult(i, 35);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen target is applied whenever data comes back, whatever the result code.
        if (requestCode == BALLISTA_CHOOSE && data != null) {
            ballistaTarget = data.getExtras().getString("ballista_target");
            if (ballistaCell != null) {
                ballistaCell.setRightText(Translator.translate(ballistaTarget));
            }
        }
        // Only a successful reveal leads on to the reports request.
        if (requestCode == 35 && resultCode == RESULT_OK) {
            // The result comes before onResume: the spinner of this request is this screen's.
            onResumeUpdateDelegate();
            // open the reports list
            final HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("new_intent", MailReportsActivity.class);
            // report_id 0 is sent with MailReportsActivity under new_intent, together with the
            // all-reports endpoint.
            hash.put("report_id", 0);
            Connection connection = new Connection(this, "base_server", "r/get_all_reports", hash);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
        }
    }
}
