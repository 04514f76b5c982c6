// Stand-in for the StartApp ad SDK's interstitial, which is not rebuilt here: it serves no ad, so
// loading reports a failure and showing shows nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    public StartAppAd(Context context) {
    }

    public void loadAd(AdEventListener listener) {
        listener.onFailedToReceiveAd(this);
    }

    public boolean showAd() {
        return false;
    }
}
