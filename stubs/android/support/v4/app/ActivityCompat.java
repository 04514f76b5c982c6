// Stand-in for the Android support library's ActivityCompat, which no reachable registry serves.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // No API check, unlike the library, which returns false below 23.
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
