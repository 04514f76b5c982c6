package grant.flv.to.mp4;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import grant.flv.to.mp4.cache.ConversionPosition;
import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.cache.FileList;
import grant.flv.to.mp4.cache.VideoProperties;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper: one storage folder for the whole run (FileManager keeps its paths for the life of
 * the process, as on a device), the app's process-wide lists emptied, and ways to wait for work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Absolute, so paths built from it match the ones the app reports, in text and in equality
     * checks.
     */
    protected static final File STORAGE = new File("target/storage").getAbsoluteFile();

    protected Application app;

    /** The rows put into the device's media store. */
    protected static final List<ContentValues> mediaStore = new ArrayList<>();

    /**
     * The device's media store as an app with legacy storage (target SDK 28) sees it: it takes and
     * finds videos by their file path in DATA, which Robolectric's own media store refuses.
     */
    public static class LegacyMediaStore extends ContentProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mediaStore.add(values);
            // The id is the row's position plus one: the first insert gets 1. The query returns
            // the same id, so share Uris compare equal.
            return ContentUris.withAppendedId(uri, mediaStore.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < mediaStore.size(); i++) {
                // Only an exact match of DATA against the first argument counts; the selection
                // text itself is not read.
                if (mediaStore.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    // The id goes into the first projected column; the app asks only for _ID.
                    cursor.addRow(new Object[]{i + 1});
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void resetDevice() throws Exception {
        // The lists below are process-wide singletons, and the folder outlives a test, so each
        // test starts from empty ones.
        FileUtils.deleteDirectory(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        ConversionsList.instance().conversion.clear();
        FileList.instance().file_list.clear();
        ConversionPosition.instance().position = -1;
        VideoProperties.instance().video_quality = null;
        app = RuntimeEnvironment.getApplication();
        mediaStore.clear();
        // Registered under MediaStore.AUTHORITY, it stands in place of Robolectric's own media
        // store for every resolver query.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the storage permission request that the activity made, as the system would. */
    protected static void answerPermission(Activity activity, boolean granted) {
        // The permission request shows up as an activity started for a result; its intent is
        // needed to send the answer back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // These extras carry the permission result, so the activity sees the grant or the denial
        // just as the system reports it.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Taps the view and lets its delayed action run. */
    protected static void click(View view) {
        view.performClick();
        // Tasks posted with up to 200 ms delay run; a task with a longer delay stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The bound rows of a list, without the hidden trailing one. */
    protected static List<View> rows(View list) {
        // The rows sit inside the list's first child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) list).getChildAt(0);
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(rows.getChildAt(i));
            }
        }
        return shown;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** Taps the named entry of the open file chooser ("Out/" for a folder). */
    protected static void choose(String name) {
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                // The item view is null; position and id are both i.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A missing entry fails the test at once instead of leaving the dialog open.
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the entries in the batch screen's multiple-file chooser of add_file, then OK. */
    protected static void add(Activity activity, String... names) {
        click(activity.findViewById(R.id.add_file));
        for (String name : names) {
            choose(name);
        }
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    protected static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected HomeActivity scanned() throws Exception {
        grantStorage();
        HomeActivity activity = start(new Intent());
        // The scan has ended when the loading view is gone.
        waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        return activity;
    }

    protected static Dialog openSaveDialog(HomeActivity activity, int row) {
        click(rows(activity.findViewById(R.id.rv)).get(row).findViewById(R.id.cv));
        return ShadowDialog.getLatestDialog();
    }

    protected static void save(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        click(dialog.findViewById(R.id.save));
    }

    protected HomeActivity start(Intent intent) {
        // setup runs create, start and resume; idle then runs tasks posted meanwhile, such as
        // handleContent.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with its delayed tasks, until the condition holds (30 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 30000 ms, that is 30 s of wall time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Real sleep lets background threads such as the scan progress between 100 ms slices
            // of looper time.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the device's media player read the length of a video, as ffprobe reads it. */
    protected void playable(File video) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                video.getPath()).start();
        // ffprobe prints seconds as a decimal, e.g. 2.000000, which becomes 2000 ms.
        double seconds = Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
        playable(video, (int) (seconds * 1000));
    }

    /** Lets the device's media player read this length for a video. */
    protected void playable(File video, int millis) {
        // The length is keyed by this path, so only a player given the same path reads it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.getPath())),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** A small real video made by ffmpeg, in the format its name ends with. */
    protected static File video(String path, int seconds) throws Exception {
        File file = new File(STORAGE, path);
        file.getParentFile().mkdirs();
        // A 160x120 test pattern at 10 frames per second; ffmpeg picks the container from the
        // file's extension, and -y overwrites an old file.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10:duration=" + seconds, file.getPath()).inheritIO().start();
        // A non-zero exit, e.g. when ffmpeg is not on the path, fails the test.
        if (p.waitFor() != 0) {
            throw new AssertionError("ffmpeg failed");
        }
        return file;
    }
}
