/*
 * Reads and writes typed values in one private SharedPreferences file named after the app's
 * package. Each method accepts a null context and then falls back to the activity held by the
 * HomeActivityContext singleton, which must already be set. Writes use apply, which updates the
 * in-memory values at once and writes to disk in the background, so a read right after a save sees
 * the new value.
 */
package grant.flv.to.mp4.utility;

import android.content.Context;
import android.content.SharedPreferences;

import grant.flv.to.mp4.cache.HomeActivityContext;

public class PreferenceUtility {

	/* INTEGER */
	
	public static void saveIntegerPrefrence(Context context, String key, int value) {
		// Every method below repeats this fallback; if the singleton's activity is also null, the
		// next line throws a NullPointerException.
		if(context == null)
			context = HomeActivityContext.instance().activity;
		
		// Every method uses the same file name and mode, so all types share one key space; reading
		// a key stored under a different type makes SharedPreferences throw ClassCastException.
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	public static int getIntegerPrefrence(Context context, String key, int defaultValue) {
		if(context == null)
			context = HomeActivityContext.instance().activity;
		
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Returns defaultValue when the key has never been saved.
		return settings.getInt(key, defaultValue);
	}

	/* LONG */

	public static void saveLongPrefrence(Context context, String key, long value) {
		if(context == null)
			context = HomeActivityContext.instance().activity;

		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public static long getLongPrefrence(Context context, String key, long defaultValue) {
		if(context == null)
			context = HomeActivityContext.instance().activity;

		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return settings.getLong(key, defaultValue);
	}

	/* STRING */
	
	public static void saveStringPrefrence(Context context, String key, String value) {
		if(context == null)
			context = HomeActivityContext.instance().activity;
		
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	public static String getStringPrefrence(Context context, String key, String defaultValue) {
		if(context == null)
			context = HomeActivityContext.instance().activity;
		
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// FileUtility passes null as the default here and treats a null result as "no cache".
		return settings.getString(key, defaultValue);
	}
	
	/* BOOLEAN */
	
	public static void saveBooleanPrefrence(Context context, String key, boolean value) {
		if(context == null)
			context = HomeActivityContext.instance().activity;
		
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	
	public static boolean getBooleanPrefrence(Context context, String key, boolean defaultValue) {
		if(context == null)
			context = HomeActivityContext.instance().activity;
		
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return settings.getBoolean(key, defaultValue);
	}
}
