// Stand-in for the app's AdMob in-app billing, which is not rebuilt here: nothing is bought, so it
// answers unpaid and ads show. Only a test's own call sets it paid.
package grant.flv.to.mp4.revenue;

import android.app.Activity;

public class AdMobInAppBillingActivity {
    static boolean paid = false;

    public static void setPaid(boolean paid) {
        AdMobInAppBillingActivity.paid = paid;
    }

    public static boolean showAd(Activity activity) {
        return !paid;
    }
}
