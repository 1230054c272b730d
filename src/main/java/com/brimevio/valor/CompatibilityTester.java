package com.brimevio.valor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

/*
 * Holds global values related to device compatibility: the screen scale ratio,
 * whether the device is treated as a tablet and which bitmap config to use.
 */
public class CompatibilityTester {
    /*
     * Scale factor derived from the screen width.
     */
    public static float compatibilityRatio;
    public static final float LARGEST_IMAGE_RATIO = 1.5f;
    public static final float BORDER_ASPECT_RATIO_LIMIT = 0.04694836f;
    /*
     * Screens at least this wide use widthPixels / BASE_WIDTH as their compatibility ratio.
     */
    public static final int MIN_BASE_MULTIPLIER_WIDTH = 640;
    /*
     * Reference screen width for the compatibility ratio.
     */
    public static final int BASE_WIDTH = 320;
    /*
     * True for wide, low-density screens and for the Kindle Fire.
     */
    static boolean isTablet;
    static Context ctx;
    static String device_model_product;
    /*
     * Minimum memory class (MB) required to use ARGB_8888 bitmaps.
     */
    private static final int limitColorDepthMemoryLimit = 32;
    /*
     * showGCOMemoryLimit is the minimum memory class (MB) required in order to show GCO.
     */
    private static final int showGCOMemoryLimit = 24;
    /*
     * showGCO is a variable stating whether or not we believe the current devices can support GCO without
     * significant problems.
     */
    public static boolean showGCO;

    /*
     * Determines the compatibility ratio, image size, tablet flag and bitmap config
     * from the display metrics and the available memory.
     */
    public static void init(Context ctx_in){
        // Kept for printDeviceInfo.
        ctx = ctx_in;
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        if (metrics.widthPixels >= MIN_BASE_MULTIPLIER_WIDTH){
            // Integer division truncates, so 720 pixels gives 2 and 1080 gives 3.
            CompatibilityTester.compatibilityRatio = metrics.widthPixels/BASE_WIDTH;
            ImageManager.image_sizer = ImageManager.x_large;
        } else if (metrics.widthPixels >= 480.0f){
            // Screens from 480 to 639 pixels wide get a ratio of 1.5.
            compatibilityRatio = 1f * LARGEST_IMAGE_RATIO;
            ImageManager.image_sizer = ImageManager.large;
        } else {
            ImageManager.image_sizer = ImageManager.normal;
            compatibilityRatio = 1.0f;
        }
       // A screen wider than 480 pixels at under 240 dpi counts as a tablet. Otherwise only one
       // specific device model does.
       if (metrics.widthPixels > 480 && metrics.densityDpi < 240){
           isTablet = true;
       } else {
           isTablet = "Kindle Fire".equals(Build.MODEL);
       }
       device_model_product = Build.DEVICE + " : " + Build.MODEL + " (" + Build.PRODUCT + ")";
        // Use the full color depth only when enough memory is available
        ActivityManager act = (ActivityManager) ctx_in.getSystemService(Context.ACTIVITY_SERVICE);
        // ARGB_4444 stores two bytes per pixel instead of four, which halves bitmap memory on
        // devices below 32 MB.
        if (act.getMemoryClass() >= limitColorDepthMemoryLimit){
            ImageManager.defaultConfig = Bitmap.Config.ARGB_8888;
        } else {
            ImageManager.defaultConfig = Bitmap.Config.ARGB_4444;
        }
        /*
         * So here we check and showGCO will be set to true if there is enough ram on a device to support showing it.
         */
        CompatibilityTester.showGCO = act.getMemoryClass() >= showGCOMemoryLimit;
    }
    /*
     * Logs the memory class available to the application.
     */
    public static void printDeviceInfo(){
        // Uses the context stored by init, so init must run first.
        ActivityManager act = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        Log.d("DEBUG","Total bytes available to us is: " + act.getMemoryClass() + " MB");
    }
}
