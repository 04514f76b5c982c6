/*
 * Static helpers for the converter: timestamp strings, file-size and free-space reporting, int
 * preferences, media-list filtering, and the ffmpeg conversion itself. convertVideo builds an
 * ffmpeg command using VideoProperties and runs it through the LoadJNI wrapper in the output
 * file's folder. It then calls updateMediaDB so the new file is listed in the device's video
 * store. Stored media paths are resolved by getMediaFilePath, which filterMedias and reverseMedia
 * use to drop entries whose files are gone from disk.
 */
package grant.flv.to.mp4.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import grant.flv.to.mp4.R;
import grant.flv.to.mp4.cache.VideoProperties;
import grant.flv.to.mp4.model.Media;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

    public static String video_resolution = "video_resolution";
    public static String video_frame_rate = "video_frame_rate";
    public static String audio_bitrate = "audio_bitrate";
    public static String audio_sampling_rate = "audio_sampling_rate";
    public static String audio_number_channel = "audio_number_channel";
    /**
     * Index 0 of every option list is "Auto"; the other entries are fixed option strings such as
     * "128k" or "44100".
     */
    static String[] audio_bitrates = {"Auto", "320k", "256k", "192k", "160k", "128k", "96k", "64k", "32k", "16k", "12k", "8k", "6k"};
    static String[] audio_sampling_rates = {"Auto", "192000", "96000", "48000", "44100", "32000", "24000", "22050", "16000", "11025", "8000"};
    static String[] audio_number_channels = {"Auto", "1", "2"};
    static String[] video_frame_rates = {"Auto", "5", "7.5", "10", "14.985", "15", "19.98", "20", "20", "23.976", "24", "29.97", "30", "50", "59.94", "60"};
    public static String[] video_resolutions = {
            "Auto",
            "720x480", "720x576",
            "352x240", "352x240",
            "640x480", "768x576",
            "352x240", "352x240",
            "128x96", "176x144",
            "352x288", "704x576", "1408x1152",
            "160x120", "320x240",
            "640x480", "800x600", "1024x768", "1600x1200", "2048x1536", "1280x2048", "5120x4096",
            "852x480",
            "1366x768", "1600x1024", "1920x1200", "2560x1600", "3200x2048", "3840x2400", "7680x4500",
            "320x200", "640x350", "852x480",
            "1280x720",
            "1920x1080",
            "3840x2160"
    };

    public static String getMediaFilePath(Media media) {
        // A path containing FileManager.SD_CARD anywhere is taken as complete; any other path is
        // treated as relative to FileManager.getHOME() and joined with "/".
        return media.MEDIA_FILE_PATH.contains(FileManager.SD_CARD) ? media.MEDIA_FILE_PATH
                : FileManager.getHOME() + "/" + media.MEDIA_FILE_PATH;
    }

    public static long getTimeStampLong() {
        Date date = Calendar.getInstance().getTime();
        return date.getTime();
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        Date indate = calendar.getTime();
        // Month is unpadded, day is two digits, and hours are on a 12-hour clock with the default
        // locale's AM/PM marker, so times after noon need the trailing marker to stay distinct.
        SimpleDateFormat df = new SimpleDateFormat("M-dd-yyyy___hh-mm-ss_a");
        String timeStamp = df.format(indate);
        return timeStamp;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getDate() {
        Calendar calendar = Calendar.getInstance();
        Date indate = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("M-dd-yyyy");
        String date = df.format(indate);
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTime() {
        Calendar calendar = Calendar.getInstance();
        Date indate = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
        String time = df.format(indate);
        return time;
    }

    public static void clearUpLogFiles(String workFolder) {
        // workFolder is joined without a separator, so it must already end in "/", as the folder
        // built in convertVideo does.
        String licenseFile = workFolder + "ffmpeglicense.lic";
        String log_file = workFolder + "vk.log";
        FileManager.deleteFile(licenseFile);
        FileManager.deleteFile(log_file);
    }

    public static String getFileSize(String path) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        File f = new File(path);
        // Integer division truncates to whole kilobytes, so a 500-byte file reports "0KB". A file
        // of 1,572,864 bytes gives l = 1536, which reaches the MB branch as 1536 / 1024.0 =
        // "1.5MB".
        long l = f.length() / 1024;
        if (l < 1024) {
            // DecimalFormat uses the default locale, so values such as 1000 may print with a
            // grouping separator.
            return df.format(l) + "KB";
        } else {
            return df.format(l / 1024.0) + "MB";
        }
    }

    public static ArrayList<Media> filterMedias(ArrayList<Media> medias) {
        ArrayList<Media> medias_filtered = new ArrayList<>();
        for (int i = 0; i < medias.size(); i++) {
            String path = getMediaFilePath(medias.get(i));
            // This hits the filesystem once per entry; the kept entries stay in their input order.
            if (new File(path).exists()) {
                medias_filtered.add(medias.get(i));
            }
        }
        return medias_filtered;
    }

    public static ArrayList<Media> reverseMedia(ArrayList<Media> medias) {
        // k walks down from the last index while i walks up, so an empty list skips the loop and
        // yields an empty result.
        int k = medias.size() - 1;
        ArrayList<Media> newList = new ArrayList<>();
        for (int i = 0; i < medias.size(); i++) {
            newList.add(medias.get(k--));
        }
        // The reversed copy is also filtered, so entries whose files no longer exist are dropped.
        return filterMedias(newList);
    }

    public static long getExternalAvailableSpace() {
        long availableSpace = -1L;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                    .getPath());
            availableSpace = (long) stat.getAvailableBlocks()
                    * (long) stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure availableSpace stays -1, and -1 / 1,048,576 truncates to 0, so an error reads
        // the same as a full disk.
        return availableSpace / (1024 * 1024);
    }

    public static void savePrefrence(Context context, String key, int id) {
        // Both preference helpers share one private file named after the package, so a key written
        // here is read by getPrefrence. apply() writes asynchronously.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, id);
        editor.apply();
    }

    public static int getPrefrence(Context context, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static boolean useAdMobAds(Activity mActivity) {
        // The flag comes from a boolean resource, so it is fixed per build and is not a user
        // setting.
        return mActivity.getResources().getBoolean(R.bool.use_admob_ad);
    }

    // Re-encodes the input to MPEG-4 with ffmpeg and registers the output in the media store
    public static boolean convertVideo(Context mContext, LoadJNI ffmpegWrapper, String fromPath, String toPath)
    {
        // For "/a/b/out.mp4" this gives "/a/b/". A path with no "/" gives lastIndexOf -1 + 1 = 0
        // and an empty folder.
        String workFolder = toPath.substring(0, (toPath.lastIndexOf("/") + 1));
        boolean result = false;

        String[] ffmpegCommand;
        try {
            String fromPathEnc = Uri.encode(fromPath);
            String toPathEnc = Uri.encode(toPath);

            String video_quality = VideoProperties.instance().video_quality;
            String quality;
            // A non-empty video_quality is passed as a video filter; null or empty falls back to
            // "-qscale 0".
            if (video_quality != null && !video_quality.isEmpty())
                quality = "-filter:v " + video_quality;
            else
                quality = "-qscale 0";

            String command = "ffmpeg -y -i "+fromPathEnc+" -vcodec mpeg4 -strict experimental "+quality+" "+toPathEnc;

            ffmpegCommand = GeneralUtils.utilConvertToComplex(command);
            // The encoding only kept each path in one argument; ffmpeg gets the paths themselves.
            ffmpegCommand[3] = fromPath;
            // Index 3 follows the tokens "ffmpeg", "-y" and "-i", and the output path is the last
            // token. Any change to the command string must keep both positions.
            ffmpegCommand[ffmpegCommand.length - 1] = toPath;

            try {
                // result is set before the run, so only a throw from run or updateMediaDB turns it
                // false. A null return from updateMediaDB still leaves it true.
                result = true;
                ffmpegWrapper.run(ffmpegCommand, workFolder, mContext);
                updateMediaDB(mContext, toPath);

            } catch (Throwable e) {
                e.printStackTrace();
                result = false;
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            result = false;
        }

        return result;
    }

    public static Uri updateMediaDB(Context context, String out_file_path) {
        final ContentValues v = new ContentValues();
        File out_file = new File(out_file_path);
        long cur_time = System.currentTimeMillis();
        // File.lastModified returns 0 for a missing file, which would store DATE_MODIFIED as 0.
        long file_mod_time = out_file.lastModified();
        Date date = new Date(cur_time);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        v.put(MediaStore.Video.Media.TITLE, df.format(date));
        v.put(MediaStore.Video.Media.DATA, out_file.getAbsolutePath());
        // The media store takes these columns in seconds, so the milliseconds are divided by 1000.
        v.put(MediaStore.Video.VideoColumns.DATE_ADDED, (int) (cur_time / 1000));
        v.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, (int) (file_mod_time / 1000));
        v.put(MediaStore.Video.Media.DURATION, 1L);
        v.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");

        ContentResolver contentResolver = context.getContentResolver();
        Uri newUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        // If the insert fails, no scan broadcast is sent.
        if (newUri == null) {
            return null;
        }
        // The scan request lets the media scanner read the real file and fill in the columns given
        // placeholder values here.
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(out_file)));
        return newUri;
    }
}
