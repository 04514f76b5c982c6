/*
 * Tests of the file list screen that HomeActivity shows first, run on Robolectric with real ffmpeg
 * videos under STORAGE. They cover the storage scan once permission is answered, the cached list
 * shown while a new scan runs, the search filter, and the save dialog that queues a conversion
 * into ConversionsList and MediaDB and starts ConversionService. They also cover output naming and
 * folder choice, opening a file from the picker or from a view Intent carrying a file: or content:
 * Uri, playing a file, and the write permission asked at save time. Most tests begin with scanned,
 * which grants storage and waits for the loading view to hide, and compare the list through names.
 */
package grant.flv.to.mp4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.VideoView;

import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.cache.VideoProperties;
import grant.flv.to.mp4.db.MediaDB;
import grant.flv.to.mp4.fragment.ConversionsFragment;
import grant.flv.to.mp4.fragment.FileListFragment;
import grant.flv.to.mp4.model.Conversion;
import grant.flv.to.mp4.model.Media;
import grant.flv.to.mp4.service.ConversionService;
import grant.flv.to.mp4.utility.FileManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class FileListTest extends AppTest {

    /**
     * File names of the visible rows, in the order shown on screen.
     */
    static List<String> names(HomeActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.findViewById(R.id.rv))) {
            names.add(text(row, R.id.file_name));
        }
        return names;
    }

    @Test
    public void scanListsFlvFilesSortedOnceGranted() throws Exception {
        File b = video("Download/b.flv", 1);
        File a = video("Movies/x/a.flv", 1);
        // The text file is there to show that the scan skips anything that is not .flv.
        new File(STORAGE, "Download/notes.txt").createNewFile();
        HomeActivity activity = start(new Intent());
        // The scan waits for the storage permission answer, so the list fills only after it is
        // granted.
        answerPermission(activity, true);
        waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);

        // a.flv sits in Movies/x and b.flv in Download; sorting by path would put b first, so this
        // order shows the list is sorted by file name.
        assertEquals(Arrays.asList("a.flv", "b.flv"), names(activity));
        View row = rows(activity.findViewById(R.id.rv)).get(1);
        assertEquals(b.getPath(), text(row, R.id.file_path));
        assertEquals(b.length() / 1024 + "KB", text(row, R.id.file_size));
        assertEquals(View.GONE, activity.findViewById(R.id.no_media).getVisibility());
    }

    @Test
    public void scanFindingNothingShowsNoMedia() throws Exception {
        // Empty storage leaves the list empty and the no_media view visible.
        HomeActivity activity = scanned();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_media).getVisibility());
    }

    @Test
    public void refusedPermissionFinishes() {
        // Refusing storage finishes the activity, so no scan runs.
        HomeActivity activity = start(new Intent());
        answerPermission(activity, false);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedListShowsBeforeScanEndsWithoutMissingFiles() throws Exception {
        // The first scan fills the process-wide FileList with a and b; b is then deleted and c
        // created before the second start.
        video("a.flv", 1);
        File b = video("b.flv", 1);
        scanned();
        b.delete();
        video("c.flv", 1);

        // The paused executor holds the AsyncTask scan, so the new activity shows only the cached
        // list: the missing b is dropped and c is not yet found.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        HomeActivity activity = start(new Intent());
        assertEquals(Arrays.asList("a.flv"), names(activity));
        // Running the held scan lets it finish and bring in c, giving a and c.
        executor.runAll();
        waitFor(() -> names(activity).size() == 2);
        assertEquals(Arrays.asList("a.flv", "c.flv"), names(activity));
    }

    @Test
    public void searchFiltersByNameInAnyCase() throws Exception {
        video("Alpha.flv", 1);
        video("beta.flv", 1);
        HomeActivity activity = scanned();
        EditText search = activity.findViewById(R.id.search);

        // The search field's TextWatcher filters at once without idling: "ALP" matches Alpha.flv
        // regardless of case, and "zzz" matches nothing, which shows no_media.
        search.setText("ALP");
        assertEquals(Arrays.asList("Alpha.flv"), names(activity));
        search.setText("zzz");
        assertEquals(0, names(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_media).getVisibility());
    }

    @Test
    public void saveQueuesConversionUnderUniqueNameAndOpensConversions() throws Exception {
        File clip = video("clip.flv", 1);
        HomeActivity activity = scanned();
        // clip.mp4 already exists in HOME, so the conversion must be saved as clip(1).mp4.
        new File(FileManager.HOME, "clip.mp4").createNewFile();
        Dialog dialog = openSaveDialog(activity, 0);
        // The dialog starts with the source name minus its extension and with HOME as the output
        // folder.
        assertEquals("clip", text(dialog, R.id.name));
        assertEquals(FileManager.HOME, text(dialog, R.id.selected_picture_path));

        ((RadioGroup) dialog.findViewById(R.id.video_resolution)).check(R.id.video_resolution_3);
        click(dialog.findViewById(R.id.save));

        // The queued conversion holds the full output path, and MediaDB gets the same path right
        // away rather than after conversion.
        Conversion conversion = ConversionsList.instance().conversion.get(0);
        assertEquals(FileManager.HOME + "/clip(1).mp4", conversion.CONVERTED_FILE_NAME);
        assertEquals(clip.getPath(), conversion.SELECTED_FILE_PATH);
        assertEquals(conversion.CONVERTED_FILE_NAME, new MediaDB(activity).getMedias().get(0).MEDIA_FILE_PATH);
        assertEquals("scale=1280:720", VideoProperties.instance().video_quality);
        assertEquals(ConversionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.prompt_converting), ShadowToast.getTextOfLatestToast());

        // Four seconds of looper time lets the delayed switch to the conversions screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screen(activity) instanceof ConversionsFragment);
    }

    @Test
    public void saveRefusesEmptyAndInvalidNames() throws Exception {
        video("clip.flv", 1);
        HomeActivity activity = scanned();
        Dialog dialog = openSaveDialog(activity, 0);

        // The same dialog stays open after each refusal, so both names are tried in it; the empty
        // name and the name with a slash each get their own message, and nothing is queued.
        save(dialog, "");
        assertEquals(activity.getString(R.string.prompt_input_a_name), latestMessage());
        save(dialog, "a/b");
        assertEquals(activity.getString(R.string.prompt_invalid_file_name), latestMessage());
        assertTrue(ConversionsList.instance().conversion.isEmpty());
    }

    @Test
    public void outputNameIsUniqueAgainstDiskAndDatabase() throws Exception {
        video("clip.flv", 1);
        HomeActivity activity = scanned();
        FileListFragment files = (FileListFragment) screen(activity);
        // clip.mp4 is taken on disk and clip(1).mp4 in MediaDB, so getFileName skips both and
        // returns the bare name clip(2).mp4.
        new File(FileManager.HOME, "clip.mp4").createNewFile();
        Media queued = new Media();
        queued.MEDIA_FILE_PATH = FileManager.HOME + "/clip(1).mp4";
        new MediaDB(activity).insertMedia(queued);

        assertEquals("clip(2).mp4", files.getFileName("clip", ".mp4"));
    }

    @Test
    public void chosenOutputFolderIsShownAndUsed() throws Exception {
        video("clip.flv", 1);
        new File(STORAGE, "Out").mkdir();
        HomeActivity activity = scanned();
        Dialog dialog = openSaveDialog(activity, 0);

        click(dialog.findViewById(R.id.select_path));
        // The folder chooser lists folders with a trailing slash; choosing Out and then OK shows
        // its path in the dialog.
        choose("Out/");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(STORAGE + "/Out", text(dialog, R.id.selected_picture_path));

        click(dialog.findViewById(R.id.save));
        // The save then writes to the chosen folder: STORAGE/Out/clip.mp4.
        assertEquals(STORAGE + "/Out/clip.mp4", ConversionsList.instance().conversion.get(0).CONVERTED_FILE_NAME);
    }

    @Test
    public void pickedFlvOpensSaveDialogAndOtherFileIsRefused() throws Exception {
        video("Download/a.flv", 1);
        new File(STORAGE, "Download/notes.txt").createNewFile();
        HomeActivity activity = scanned();

        // The picker is opened twice: a wrong file only shows a message and leaves no save dialog
        // to reuse.
        click(activity.findViewById(R.id.file_picker));
        choose("Download/");
        // A file that is not .flv is refused with prompt_wrong_file.
        choose("notes.txt");
        assertEquals(activity.getString(R.string.prompt_wrong_file), latestMessage());

        click(activity.findViewById(R.id.file_picker));
        choose("Download/");
        // Picking an .flv file opens the save dialog with its name minus the extension, "a".
        choose("a.flv");
        assertEquals("a", text(ShadowDialog.getLatestDialog(), R.id.name));
    }

    @Test
    public void viewIntentForFlvOpensSaveDialog() throws Exception {
        File clip = video("clip.flv", 1);
        grantStorage();
        // A file: Uri naming a non-flv file opens no dialog at all.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(STORAGE, "notes.txt"))));
        assertNull(ShadowDialog.getLatestDialog());

        // The file is handled in a task posted from onCreate, which start's idle lets run, so the
        // save dialog is already open.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));
        assertEquals("clip", text(ShadowDialog.getLatestDialog(), R.id.name));
    }

    /** Another app's provider, handing out the file path of its video. */
    public static class VideoProvider extends ContentProvider {
        /**
         * Every query, whatever its Uri, answers one row with the clip's path in the first
         * projected column, the single column a DATA lookup asks for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{STORAGE + "/clip.flv"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contentUriIsResolvedToItsFile() throws Exception {
        video("clip.flv", 1);
        grantStorage();
        Robolectric.setupContentProvider(VideoProvider.class, "videos");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://videos/1")));
        // The content Uri resolves to STORAGE/clip.flv, which opens the save dialog just as a
        // file: Uri does.
        assertEquals("clip", text(ShadowDialog.getLatestDialog(), R.id.name));
    }

    @Test
    public void tappingImagePlaysFile() throws Exception {
        File clip = video("clip.flv", 1);
        HomeActivity activity = scanned();
        // Tapping a row's image starts an activity whose intent the test then uses to build the
        // player itself.
        click(rows(activity.findViewById(R.id.rv)).get(0).findViewById(R.id.file_image));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        Mp4PlayerActivity player = Robolectric.buildActivity(Mp4PlayerActivity.class, intent).setup().get();
        assertEquals("clip.flv", player.getTitle());
        // The player's only view, the VideoView, is the single child of the content frame; it
        // holds the flv path and has been started.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(clip.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void writePermissionIsAskedWhenSaving() throws Exception {
        video("clip.flv", 1);
        HomeActivity activity = scanned();
        // Storage is denied after the scan, so the next save must ask for the permission again.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        save(openSaveDialog(activity, 0), "one");
        answerPermission(activity, true);
        // Granting lets the save go on and start ConversionService; getNextStartedService also
        // removes it, so the later null check sees only new starts.
        assertNotNull(shadowOf(app).getNextStartedService());

        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        save(openSaveDialog(activity, 0), "two");
        answerPermission(activity, false);
        // Denying shows error_no_permissions, and no service is started.
        assertEquals(activity.getString(R.string.error_no_permissions), latestMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
