/*
 * Lists the root paths of secondary storage volumes, such as removable cards, based on the
 * app-specific external directories Android reports for each volume.
 */
package grant.flv.to.mp4.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class SdCardUtility {

    private SdCardUtility() {}

    public static ArrayList<String> getSdCardPaths(final Context context) {
        final ArrayList<String> sdCardPaths = new ArrayList<>();
        try {
            // The array has one entry per volume, like "<volume>/Android/data/<package>/files"; an
            // entry is null when its volume is unavailable.
            final File[] externalFilesDirs = context.getExternalFilesDirs(null);
            for (final File file : externalFilesDirs) {
                if (file == null) {
                    continue;
                }

                final int index = file.getAbsolutePath().indexOf("/Android/data");
                if (index < 0) {
                    continue;
                }
                // Cutting the path at "/Android/data" leaves the volume root; the primary storage
                // root is then excluded.
                String path = file.getAbsolutePath().substring(0, index);

                if(!path.equals(Environment.getExternalStorageDirectory().toString())) {
                    sdCardPaths.add(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sdCardPaths;
    }
}
