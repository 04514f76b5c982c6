package grant.flv.to.mp4.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class MenuOptionsUtility {

    /**
     * Opens the system share chooser with the video file at path.
     */
    public static void shareFile(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
