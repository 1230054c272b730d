/*
 * Static helpers that turn drawable resource names into Drawables, picking an _hd variant on large
 * screens, upscaling on x_large ones and caching decoded bitmaps in an LruCache. initCache must
 * run first with the ValorApplication context: it reads the persisted cache_off setting and sizes
 * the cache. The public getters build BitmapFactory.Options and go through getDrawable, which
 * resolves the id and decodes directly or via loadBitmapFromCache. On an OutOfMemoryError it calls
 * turnCacheOff. getImageRect reuses getDrawable in bounds-only mode to measure an image.
 */
package com.brimevio.valor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.util.LruCache;
import android.util.StateSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.acra.ErrorReporter;

public class ImageManager {
	/**
	 * Compared against normal, large and x_large: large and above look for _hd resources, and only
	 * x_large triggers upscaling.
	 */
	public static int image_sizer = 1;
	public static boolean defaultToLD = false;
	public static boolean doNotUpscale = false;
	public static Config defaultConfig = Bitmap.Config.ARGB_8888;
	public static final int large = 3;
	public static final int normal = 2;
	public static final int x_large = 4;
	
	private static Context mContext;
	private static LruCache<String, Bitmap> mImageCache;
	private static boolean mCacheOff = false;
	
	private static class ValorCacheException extends RuntimeException{
		private String mExceptionMessage;
		
		public ValorCacheException(String exceptionMessage, RuntimeException re){			
			super(re);
			mExceptionMessage = exceptionMessage;
		}
		
		@Override
		public String getMessage(){
			return "OOM:  Turning off cache!\n" + mExceptionMessage;
		}		
	}
	
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    mImageCache.put(key, bitmap);
	}

	public static Bitmap getBitmapFromMemCache(String key) {
	    return mImageCache.get(key);
	}
	
	public static void initCache(Context ctx) 
	{
		mContext = ctx;
		
		// turnCacheOff persists cache_off after an OutOfMemoryError, so the cache stays off on
		// later launches.
		if(((ValorApplication)mContext).getSharedPreferences("Settings", 0).contains("cache_off"))
			mCacheOff = ((ValorApplication)mContext).getSharedPreferences("Settings", 0).getBoolean("cache_off",false);
		
		if(!mCacheOff)
		{
			final int memClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// Use two thirds of the memory class for this memory cache.
			final int cacheSize = (int) (1024 * 1024 * memClass / 1.5f);
	
			// For a 48 MB memory class the limit is 48 × 1048576 / 1.5 = 33554432 bytes; sizeOf
			// charges each bitmap its row bytes times height, e.g. 40000 for a 100×100 ARGB_8888
			// image.
			mImageCache = new LruCache<String, Bitmap>(cacheSize) {
	            @Override
	            protected int sizeOf(String key, Bitmap bitmap) {
	                // The cache size will be measured in bytes rather than number of items.
	                return bitmap.getRowBytes() * bitmap.getHeight();
	            }
	        };
		}
	}
	
	public static String imageSuffix()
	{
		return (image_sizer >= large && !defaultToLD) ? "_hd" : "";
	}
	
	public static Drawable getImageDrawable(Context ctx, String imageName)
	{
		return getImageDrawable(ctx, imageName, defaultConfig);
	}
	
	public static StateListDrawable getButtonDrawable(Context ctx, String imageName)
	{
		return getButtonDrawable(ctx, imageName, defaultConfig);
	}
	
	public static StateListDrawable getButtonDrawable(Context ctx, String imageName, Bitmap.Config requestedConfig)
	{
		// Only one wildcard state is added; a press tints that single drawable with the standard
		// press filter, any other state clears it, and invalidateSelf redraws the change.
		StateListDrawable ret = new StateListDrawable(){
			@Override
			public boolean onStateChange(int[] stateSet) 
			{
					boolean ret = super.onStateChange(stateSet);
					boolean pressed = false;
					for(int i : stateSet)
						if(i == android.R.attr.state_pressed)
						{
							setColorFilter(PMActivity.getStandardButtonPressColorFilter());
							pressed = true;
							break;
						}
					if(!pressed)
						setColorFilter(null);
					invalidateSelf();
				return ret;
			}
		};

		Drawable drawable = getImageDrawable(ctx, imageName,requestedConfig);
		ret.addState(StateSet.WILD_CARD, drawable);
		return ret;
	}
	
	/**
	 * Same as getImageDrawable except inScaled is true, letting the decoder apply the density pair
	 * getDrawable sets on x_large screens.
	 */
	public static Drawable getScaledImageDrawable(Context ctx,String imageName, Config requestedConfig){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDensity = 0;
		options.inTargetDensity = 0;
		options.inScaled = true;
		options.inPreferredConfig = requestedConfig;
		return getDrawable(ctx, imageName, requestedConfig, options);
	}
	
	public static Drawable getImageDrawable(Context ctx, String imageName, Config requestedConfig)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDensity = 0;
		options.inTargetDensity = 0;
		options.inScaled = false;
		options.inPreferredConfig = requestedConfig;
		return getDrawable(ctx, imageName, requestedConfig, options);
	}
	
	public static int getResourceId(Context ctx, String imageName){
		int id = 0;
		// Tries imageName_hd first on large and x_large screens, falling back to the plain name;
		// getIdentifier yields 0 when neither exists, and getDrawable then returns null.
		if (image_sizer >= large) 
		{
			id = ctx.getResources().getIdentifier(imageName + "_hd", "drawable", ctx.getPackageName());
		}
		if (id <= 0)
			id = ctx.getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());
		return id;
	}
	
	protected static Drawable getDrawable(Context ctx, String imageName, Config requestedConfig, BitmapFactory.Options options){
		if (requestedConfig == Bitmap.Config.ARGB_4444)
			options.inDither = true;
		Drawable d = null;
		int id = getResourceId(ctx, imageName);
		if(id > 0){
			try{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// Bounds-only decode into a separate options object: positive sizes mean a bitmap
				// resource; anything the bitmap decoder cannot read goes through
				// Resources.getDrawable unscaled.
				BitmapFactory.decodeResource(ctx.getResources(), id, opts);
				if(opts.outWidth > 0 && opts.outHeight > 0){
					if(image_sizer == x_large && !doNotUpscale){
						options.inDensity = ctx.getResources().getDisplayMetrics().densityDpi; 
						// Target density is device dpi times compatibilityRatio / 1.5; at 240 dpi
						// with a ratio of 2.0 it is 320.
						options.inTargetDensity = (int) (options.inDensity * CompatibilityTester.compatibilityRatio/1.5f);
						options.inScreenDensity = options.inTargetDensity;
					}
					// getImageRect passes options with inJustDecodeBounds set; only its outWidth
					// and outHeight are filled and no Drawable is built, so null is returned.
					if(options.inJustDecodeBounds){
						BitmapFactory.decodeResource(ctx.getResources(), id, options);
					}else{
						Bitmap bitmap;
						if(mCacheOff)
							bitmap = BitmapFactory.decodeResource(ctx.getResources(), id, options);
						else
							bitmap = loadBitmapFromCache(ctx, id, options, ctx.getResources(), imageName);
						
						d = new BitmapDrawable(bitmap);
						// Outside x_large upscaling the drawable's target density is reset to the
						// device dpi; on x_large it keeps the upscaled target computed above.
						if(defaultToLD || image_sizer != x_large || doNotUpscale)
							options.inTargetDensity = ctx.getResources().getDisplayMetrics().densityDpi;
						((BitmapDrawable)d).setTargetDensity(options.inTargetDensity);
					}
				}else{
					d = ctx.getResources().getDrawable(id);
				}
			}catch(java.lang.OutOfMemoryError e){
				e.printStackTrace();
				// An OutOfMemoryError disables the cache and yields null instead of propagating; a
				// missing resource is logged and rethrown.
				turnCacheOff(e.getMessage());
				d = null;
			}catch(android.content.res.Resources.NotFoundException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		return d;
	}

	private static void turnCacheOff(String exceptionMessage) {
		mCacheOff = true;
		// Needs the ValorApplication context saved by initCache; the committed flag makes the next
		// initCache skip the cache, and the error is reported silently rather than thrown.
		SharedPreferences.Editor edit = ((ValorApplication)mContext).getSharedPreferences("Settings", 0).edit();
		edit.putBoolean("cache_off", true);
		edit.commit();
		mImageCache = null;
		ValorCacheException vce = new ValorCacheException(exceptionMessage, new RuntimeException());
		ErrorReporter.getInstance().handleSilentException(vce);
	}
	
	public static Rect getImageRect(Context context, String imageName, boolean preventDefaultToLD){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		getDrawable(context, imageName, defaultConfig, options);
		float scale = 1.0f;
		// With defaultToLD the display density is applied, so 1.5 turns 101 px into 151 after int
		// truncation; otherwise x_large upscaling uses compatibilityRatio / 1.5. A name resolving
		// to no resource or a non-bitmap drawable leaves both sizes 0, giving an empty Rect.
		if(defaultToLD && !preventDefaultToLD)
			scale = context.getResources().getDisplayMetrics().density;
		else if(!defaultToLD && image_sizer == x_large && !doNotUpscale)
			scale = CompatibilityTester.compatibilityRatio/1.5f;
		options.outWidth *= scale;
		options.outHeight *= scale;
		return new Rect(0, 0, options.outWidth, options.outHeight);
	}
	
	public static Rect getImageRect(Context context, String imageName){
		return getImageRect(context, imageName, false);
	}
	
	public static Bitmap loadBitmapFromCache(Context ctx, int resId, BitmapFactory.Options options, Resources resources, String imageName) {
		// Keyed by resource id together with the config and scaling options, so each distinct
		// decode is cached separately.
		final String imageCacheKey = resId + "_" + options.inPreferredConfig + "_" + options.inScaled
				+ "_" + options.inDensity + "_" + options.inTargetDensity;
		// For resource 42 decoded by getImageDrawable off x_large the key is
		// 42_ARGB_8888_false_0_0. A failed decode is not cached, so the next call retries it.
		Bitmap bitmap = getBitmapFromMemCache(imageCacheKey);
		if(bitmap == null){
			bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, options);
			if (bitmap != null) {
				addBitmapToMemoryCache(imageCacheKey, bitmap);
			}
		}
		return bitmap;
	}
	
	public static Drawable createDrawableFromUrl(String imageWebAddress){
	    Drawable drawable = null;
	    try {
	    	InputStream is = new URL(imageWebAddress).openStream();
	        drawable = Drawable.createFromStream(is, null);
	        if(is != null){
	        	is.close();
	        }
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return drawable;
	}

	public static String getImageName(String image) {
		// Drops only the last extension: icon.png gives icon, a.b.png gives a.b, and a name with
		// no dot is returned unchanged.
		int point = image.lastIndexOf('.');
		return point < 0 ? image : image.substring(0, point);
	}
}
