/*
 * Shows the outcome of a battle simulation as a screen of stacked cells: a winner header, attacker
 * and defender tables of units sent and lost, and damage lines when the wall or ballista-target
 * level changed. onCreate builds a SimulatorAdapter and feeds it the map found under "extra" in
 * the launching Intent. doLayout then reads the adapter's fields and adds each piece to
 * mCellLayout through the helper methods, in the order the calls are made.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor.SimulatorAdapter.EVictor;

import java.util.ArrayList;
import java.util.HashMap;

public class SimulatorReportActivity extends PMActivity {
	
	SimulatorAdapter mAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When mStartingIntro is set, no adapter is created and no data is parsed.
		if (!mStartingIntro) {
			
			// Create the adapter.
			mAdapter = new SimulatorAdapter(this);
			// Assigning pmAdapter hands this same adapter to the PMActivity base class.
			pmAdapter = mAdapter;
			
			Intent i = getIntent();
			Bundle extras = i.getExtras();

			// Attempt to get the extra
			HashMap<String, Object> body = (HashMap<String, Object>) extras.get("extra");
			
			// Notify the adapter
			mAdapter.updateData(body, false);
		}
	}

	@Override
	public void doLayout() {
		// Everything below reads mAdapter's lists, levels and flags, and only updateData fills
		// them.
		super.doLayout();

		// base background
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		// title
		mTitleBar = new TitleBar(this, "Sim Result", com.brimevio.valor.PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		// cells start here
		mCellLayout.setPadding( pad, pad*2, pad, pad);
		
		// victor
		getReportHeader (mAdapter.victor);
	
		// attackers		
		getReportText("Attacker", "");		
		// The attacker and defender tables use the same helper and differ only in the pair of
		// lists passed in.
		getTroopResult(Color.BLACK, mAdapter.totalAttackers, mAdapter.deadAttackers);
		
		// divider
		getDivider();
		
		// defenders		
		getReportText("Defender", "");		
		getTroopResult(Color.BLACK, mAdapter.totalDefenders, mAdapter.deadDefenders);
		
		// conditional wall damage
		if( mAdapter.isWallDamage ) {
		// Shown only when the adapter saw the wall level change between the request and the
		// result; the ballista line below follows the same rule for the target level.
		getReportText("Ram Damage:", "Wall reduced from " + mAdapter.startingWallLevel + " to " + mAdapter.resultingWallLevel);		
		}
		
		if( mAdapter.isCatDamage ) {
		// conditional cat damage
		getReportText("Ballista Damage:", "Target reduced from " + mAdapter.startingBallistaTargetLevel + " to " + mAdapter.resultingBallistaTargetLevel);		
		}

		// layout cells
		setLayout();
	}
	
	// HELPERS

	private void getReportHeader (EVictor aVictor) {
		
		// background gradient
		final int[] aTroopArray = new int[] {
				Color.argb(255, 149, 136, 110),
				Color.argb(255, 176, 161, 130)
			};
		
		// Two tan shades blend from the bottom to the top of the header.
		GradientDrawable hdGradient = new GradientDrawable(Orientation.BOTTOM_TOP, aTroopArray);
		hdGradient.setShape(GradientDrawable.RECTANGLE);
		
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the two top corners are rounded by pad and the bottom edge stays square against the
		// cells below.
		hdGradient.setCornerRadii(new float[] {pad, pad, pad, pad, 0, 0, 0, 0});
		hdGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		LinearLayout al = new LinearLayout( this );
		al.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		al.setBackgroundDrawable( hdGradient );
		al.setPadding(pad,pad,pad,pad);
		al.setOrientation( LinearLayout.VERTICAL );
		
		TextView attackersCaption = new TextView(this);
		attackersCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		attackersCaption.setTextColor( Color.BLACK );
		attackersCaption.setTypeface( ValorTypeface.getTrebuchet() );
		
		// Any value other than kAttacker, including a null victor, shows the defender as the
		// winner.
		if (aVictor == EVictor.kAttacker){
			attackersCaption.setText( "The Attacker Wins");
		}
		else {
			attackersCaption.setText("The Defender Wins" );
		}
		
		al.addView( attackersCaption );
		
		mCellLayout.addView( al );
	}
		
	/**
	 * Builds one tan row with a caption on the left and a value text that fills the rest of the
	 * width with right gravity, which pushes the value to the right edge. An empty right string
	 * leaves only the caption, as for the "Attacker" and "Defender" headings.
	 */
	private void getReportText( String left, String right ) {
		
		// background
		final int attackHeaderBGColor = Color.argb( 255, 176, 161, 130 );
		
		LinearCellView hc = new LinearCellView(this);
		hc.setBackgroundColor( attackHeaderBGColor );
		hc.setPadding(pad, pad, pad, pad);
		
		// left
		TextView attackersCaption = new TextView(this);
		attackersCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		attackersCaption.setTextColor( Color.BLACK );
		attackersCaption.setTypeface( ValorTypeface.getTrebuchet() );
	
		attackersCaption.setText( left );
		hc.addView( attackersCaption );
		
		// right
		TextView attackersCountCaption = new TextView(this);
		attackersCountCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		attackersCountCaption.setTextColor( Color.BLACK );
		attackersCountCaption.setTypeface( ValorTypeface.getTrebuchet() );
	
		attackersCountCaption.setText( right );
		attackersCountCaption.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		attackersCountCaption.setGravity(Gravity.RIGHT);
		hc.addView( attackersCountCaption );	
		
		mCellLayout.addView( hc );
	}
	

	/**
	 * Adds the "base_div" image as its own cell, used between the attacker and defender sections.
	 */
	protected void getDivider() {
		
		// divider
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mCellLayout.addView( div);		
		
	}

	/**
	 * Adds a TextCell with left and right text at body size; the arrow is hidden whatever addArrow
	 * says.
	 */
	protected void getText(int color, boolean addArrow, String leftText, final String rightText) {

		TextCell tc = new TextCell(this, addArrow, null, false, 1);
		
		tc.setArrowVisibility( View.GONE );
		
		tc.setLeftText( leftText );
		
		tc.setRightText( rightText );
		tc.setFontSize( ValorFontSize.kBodyText.mSize );
		mCellLayout.addView( tc );
	}


/**
 * Builds one table row. A left column holds the labels "Sent" (in color) and "Losses" (in red),
 * and a weighted right column holds three rows: troop icons, sent counts and dead counts.
 */
protected void getTroopResult( int color, ArrayList<Integer> aTotals, ArrayList<Integer> aDead ) {
		
		float fontSize = ValorFontSize.kSmallText.mSize;
		float scaleFactor = 1.0f;
		
		// row layout
		LinearLayout ll = new LinearLayout( this );
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setBackgroundColor( Color.argb(255, 176, 161, 130) );
		
		// row labels
		LinearLayout leftColumn = new LinearLayout(this);
		leftColumn.setOrientation(LinearLayout.VERTICAL);
		leftColumn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	
		// invisible image keeps the labels aligned with the unit rows
		String[] troopImg = {"small_t_sf"};
		// The invisible icon takes the same height as the icon row on the right, so "Sent" and
		// "Losses" line up with the count rows.
		ImagesCellView imCellView = new ImagesCellView(this, troopImg, scaleFactor);
		imCellView.setImagesVisible(View.INVISIBLE);
		leftColumn.addView(imCellView);
		
		TextCell tc = new TextCell( this );
		tc.setLeftText( "Sent" );
		tc.setFontSize( fontSize );
		tc.setTextColor( color );				
		leftColumn.addView( tc );

		TextCell tc2 = new TextCell( this );
		tc2.setLeftText( "Losses" );
		tc2.setFontSize( fontSize );
		tc2.setTextColor( Color.RED );			
		leftColumn.addView( tc2 );
		
		ll.addView( leftColumn );
		
		// all unit numbers
		LinearLayout allUnitLayout = new LinearLayout( this );
		allUnitLayout.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 lets the counts column take all the width left over after the label column.
		allUnitLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		// images
		String[] troopImgKeys = new String[] { "small_t_sf", "small_t_sw", "small_t_a",
				"small_t_sc", "small_t_lc", "small_t_hc", "small_t_r", "small_t_c", "small_t_n"};

		// Icons and counts are matched by position only: icon j sits over entry j of aTotals and
		// of aDead.
		ImagesCellView icv = new ImagesCellView( this, troopImgKeys, scaleFactor );		
		allUnitLayout.addView(icv);
		
		// total sent
		String[] numTotals = new String[ RallyPointTroops.TROOP_KEYS.length ];

		// Slot j takes entry j of aTotals, and slots beyond the list's size stay null.
		for (int j = 0; j < aTotals.size(); j++) {
			numTotals[j] = aTotals.get(j).toString();
		}

		TextsCellView tcvTotals = new TextsCellView( this, numTotals );
		tcvTotals.setTextsColor( color );
		tcvTotals.setFontSize( fontSize );
		allUnitLayout.addView( tcvTotals );
		
		// dead
		String[] deadTotals = new String[ RallyPointTroops.TROOP_KEYS.length ];

		for (int j = 0; j < aDead.size(); j++) {
			deadTotals[j] = aDead.get(j).toString();
		}

		TextsCellView tcvDead = new TextsCellView( this, deadTotals);
		tcvDead.setTextsColor( Color.RED );
		tcvDead.setFontSize( fontSize );
		allUnitLayout.addView( tcvDead );

		// add to main row
		ll.addView( allUnitLayout );
		
		// add to cell layout
		mCellLayout.addView( ll );
	}

}
