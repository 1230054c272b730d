/*
 * Builds status-bar notifications that open IntroActivity when tapped, and schedules them on one
 * main-looper Handler. Each setup method reads the "notifications" setting and cancels the
 * runnables listed in the caller's list. It then computes a delay, posts at most one new runnable
 * and records it in that list so the next call can cancel it. A posted runnable shows its note
 * only if the application is in the background when it fires.
 */
package com.brimevio.valor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class ValorNotification {
	/**
	 * Ids passed to notify; posting again with the same id replaces the note already shown under
	 * that id.
	 */
	public final static int WAREHOUSE_FULL 		= 1;
	public final static int BUILDING_COMPLETE  	= 2;
	public final static int BEGINNERS_PROTECTION= 3;
	public final static int INACTIVE 			= 4;

	/** Posts the scheduled notes; only the handler that posted a runnable can remove it. */
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	
	/**
	 * Tapping the note opens IntroActivity on top of the parent stack declared for it, so Back
	 * leads through that stack.
	 */
	private static void getNotification(Context ctx, String title, String details, int id) {
		NotificationCompat.Builder mBuilder = 
		        new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle(title)
		        .setContentText(details);
		
		Intent resultIntent = new Intent(ctx, IntroActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
		
		stackBuilder.addParentStack(IntroActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means every note built here shares one
		// PendingIntent, refreshed with the newest intent.
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
			    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(id, mBuilder.build());
	}
	
	public static void getQueueEmptyNote(Context ctx, String worldName, String cityName) {
		getNotification(ctx, 
			"Building Complete", 
			"Your workers at " + 
			cityName + 
			" have completed all their construction assignments and are now awaiting orders. Return now to the land of " +
			worldName + "!",
			BUILDING_COMPLETE);
	}
	
	public static void getBeginnersProtectionNote(Context ctx, String worldName) {
		getNotification(ctx, 
			"Beginners Protection Gone!",
			"Your beginner's protection is about to end!  Return to " +
			worldName + " before you get attacked!",
			BEGINNERS_PROTECTION);
	}

	/**
	 * Sums the durations of every queue entry and schedules a single note for when that total has
	 * elapsed.
	 */
	public static void setupQueueNotification(final ValorApplication ctx, ArrayList<Runnable> mBuildingQueueRunnables, final ArrayList<HashMap<String, Object>> queueData) {
		boolean notify = ctx.getSharedPreferences("Settings", 0).getBoolean("notifications", true);
		
		if(notify) {
			// remove existing notifications
			for(Runnable r : mBuildingQueueRunnables) {
				HANDLER.removeCallbacks(r);
			}
			
			// Clearing afterwards leaves the list holding only the runnable posted below, or
			// nothing.
			mBuildingQueueRunnables.clear();
			
			long duration = 0;
			
			for(HashMap<String, Object> queueEntry : queueData) {
				String timeString = queueEntry.get("duration").toString();
				// hours, minutes and seconds are separated by ':'
				String[] timeArray = timeString.split(":");
				// Hours drop the first character of the first field and seconds keep the first two
				// characters of the third, so "x01:30:05.0" gives 1, 30 and 5, and 3600000 +
				// 1800000 + 5000 = 5405000 ms. A string with fewer than three fields throws.
				int hours = Integer.parseInt(timeArray[0].substring(1));
				int minutes = Integer.parseInt(timeArray[1]);
				int seconds = Integer.parseInt(timeArray[2].substring(0, 2));
				
				duration += hours * 60 * 60 * 1000;
				duration += minutes * 60 * 1000;
				duration += seconds * 1000;
			}
			
			// An empty queue or all-zero durations leaves duration at 0, so nothing is posted and
			// the old runnables stay cancelled.
			if(duration > 0) {
				// Names are captured now, so the note shows the values as they were when it was
				// scheduled.
				final String worldName = ctx.getWorld().name;
				final String cityName = (String) ctx.getCityModel().getProperty("mCityName");
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						if(ctx.isApplicationInBackground()) {
							getQueueEmptyNote(ctx, worldName, cityName);
						}
					}
				};
				HANDLER.postDelayed(runnable, duration);
				mBuildingQueueRunnables.add(runnable);
			}
		}
	}
	
	/**
	 * Copies the protection flag and end date into the city model, then schedules a note for the
	 * moment that end date is reached.
	 */
	public static void setupBeginnersNotification(final ValorApplication ctx, ArrayList<Runnable> mBeginnerProtectionRunnables, final HashMap<String, Object> data) {
		boolean notify = ctx.getSharedPreferences("Settings", 0).getBoolean("notifications", true);
		
		if(notify) {
			// The value must unbox as an Integer; any nonzero value means protection is on.
			boolean mBeginnersProtection = ((int) data.get("beginners_protection_on") == 0) ? false : true;
			String mBeginnersProtectionEndDate = (String) data.get("beginners_protection_end_date");
			ctx.getCityModel().setProperty("mBeginnersProtection", mBeginnersProtection);
			ctx.getCityModel().setProperty("mBeginnersProtectionEndDate", mBeginnersProtectionEndDate);
			
			long duration = 0;
			
			for(Runnable r : mBeginnerProtectionRunnables) {
				HANDLER.removeCallbacks(r);
			}
			mBeginnerProtectionRunnables.clear();
			String mNotificationExpiration = (String) ctx.getCityModel().getProperty("mBeginnersProtectionEndDate");
			// A null or empty end date leaves duration at 0, so no note is scheduled.
			if(mNotificationExpiration != null && (!mNotificationExpiration.equals("") && mNotificationExpiration.length() > 0)) {
				// Delay is the server end time minus now; an end date already past gives a
				// negative delay and nothing is posted.
				duration = PMTime.dateFromServer(mNotificationExpiration).getTime() - System.currentTimeMillis();
			}
			
			if(duration > 0) {
				final String worldName = ctx.getWorld().name;
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						if(ctx.isApplicationInBackground()) {
							getBeginnersProtectionNote(ctx, worldName);
						}
					}
				};
				HANDLER.postDelayed(runnable, duration);
				mBeginnerProtectionRunnables.add(runnable);
			}
		}
	}

}
