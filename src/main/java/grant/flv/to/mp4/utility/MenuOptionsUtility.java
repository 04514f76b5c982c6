package grant.flv.to.mp4.utility;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MenuOptionsUtility {

    /**
     * Opens the system share chooser with the video file at path, by its media store Uri: a file:
     * Uri may not leave the app. Utility.updateMediaDB registered each converted video there.
     */
    public static void shareFile(Activity activity, String path) {
        Uri uri = null;
        // The file is found by exact path in DATA; when several rows match, the first one is used.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        // When no row matches, uri stays null and the chooser gets no stream.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app may read the content Uri only with this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
