/*
 * Builds one expandable list row for a city building, in either construct or demolish mode
 * depending on the constructor flag. The constructor works out how many times the next upgrade can
 * be paid for and whether the tutorial arrow applies. It then builds the header, which ends with a
 * "constructable" icon. On expansion, openCellShowContents builds a details panel: cost and time
 * rows, an action button whose text and state come from level limits, prerequisites, affordability
 * and population, and the building image. Fields set early (constructMode, numberCanConstruct,
 * canDemolish, showLumbermillForUpgrade) are read by the later layout steps, so the constructor's
 * order of assignments matters. Both buttons send their clicks to the owning PMActivity, and the
 * info action opens ShowInfoActivity.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Building values are read through the inherited mData, which is the CityHallBuilding passed to
 * the superclass constructor.
 */
public class BuildingCell extends ExpandableCell<CityHallBuilding>{

    TextView buildingNameText;
    
    public Button construct;
    
    ImageButton detailsButton;    
    /**
     * Holds the result of canBuildObjectWithCost for the next upgrade's cost. A positive value
     * makes the button an active Construct/Upgrade. Exactly -10 selects the capacity message, and
     * any other value of zero or below selects the resource-wait branch.
     */
    int numberCanConstruct = 0;
    
    /**
     * Only initLayout sets this, and only in demolish mode, so it stays false in construct mode.
     * It decides whether the demolish time row is shown.
     */
    boolean canDemolish = false;
    
    /**
     * True only while the tutorial is incomplete, the key is "b_c" and the current step equals
     * TUTORIAL_CITY_HALL_PLUS_LUMBERMILL. It forces the cell open and adds an animated arrow
     * beside the building image.
     */
    private boolean showLumbermillForUpgrade = false;
    
    //used by the layout
    boolean constructMode;

    /**
     * Typed reference to the owning activity, used to build child views and as the click listener
     * for the buttons.
     */
    private PMActivity mContext;
    
    
    public BuildingCell(PMActivity context, CityHallBuilding buildingData, boolean constructOrDestroy){
        super(context, buildingData);
        
        // The view id is replaced only when SpotlightConstants.mMap has an entry for
        // "BuildingCell." plus the key; otherwise the default id is kept.
        if( SpotlightConstants.mMap.get("BuildingCell." + buildingData.mKey) != null){
            this.setId( SpotlightConstants.mMap.get( "BuildingCell." + buildingData.mKey ) );
        }

        constructMode = constructOrDestroy;
        
        // determine how many times we can build this from our current resources
        CityModel cm = ((PMActivity)getContext()).delegate.getCityModel();
        // This must run before initLayout, because the header icon's visibility reads
        // numberCanConstruct.
        numberCanConstruct = cm.canBuildObjectWithCost(mData.getResourcesToNextUpgrade());
        
        // tutorial step 2 points at the lumbermill upgrade
        showLumbermillForUpgrade = !Tutorial.isComplete() && "b_c".equals(buildingData.mKey) && Tutorial.getCurrentStep() == Tutorial.TUTORIAL_CITY_HALL_PLUS_LUMBERMILL;
        
        // Assigned before any forced expansion below, since openCellShowContents builds every
        // child view with mContext.
        mContext = context;
        
        // The level label fills the translated "general_level" pattern with mData.mLevel.
        // initLayout needs constructMode set first, which is why the assignment at 48 comes before
        // this call.
        initLayout(mData.mName, String.format(Translator.translate("general_level"), mData.mLevel));
        
        setOrientation(LinearLayout.VERTICAL);
        
        LayoutParams vLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(vLp);
        
        // The tutorial cell opens with animation disabled as soon as it is created.
        if(showLumbermillForUpgrade){
           handleCellExpansion("cell", false);
        }
    }

    /**
     * Calls the superclass header builder, then appends the icon as the header's last child. In
     * demolish mode the icon is visible only when mNextLevelDemolish >= 0. In construct mode it is
     * visible only when prerequisites are met, mNextLevel >= 0 and numberCanConstruct > 0. Hiding
     * uses INVISIBLE rather than GONE, so the icon's space is kept.
     */
    protected void initLayout(String titleText, String level){
    	
    	super.initLayout( titleText, level, true );
    	
    	ImageView constructIm = new ImageView(getContext());
    	constructIm.setBackgroundDrawable( ImageManager.getImageDrawable( this.getContext() , "constructable_img" ));
    	LayoutParams avLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        avLp.gravity = Gravity.CENTER_VERTICAL;
        constructIm.setLayoutParams(avLp);
		
    	if(!constructMode){
    		// A negative demolish level means the building cannot be lowered further. Keeping this
    		// flag also controls the demolish time row later.
    		canDemolish = mData.mNextLevelDemolish >= 0;
    		if(!canDemolish){
    			constructIm.setVisibility( View.INVISIBLE );
    		}
    	}else{
	    	if(mData.mHasPrereqs){
		        if( mData.mNextLevel < 0 ){
		        	constructIm.setVisibility( View.INVISIBLE );
		        } else if(numberCanConstruct <= 0) {
	        		constructIm.setVisibility( View.INVISIBLE );
		        }
	    	} else{
    			constructIm.setVisibility( View.INVISIBLE );
	    	}
    	}

    	mCellHeader.addView( constructIm );
    }
    
	/**
	 * Builds the details row from left to right: an invisible spacer, a vertical column with costs
	 * and buttons, and the building image frame. It adds this row to the cell after the header.
	 */
	protected void openCellShowContents(CityHallBuilding buildingData){
		mCellDetails = new LinearLayout(mContext);
		LayoutParams vLp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    mCellDetails.setLayoutParams(vLp1);
	    
	    // keep the same amount of padding but make it invisible
		ImageView imagePadder = new ImageView(mContext);
		// The spacer uses the expand-button drawable, so its width follows that image.
		imagePadder.setBackgroundDrawable( ImageManager.getImageDrawable(mContext, "button_expand"));
		imagePadder.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT)); 
		imagePadder.setVisibility(View.INVISIBLE);
        
        mCellDetails.addView(imagePadder);

		
		// set up the upgrade button and other proper added pieces
		LinearLayout leftSide = new LinearLayout(mContext);
		leftSide.setOrientation( LinearLayout.VERTICAL );
		LayoutParams vLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 2.0f);
		leftSide.setLayoutParams(vLp);
		

        // set the resource menu
		boolean isUpgradeable;
		// Always false in demolish mode, so the population/time row below is hidden there.
		isUpgradeable = constructMode && (buildingData.mNextLevel >= 0) && (buildingData.mHasPrereqs);
		// Four pixels scaled by the device ratio and truncated to an int; for example, a ratio of
		// 1.5 gives 6.
		int dipOffset = (int)(4f * CompatibilityTester.compatibilityRatio);
		
		if(!constructMode){
			// Demolish mode shows only the demolish time, and only when canDemolish holds.
			ResourceLayout resourcesNeeded = new ResourceLayout(mContext, 1);
			resourcesNeeded.setImages( new String[]{"time_new_img"} );
			resourcesNeeded.setStrings( new String[]{ buildingData.mTimeDemolish });
			resourcesNeeded.setTextsColor( getResources().getColor( R.color.newScrollColor ));
			resourcesNeeded.setTextsSize(10f);
			resourcesNeeded.setVisibility( this.canDemolish ? View.VISIBLE : View.GONE );
			resourcesNeeded.setPadding( dipOffset, 0, 0, dipOffset);
			leftSide.addView(resourcesNeeded);
			
		}else{
			// Indexes 0–2 match the wood, clay and ore images in that order. Each amount is
			// formatted with addCommaForThousands.
			int[] rToU = buildingData.mResourcesToNextUpgrade;
			ResourceLayout resourcesNeeded = new ResourceLayout(mContext, 3);
			resourcesNeeded.setImages( new String[]{"wood_new_img", "clay_new_img", "ore_new_img"} );
			resourcesNeeded.setStrings( new String[]{ 	TextFormatting.addCommaForThousands(Integer.toString(rToU[0])), 
				TextFormatting.addCommaForThousands(Integer.toString(rToU[1])),
				TextFormatting.addCommaForThousands(Integer.toString(rToU[2]))});
			resourcesNeeded.setTextsColor( getResources().getColor( R.color.newScrollColor ));
			resourcesNeeded.setTextsSize(10f);
		
			resourcesNeeded.setVisibility( isUpgradeable ? View.VISIBLE : View.GONE );
			resourcesNeeded.setPadding( dipOffset, 0, 0, dipOffset);
			leftSide.addView(resourcesNeeded);
		}
		
		//population requirement and time
		ResourceLayout popTime = new ResourceLayout(mContext, new float[]{2f,1f});
		popTime.setImages( new String[]{"man_new_img", "time_new_img"} );
		popTime.setStrings( new String[]{ TextFormatting.addCommaForThousands(Integer.toString(buildingData.mResourcesToNextUpgrade[3]))
			, buildingData.mTime, TextFormatting.addCommaForThousands(Integer.toString(buildingData.mResourcesToNextUpgrade[2]))});
		popTime.setTextsColor( getResources().getColor( R.color.newScrollColor ));
		popTime.setTextsSize(10f);
		popTime.setVisibility( isUpgradeable ? View.VISIBLE : View.GONE );
    	popTime.setPadding( dipOffset, 0, 0, dipOffset);
		leftSide.addView(popTime);
	
		//add the next gap to the layout
		FrameLayout frameSpacer = new FrameLayout(mContext);
		// The spacer's weight of 1 takes the remaining height, and the bottom gravity on
		// buildingUpgrade keeps the buttons at its foot.
		vLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		frameSpacer.setLayoutParams(vLp);
		leftSide.addView(frameSpacer);
		
		//contains the upgrade button and any other buttons
		OverlappedLayout buildingUpgrade = new OverlappedLayout(mContext);
		FrameLayout.LayoutParams vLp3 = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		vLp3.gravity = Gravity.BOTTOM;
		buildingUpgrade.setLayoutParams( vLp3 );
		frameSpacer.addView(buildingUpgrade);
	     
	    //UPGRADE BUTTON
		
	    construct = new Button(mContext);
	   
	    
	    // Gives the button a spotlight id only when the map has "BuildingCell.<key>.construct".
	    if( SpotlightConstants.mMap.get("BuildingCell." + buildingData.mKey + ".construct") != null){
	    	construct.setId( SpotlightConstants.mMap.get( "BuildingCell." + buildingData.mKey + ".construct") );
	    }
	    
        // Every cell's button shares the activity as listener, and the tag carries the building
        // key so the clicks can be told apart.
        construct.setTag(buildingData.mKey);
        construct.setOnClickListener(mContext);
        Drawable normalUpgrade = ImageManager.getButtonDrawable(mContext, "upgrade_btn");
        // The size is fixed to the upgrade drawable's intrinsic dimensions, even in branches that
        // later swap the background.
        vLp1 = new LinearLayout.LayoutParams( normalUpgrade.getIntrinsicWidth(), normalUpgrade.getIntrinsicHeight() );
        construct.setLayoutParams( vLp1 );
        construct.setTypeface( ValorTypeface.getTrebuchet() );
        // Text size is in raw pixels scaled by the ratio; for example, 12 × 1.5 gives 18 px.
        construct.setTextSize( TypedValue.COMPLEX_UNIT_PX, 12f * CompatibilityTester.compatibilityRatio );
        buildingUpgrade.addView(construct);
        
		//UPGRADE BUTTON LOGIC
        
        // check if we've reached the level limit for constructing / upgrading
		int level = constructMode ? buildingData.mNextLevel : buildingData.mNextLevelDemolish;
        // A negative next level disables the button in either mode. In demolish mode the text
        // falls back to a fixed sentence when mPrereqStringDemolish is null.
        if(level < 0){
        	construct.setEnabled(false);
        	if(constructMode){
        		construct.setText( "Maximum level reached" );
        	}else{
        		construct.setText( buildingData.mPrereqStringDemolish != null ? buildingData.mPrereqStringDemolish : "This building cannot be demolished any more." );
        	}
        	
        	construct.setBackgroundResource(R.drawable.not_upgradeable_btn);
        	buildingUpgrade.bottomMargin = dipOffset;
        	construct.setTextColor( getResources().getColor( R.color.newScrollColor ));
        }
        // check if the requirements aren't met for constructing / upgrading our building
        else if(!buildingData.mHasPrereqs && constructMode){
        	construct.setBackgroundResource(R.drawable.not_upgradeable_btn);
        	buildingUpgrade.bottomMargin = dipOffset;
        	construct.setEnabled(false);
        	construct.setText(buildingData.mPrereqString);
        	construct.setTextColor( getResources().getColor( R.color.newScrollColor )); 
        }
        else if(!constructMode){
			construct.setBackgroundDrawable(normalUpgrade);
			construct.setShadowLayer( .1f, 0.0f, 1.0f, Color.argb( 0x4d, 0xff, 0xff, 0xff) );
        	construct.setText("Downgrade to level "+Integer.toString( level ));
        }
        else if(numberCanConstruct > 0){
			construct.setBackgroundDrawable(normalUpgrade);
	 
			construct.setShadowLayer( .1f, 0.0f, 1.0f, Color.argb( 0x4d, 0xff, 0xff, 0xff) );
			
			// Level 1 means nothing is built yet, so the label reads "Construct" rather than
			// "Upgrade".
			if(level == 1){
                construct.setText("Construct");
			}else{
                construct.setText("Upgrade to level "+Integer.toString( level ));
			}
        }
        else if(numberCanConstruct != -10){
        	int[] resources = mData.getResourcesToNextUpgrade();
        	// The wait time is computed only when available people cover index 3 of the cost.
        	// Otherwise the food requirement message is shown instead.
        	if(((PMActivity)getContext()).delegate.getCityModel().getAvailPeople() >= resources[3]){
        		int secondsLeftTillAcquired = ((PMActivity)getContext()).delegate.getCityModel().secondsBeforeRequirementsAreMet(resources);
        		
		        // Adds the wait to the current game time on a GMT calendar; for example, 90
		        // seconds gives a target time 1m30s ahead, which availableIn then formats.
		        Calendar reqCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		        
		        reqCalendar.setTime(PMTime.currentTime());
		        reqCalendar.add(Calendar.SECOND, secondsLeftTillAcquired);
		        
		        String reqString = PMTime.availableIn(reqCalendar.getTime());
	
		        
				construct.setBackgroundResource(R.drawable.not_upgradeable_btn);
				construct.setEnabled(false);
				construct.setText(String.format(Translator.translate("add_resources"), reqString));
				construct.setTextColor( getResources().getColor( R.color.newScrollColor ));
				
				// Padding here is in unscaled pixels, with extra bottom room beneath the text.
				construct.setPadding( 5,5,5,20 );
				  
				// A second button is stacked in the overlapped layout. Its tag is
				// "add_resources_for_" plus the key, for example "add_resources_for_b_c", and the
				// shared activity listener handles its clicks.
				Button getResourcesNow = new Button(mContext);
				getResourcesNow.setBackgroundDrawable(ImageManager.getButtonDrawable(mContext, "get_more_resources_btn"));
				getResourcesNow.setShadowLayer( .1f, 0.0f, 1.0f, Color.argb( 0x4d, 0xff, 0xff, 0xff) );
				getResourcesNow.setText(Translator.translate("instant_resources_acquire_resources_now"));
				getResourcesNow.setTypeface( ValorTypeface.getTrebuchet() );
				getResourcesNow.setTextSize( TypedValue.COMPLEX_UNIT_PX, 12f * CompatibilityTester.compatibilityRatio );
				getResourcesNow.setPadding(20, 0, 20, 0);
				
				getResourcesNow.setTag("add_resources_for_" + getKey());
				
				getResourcesNow.setOnClickListener( mContext );
				
				buildingUpgrade.addView(getResourcesNow);

				
        	}else{
				construct.setBackgroundResource(R.drawable.not_upgradeable_btn);
	        	buildingUpgrade.bottomMargin = dipOffset;
				construct.setText(Translator.translate("add_food_req"));
				construct.setEnabled(false);
                construct.setTextColor( getResources().getColor( R.color.newScrollColor ));
        	}
        }
        else{
			construct.setBackgroundResource(R.drawable.not_upgradeable_btn);
	        buildingUpgrade.bottomMargin = dipOffset;
			construct.setText(Translator.translate("unupgradable_capacity_text"));
			construct.setEnabled(false);
            construct.setTextColor( getResources().getColor( R.color.newScrollColor ));
        }
        
        
        // add the left side layout to the current component
		mCellDetails.addView(leftSide);
		
		FrameLayout buildingFrame = new FrameLayout(mContext);
		ImageView buildingImageView = new ImageView(mContext);
		
		vLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 3.45f);
		vLp.setMargins( 0, 0, 0, dipOffset );
		buildingFrame.setLayoutParams( vLp );
		
		// defaultToLD is a static flag, so it is forced to true only for this icon load and then
		// restored; this keeps other image loads from being affected.
		boolean tempParam = ImageManager.defaultToLD;
		ImageManager.defaultToLD = true;
		Drawable buildingImage = BuildingUtils.buildingIconImage( mContext, buildingData.mKey);
		ImageManager.defaultToLD = tempParam;
		
		buildingImageView.setImageDrawable( buildingImage );
		buildingImageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE ); 
        buildingImageView.setAdjustViewBounds( true );
        // The cap is 80 scaled by the ratio (120 px at 1.5). With adjustViewBounds the image keeps
        // its aspect ratio within that height.
        int imageHeight = (int) (80f * CompatibilityTester.compatibilityRatio);
        buildingImageView.setMaxHeight( imageHeight );

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		buildingImageView.setLayoutParams( layoutParams );
		buildingFrame.addView(buildingImageView);

        // The arrow is pinned to the image frame's bottom-left and rotated 270 degrees.
        // prepAnimation is called only after the arrow has been added to the frame.
        if(showLumbermillForUpgrade ){
        	TutorialArrow tuArrow = new TutorialArrow(mContext);
    		FrameLayout.LayoutParams flLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		flLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
    		tuArrow.setLayoutParams( flLayoutParams );
    		tuArrow.rotateArrow( 270f );
    		
    		buildingFrame.addView(tuArrow);
    		tuArrow.prepAnimation();
        }
        
     	mCellDetails.addView(buildingFrame);
     	
		// The details row is added last, so it appears below the header in this vertical cell.
		this.addView(mCellDetails);
	}
	
    /**
     * Runs the superclass handling first, then opens ShowInfoActivity. It passes the raw key, its
     * translated title, the current and maximum levels, the description and the tables.
     */
    protected void handleGetInfo(){
    	super.handleGetInfo();
    	
    	Intent ai = new Intent(this.getContext(), ShowInfoActivity.class);
        ai.putExtra("key", mData.mKey);
        ai.putExtra("title", Translator.translate(mData.mKey));
        ai.putExtra("level", mData.mLevel);
        ai.putExtra("max_level", mData.mMaxLevel);
        ai.putExtra("description", mData.mDescription);
        ai.putExtra("tables", mData.mTables);
        
        this.getContext().startActivity( ai );
	}
    
    public String getKey(){
    	return mData.mKey;
    }
    
    public TextView getNameView(){
    	return buildingNameText;
    }
}
