// Stand-in for the StartApp ad SDK's banner, which is not rebuilt here: an empty view that serves
// no ad, so loading reports a failure to its listener.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Banner extends View {
    final BannerListener listener;

    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
        // with no ad to show it takes no room
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    public void loadAd() {
        listener.onFailedToReceiveAd(this);
    }
}
