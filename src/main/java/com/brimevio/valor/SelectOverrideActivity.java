/*
 * Lets a user pick a PM server, a base server and a user from lists held in string-array
 * resources, then stores the choice and moves on to IntroActivity. init loads the arrays and
 * resets the three selected indices to 0. doLayout then builds three tagged spinners, each with a
 * text view that shows the current entry. One listener, onItemSelected, uses the spinner tag to
 * update the matching index and text. The Select button calls saveAndProceed, which writes the
 * chosen URLs and serial to the "Settings" preferences, starts IntroActivity with an
 * "override_set" extra and closes this screen.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SelectOverrideActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Names and URLs are parallel arrays, as are names and serials: one index picks from both.
	 * Each pair of resource arrays must have equal length, and each array needs at least one entry
	 * because selections start at index 0.
	 */
	public String[] mPMServerNames,mPMServerURLs;
	public String[] mBaseServerNames,mBaseServerURLs;
	public String[] mUserNames,mUserSerials;
	
	public TextView mPMText;
	public TextView mServerText;
	public TextView mUserText;
	
	/**
	 * Indices into the arrays above. onItemSelected keeps them equal to the spinner positions, and
	 * the set*Text methods and saveAndProceed read them.
	 */
	public int mSelectedPM,mSelectedServer,mSelectedUser;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // init must run before doLayout, because the adapters and the set*Text calls read the
        // arrays and indices that init fills.
        init();
        doLayout();
    }
    
    public void doLayout () {
    	FrameLayout frame = new FrameLayout(this);
    	frame.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
    	frame.setBackgroundColor(Color.GRAY);

    	LinearLayout vertical = new LinearLayout(this);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    	vertical.setLayoutParams(params);
    	vertical.setOrientation(LinearLayout.VERTICAL);
    	frame.addView(vertical);
    	
    	Spinner pmlist = new Spinner(this);
    	// The tag is how onItemSelected tells which spinner fired, since this activity is the
    	// listener for all three.
    	pmlist.setTag("pm_spinner");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,mPMServerNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pmlist.setAdapter(adapter);
		pmlist.setOnItemSelectedListener(this);
		vertical.addView(pmlist);
		
    	mPMText = new TextView(this);
    	// Shows entry 0 straight away; later picks refresh it through onItemSelected.
    	setPMText();
		vertical.addView(mPMText);
		
    	Spinner serverlist = new Spinner(this);
    	serverlist.setTag("server_spinner");
		ArrayAdapter<String> serveradapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,mBaseServerNames);
		serveradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverlist.setAdapter(serveradapter);
		serverlist.setOnItemSelectedListener(this);
		vertical.addView(serverlist);

    	mServerText = new TextView(this);
    	setServerText();
		vertical.addView(mServerText);
		
    	Spinner userlist = new Spinner(this);
    	userlist.setTag("user_spinner");
		ArrayAdapter<String> useradapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,mUserNames);
		useradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		userlist.setAdapter(useradapter);
		userlist.setOnItemSelectedListener(this);
		vertical.addView(userlist);

		mUserText = new TextView(this);
		setUserText();
		vertical.addView(mUserText);
		
		Button selectButton = new Button(this);
		selectButton.setOnClickListener(this);
		selectButton.setText("Select");
		// onClick compares the view's tag against this string to start the save.
		selectButton.setTag("select_overrides");
		selectButton.setBackgroundColor(Color.GREEN);
		vertical.addView(selectButton);
    	
    	setContentView(frame);
    }
    
    public void setPMText () {
    	// Example: with mSelectedPM = 1 the text shows the second PM name on one line and the
    	// second PM URL below it.
    	mPMText.setText("PM Server: " + mPMServerNames[mSelectedPM] + "\n" + mPMServerURLs[mSelectedPM]);
    }
    
    public void setServerText () {
    	mServerText.setText("Base Server: " + mBaseServerNames[mSelectedServer] + "\n" + mBaseServerURLs[mSelectedServer]);
    }
    
    public void setUserText () {
    	mUserText.setText("User: " + mUserNames[mSelectedUser] + "\n" + mUserSerials[mSelectedUser]);
    }
    
    public void init () {
    	Resources res = getResources();
    	mPMServerNames = res.getStringArray(R.array.PM_Server_names);
    	mPMServerURLs =  res.getStringArray(R.array.PM_Server_URLs);
    	mBaseServerNames =  res.getStringArray(R.array.Base_Server_names);
    	mBaseServerURLs =  res.getStringArray(R.array.Base_Server_URLs);
    	mUserNames =  res.getStringArray(R.array.User_names);
    	mUserSerials =  res.getStringArray(R.array.User_serials);
    	
    	mSelectedPM = 0;
    	mSelectedServer = 0;
    	mSelectedUser = 0;
    	
    	mPMText = new TextView(this);
    	mServerText = new TextView (this);
    	mUserText = new TextView (this);
    }
    
	@Override
	public void onClick (View v) {
		if ("select_overrides".equals(v.getTag())) {
			saveAndProceed();
		}
	}
	
    public void saveAndProceed () {
    	// Stores the URLs and the serial, not the display names, in the "Settings" file with mode
    	// 0 (private). commit writes before returning, so IntroActivity can read the values once
    	// it starts.
    	SharedPreferences settings = getSharedPreferences("Settings", 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("serial", mUserSerials[mSelectedUser]);
    	editor.putString("base_server", mBaseServerURLs[mSelectedServer]);
    	editor.putString("pm_server", mPMServerURLs[mSelectedPM]);
    	editor.commit();
    	
		Intent intent = new Intent(this,IntroActivity.class);
		// The extra marks that the overrides came from this screen. finish removes this activity,
		// so Back does not return to it.
		intent.putExtra("override_set", true);
		startActivity(intent);
		finish();
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		// A position maps straight to an array index because each adapter was built from the
		// matching names array.
		if ("pm_spinner".equals(parent.getTag())) {
			mSelectedPM = pos;
			setPMText();
		} else if ("server_spinner".equals(parent.getTag())) {
			mSelectedServer = pos;
			setServerText();
		} else if ("user_spinner".equals(parent.getTag())) {
			mSelectedUser = pos;
			setUserText();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
