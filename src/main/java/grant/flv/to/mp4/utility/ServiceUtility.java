/*
 * Checks, starts and stops a service identified by its class.
 */
package grant.flv.to.mp4.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

public class ServiceUtility {
	
	/**
	 * Compares the class name with each running service that ActivityManager reports; on Android
	 * 8.0 and later that list holds only the app's own services.
	 */
	public static boolean isServiceRunning(Context c, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	public static void startService(Context c, Class<?> serviceClass) {
		Intent intent = new Intent(c, serviceClass);
		// On Android 8.0 and later this starts a foreground service, which must then call
		// startForeground promptly; older versions use a plain start.
		ContextCompat.startForegroundService(c, intent);
	}

	public static void stopService(Context c, Class<?> serviceClass) {
		Intent intent = new Intent(c, serviceClass);
		c.stopService(intent);
	}
}
