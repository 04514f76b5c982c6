/*
 * Shows StartApp SDK ads as one Revenue.AdHandler. The initialize method starts the SDK, puts a
 * banner into the given layout and preloads an interstitial. It does this only when
 * AdMobInAppBillingActivity.showAd allows ads for the activity. Each later ad step checks showAd
 * on both the AdMob and Amazon billing classes again and acts only when both return true. The
 * banner also follows the Revenue passed to setRevenue, and onShowInterstitial shows the preloaded
 * interstitial.
 */
package grant.flv.to.mp4.revenue;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartApp implements Revenue.AdHandler {
    Activity context = null;
    LinearLayout adLayout = null;
    Revenue revenue = null;

    // Start App
    private StartAppAd interstitialAd = null;

    public StartApp(Activity activity, LinearLayout banner) {
        context = activity;
        adLayout = banner;
    }

    /**
     * Returns this on both paths so the call can be chained after the constructor. When ads are
     * off, the SDK is never initialized and no ad objects are made.
     */
    public Revenue.AdHandler initialize(){

        if(!AdMobInAppBillingActivity.showAd(context)){
            return this;
        }
        // Start App
        StartAppSDK.init(context, "YOUR_STARTAPP_APP_ID", false);

        createBannerAd();
        createInterstitialAds();
        return this;
    }

    public void setRevenue(Revenue revenue){
        this.revenue = revenue;
    }
    public void onStart() {
    }

    public void onStop() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    /**
     * Makes a new Banner each call and starts its load. Its listener only logs receive, failure
     * and click events.
     */
    public void createBannerAd(){
        // With no Revenue set through setRevenue, as when initialize is chained right after
        // construction, the billing checks below decide alone.
        if(revenue != null && !revenue.getShowBannerAds()){
            return;
        }

        boolean admobAllowed = AdMobInAppBillingActivity.showAd(context);
        boolean amazonAllowed = AmazonInAppBillingActivity.showAd(context);

        if(admobAllowed && amazonAllowed){
            // Start App
            Banner startAppBanner = new Banner(context, new BannerListener()
            {
                @Override
                public void onReceiveAd(View view) {
                    Log.d("StartApp", "banner - onReceiveAd");
                }

                @Override
                public void onFailedToReceiveAd(View view) {
                    Log.d("StartApp", "banner - onFailedToReceiveAd");
                }

                @Override
                public void onClick(View view) {
                    Log.d("StartApp", "banner - onClick");
                }
            });

            // Clears whatever the layout held before, so repeated calls leave one banner in it and
            // never stack several.
            adLayout.removeAllViews();
            adLayout.addView(startAppBanner);
            startAppBanner.loadAd();
        }
    }

    /**
     * Each allowed call replaces interstitialAd with a fresh StartAppAd and starts loading it.
     * Showing it is left to displayInterstitial, and the load listener only logs.
     */
    public void createInterstitialAds(){

        boolean admobAllowed = AdMobInAppBillingActivity.showAd(context);
        boolean amazonAllowed = AmazonInAppBillingActivity.showAd(context);

        if(admobAllowed && amazonAllowed){
            interstitialAd = new StartAppAd(context);
            interstitialAd.loadAd(new AdEventListener()
            {
                @Override
                public void onReceiveAd(Ad ad) {
                    Log.d("StartApp", "interstitial - onReceiveAd");
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    Log.d("StartApp", "interstitial - onFailedToReceiveAd");
                }
            });
        }
    }

    /**
     * Shows the interstitial loaded by createInterstitialAds, under the same two billing checks
     * that guarded its creation.
     */
    public void displayInterstitial(){

        boolean admobAllowed = AdMobInAppBillingActivity.showAd(context);
        boolean amazonAllowed = AmazonInAppBillingActivity.showAd(context);

        if(admobAllowed && amazonAllowed){
            // Start App
            interstitialAd.showAd();
        }
    }

    /**
     * Revenue calls in here through the AdHandler interface to ask for an interstitial.
     */
    @Override
    public void onShowInterstitial(){
        displayInterstitial();
    }
    public void onBackPressed(){

    }
}
