package grant.flv.to.mp4.revenue;

/**
 * Says which ads the app shows, to the ad handlers that HomeActivity creates.
 */
public class Revenue {

    /**
     * An ad network, driven by HomeActivity's lifecycle.
     */
    public interface AdHandler {
        void onStart();

        void onStop();

        void onResume();

        void onPause();

        void onDestroy();

        void onBackPressed();

        void onShowInterstitial();
    }

    /**
     * Nothing shown here changes it, so every Revenue asks for banner ads.
     */
    boolean showBannerAds = true;

    public boolean getShowBannerAds() {
        return showBannerAds;
    }
}
