/*
 * Launches one of several third-party offer walls for earning gold, and requests a gold refresh
 * from the server. onCreate registers the user's UID with the Aarki and AdColony SDKs and builds
 * the HookMobile invitation view. getProvider turns a provider code into an EOfferWallProvider,
 * and offerAction opens the matching offer screen. onCellClick uses the application's current
 * provider and sets EOfferWallProvider.sNeedsNewOfferWall after a launch.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.aarki.AarkiContact;
import com.aarki.AarkiOfferActivity;
import com.hookmobile.ageui.InvitationUI;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class OfferWallActivity  extends PMActivity {
	
	private InvitationUI invitationUI;
	private boolean useVirtualNumber = false;
	
	/**
	 * Compares name against each provider's mCode in turn; null or an unknown code yields kNone.
	 */
	public static EOfferWallProvider getProvider(String name) {
		EOfferWallProvider provider = EOfferWallProvider.kNone;
		if (EOfferWallProvider.kTrialPay.mCode.equals(name)) {
			provider = EOfferWallProvider.kTrialPay;
		} else if (EOfferWallProvider.kAdColony.mCode.equals(name)) {
			provider = EOfferWallProvider.kAdColony;
		} else if (EOfferWallProvider.kAarki.mCode.equals(name)) {
			provider = EOfferWallProvider.kAarki;
		} else if (EOfferWallProvider.kHookMobile.mCode.equals(name)) {
			provider = EOfferWallProvider.kHookMobile;
		}
		
		return provider;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same UID goes to Aarki, AdColony and the HookMobile invitation view.
		String userId = delegate.getUser_2().getUID();

		AarkiContact.setUserId(userId);

		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// AdColony is configured with the app's version name; if the package lookup fails,
			// neither configure nor setDeviceID runs.
			AdColony.configure(this, versionName, "ADCOLONY_APP_ID", "ADCOLONY_ZONE_ID");
			AdColony.setDeviceID(userId);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		invitationUI = new InvitationUI(this, "HOOKMOBILE_APP_KEY", Translator.translate("Earn More Gold!"), useVirtualNumber, userId);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Releases the invitation view's resources; onCreate is the only place that builds it.
		if (invitationUI != null) {
			invitationUI.cleanup();	
		}
	}


	public void onCellClick(Object tag) {
 		boolean activityLaunched = true;
		// Only this tag starts an offer. For any other tag activityLaunched stays true, so the
		// flag below is still set.
		if ("earn_more_gold".equals(tag)) {
			EOfferWallProvider provider = ValorApplication.getApplication().getCurrentProvider();
			// Returns false only when the provider is kNone or otherwise unhandled, which leaves
			// sNeedsNewOfferWall untouched.
			activityLaunched = this.offerAction(provider);
		}
		if (activityLaunched) EOfferWallProvider.sNeedsNewOfferWall = true;
	}
	
	public boolean offerAction(EOfferWallProvider provider) {
		boolean flag = true;
		
		switch (provider) {
			case kTrialPay : {
				Intent targetIntent = new Intent(this, ValorWebActivity.class);
				String androidID = getSharedPreferences("Settings", 0).getString("android_id", null);			
				String userId = delegate.getUser_2().getUID();
				// sid carries the user UID; androidid is appended only if the Settings preferences
				// hold one.
				String offerStr = "https://www.trialpay.com/dispatch/TRIALPAY_CAMPAIGN_ID?sid=" + userId;
				if(androidID != null){
					offerStr = offerStr + "&androidid=" + androidID;
				}
				targetIntent.putExtra("url", offerStr);
				targetIntent.putExtra("use_navbar", false);
				targetIntent.putExtra("use_titlebar", true);
				targetIntent.putExtra("title", "Earn More Gold!");
				targetIntent.putExtra("hide_titlebar_settings", true);
				targetIntent.putExtra("hide_top_bar", true);
				targetIntent.putExtra("hide_bottom_bar", true);
				targetIntent.putExtra("hide_system_menu", true);
				
				// TrialPay and Aarki both start their screens with request code 1000.
				startActivityForResult(targetIntent, 1000);
			} break;
			case kAdColony : {
				new AdColonyVideoAd("ADCOLONY_ZONE_ID").offerV4VC(null, false);
			} break;
			case kAarki: {
				Intent intent = AarkiOfferActivity.intentForPlacement(this, "AARKI_PLACEMENT_ID", new HashMap<String, String>());
				startActivityForResult(intent, 1000);
			} break;
			case kHookMobile: { 
				// The case still counts as launched and returns true when the invitation view is
				// null.
				if (invitationUI != null) {
					invitationUI.showView();
				}
			} break;
			default: flag = false;
		}

		return flag;
	}
	
	public static void refreshGold(Adapter adapter) {
		HashMap<String, Object> connectionInfo = new HashMap<String, Object>();
		connectionInfo.put("spin", 1);
		connectionInfo.put("REFRESH_ACTION", 1);
		connectionInfo.put("skip_error", 1);
		
		// Animates the refresh indicator only when the adapter, its calling activity and its top
		// menu all exist; the request is sent in every case.
		if (adapter!=null && adapter.mCallingActivity != null && adapter.mCallingActivity.topMenu != null) {
			adapter.mCallingActivity.topMenu.animateRefresh(true);
		}
		Connection connection = new Connection(adapter, "base_server", "api/user_output", connectionInfo);
		// Queued at background priority, with spin, REFRESH_ACTION and skip_error all set to 1.
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}

}
