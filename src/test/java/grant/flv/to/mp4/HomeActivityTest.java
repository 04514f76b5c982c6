/*
 * Checks that the home activity opens on the file list, that its batch, conversions and files
 * buttons switch the shown screen, and that the ad banner is present only while the paid flag is
 * off.
 */
package grant.flv.to.mp4;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.startapp.android.publish.ads.banner.Banner;

import grant.flv.to.mp4.fragment.BatchConverterFragment;
import grant.flv.to.mp4.fragment.ConversionsFragment;
import grant.flv.to.mp4.fragment.FileListFragment;
import grant.flv.to.mp4.revenue.AdMobInAppBillingActivity;
import grant.flv.to.mp4.revenue.StartApp;

import org.junit.After;
import org.junit.Test;

public class HomeActivityTest extends AppTest {

    /**
     * The paid flag is static and bannerShowsOnlyUnpaid sets it to true, so it is reset after
     * every test or later tests would start without a banner.
     */
    @After
    public void unpaid() {
        AdMobInAppBillingActivity.setPaid(false);
    }

    @Test
    public void startsOnFileListAndOpensOtherScreens() {
        HomeActivity activity = start(new Intent());
        assertTrue(screen(activity) instanceof FileListFragment);
        click(activity.findViewById(R.id.batch));
        assertTrue(screen(activity) instanceof BatchConverterFragment);
        click(activity.findViewById(R.id.conversions));
        assertTrue(screen(activity) instanceof ConversionsFragment);
        click(activity.findViewById(R.id.files));
        assertTrue(screen(activity) instanceof FileListFragment);
    }

    @Test
    public void bannerShowsOnlyUnpaid() {
        HomeActivity activity = start(new Intent());
        LinearLayout banner = activity.findViewById(R.id.banner);
        assertTrue(banner.getChildAt(0) instanceof Banner);
        // initialize chained right after construction, with no Revenue set
        new StartApp(activity, banner).initialize();
        // After initialize, the first child must still be the same kind of Banner, so calling it
        // with no Revenue set neither removes nor replaces it.
        assertTrue(banner.getChildAt(0) instanceof Banner);

        AdMobInAppBillingActivity.setPaid(true);
        // A fresh activity started once paid is true must leave the banner container with no
        // children.
        assertEquals(0, ((ViewGroup) start(new Intent()).findViewById(R.id.banner)).getChildCount());
    }
}
