/*
 * Counts app launches and, once ten launches and seven days since the first recorded launch have
 * both passed, shows a dialog asking the user to rate the app in the store picked by the build's
 * market type. The launch count, first-launch time and opt-out flag live in the "apprater"
 * preferences. app_launched updates them on each call and hands its open editor to showRateDialog.
 * That dialog's buttons either set the opt-out flag or just close it.
 */
package com.brimevio.valor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

    private static final String APP_TITLE = "Valor";
    private static final String APP_PNAME = "com.brimevio.valor";

    private static final float DAYS_UNTIL_PROMPT = 7;
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    /**
     * APP_URI is static and rewritten by app_launched; the rate button reads it when clicked, so
     * it links to whatever market app_launched last chose, or to this default if app_launched
     * never ran.
     */
    private static String APP_URI = "http://www.amazon.com/gp/mas/dl/android?p=" + APP_PNAME;

    public static void app_launched(PMActivity mContext) {

        if (ValorApplication.getMarketRelease() == ValorApplication.MarketType.AMAZON) {
            APP_URI = "http://www.amazon.com/gp/mas/dl/android?p="
                    + APP_PNAME;
        } else if (ValorApplication.getMarketRelease() == ValorApplication.MarketType.GOOGLEPLAY) {
            APP_URI = "market://details?id=" + APP_PNAME;
        } else {
            // For any other market type nothing is counted or stored, and no prompt ever appears.
            return;
        }

        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once "Rate Valor" or "No, Thanks" has set this flag, launches stop being counted.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch was recorded yet, so the current time becomes the start
        // of the seven-day wait.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Show dialog
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Seven days is 604,800,000 ms. A tenth launch on day 3 shows nothing, and the first
            // launch after day 7 shows the dialog, because the count stays at ten or more.
            if (System.currentTimeMillis() >= date_firstLaunch
                    + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // The dialog does not block, so this commit saves the new count before any button is
        // pressed; the buttons commit the same editor again later.
        editor.commit();
    }

    public static void showRateDialog(final PMActivity mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext, R.style.PauseDialog);
        dialog.setTitle("Rate us 5!");

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText("If you enjoy playing Valor, give us 5-star love on the Appstore! Your positive feedback will help us continue to develop the world of Valor!");
        tv.setWidth(280);
        tv.setGravity(Gravity.CENTER);
        int padding = 4;
        tv.setPadding(padding, 0, padding, 10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText("Rate Valor");
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URI));
                try {
                    mContext.startActivity(goToAppstore);
                } catch (ActivityNotFoundException e) {
                    // No store app is installed to open the rating page.
                }

                // The flag is set even when the catch above found no app to open the link.
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText("Remind me later");


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 8;
        b2.setLayoutParams(params);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This button stores nothing, so with the count already at ten or more and seven
                // days gone, the dialog comes back on the next launch.
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText("No, Thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
