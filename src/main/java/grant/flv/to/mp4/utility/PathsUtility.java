package grant.flv.to.mp4.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathsUtility {

    /**
     * The file path behind a file: Uri, or behind a content: Uri through its DATA column; null when
     * there is none.
     */
    public static String getPath(Context context, Uri uri) {
        // The scheme is compared without case, so FILE: and file: both count.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Only the DATA column is asked for. A null or empty cursor falls through to null.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        }
        return null;
    }
}
