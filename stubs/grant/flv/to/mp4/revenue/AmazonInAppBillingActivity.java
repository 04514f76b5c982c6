// Stand-in for the app's Amazon in-app billing, which is not rebuilt here: nothing is bought, so
// it answers unpaid and ads show. Only a test's own call sets it paid.
package grant.flv.to.mp4.revenue;

import android.app.Activity;

public class AmazonInAppBillingActivity {
    static boolean paid = false;

    public static void setPaid(boolean paid) {
        AmazonInAppBillingActivity.paid = paid;
    }

    public static boolean showAd(Activity activity) {
        return !paid;
    }
}
