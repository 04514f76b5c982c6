/*
 * Resolves the app's storage locations and wraps basic file checks and deletions. Both constants
 * are computed once, when the class loads: HOME is the public Movies directory, and SD_CARD is a
 * writable card mount under /mnt or, failing that, the primary external storage. The existence
 * check and both delete helpers call createDefaultFolder first, so HOME exists before any path is
 * touched.
 */
package grant.flv.to.mp4.utility;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileManager {
    /**
     * Evaluated once at class load through getExternalSdCardPath, so a card mounted later is not
     * picked up.
     */
    public static final String SD_CARD = getExternalSdCardPath();
    public static final String HOME = "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();

    public static String getHOME() {
        createDefaultFolder();
        return HOME;
    }

    /**
     * mkdirs also creates missing parent folders; its result is not checked.
     */
    public static void createDefaultFolder() {
        File f = new File(HOME);
        if(!f.exists()) {
            f.mkdirs();
        }
    }

    public static boolean doesFileExist(String LocalPath) {
        createDefaultFolder();
        File f = new File(LocalPath);
        return (f.exists());
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean deleteFile(String LocalPath) {
        createDefaultFolder();
        boolean isSuccess = false;
        File f = new File(LocalPath);
        // The method returns false only when the file was absent; true means the file existed when
        // the delete was attempted.
        if(f.exists()) {
            f.delete();
            isSuccess = true;
        }
        return isSuccess;
    }

    public static boolean deleteFileOnExit(String LocalPath) {
        createDefaultFolder();
        boolean isSuccess = false;
        File f = new File(LocalPath);
        if(f.exists()) {
            f.deleteOnExit();
            isSuccess = true;
        }
        return isSuccess;
    }

    public static String getExternalSdCardPath() {
        String sdcardPath = null;
        List<String> SD_CARD_PATHS = Arrays.asList("external_sd", "ext_sd", "external", "extSdCard");
        // The loop does not stop at the first match, so when several candidates are writable
        // directories the last one in this list wins.
        for (String path : SD_CARD_PATHS) {
            File file = new File("/mnt/", path);
            if (file.isDirectory() && file.canWrite()) {
                sdcardPath = file.getAbsolutePath();
            }
        }

        File externalStorage;
        if (null != sdcardPath) {
            externalStorage = new File(sdcardPath);
        } else {
            externalStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        return externalStorage.getAbsolutePath();
    }
}
