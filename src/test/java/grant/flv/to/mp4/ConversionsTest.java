/*
 * Tests of the conversions screen, driven through HomeActivity on Robolectric with real
 * ffmpeg-made videos. Each test records finished conversions as MediaDB rows through converted,
 * opens the screen with the conversions button, and checks the bound rows: which files appear,
 * their order, name, path, size and length. Other tests cover the play, share and delete buttons,
 * and a running conversion whose progress the test writes into the vk.log file in
 * FileManager.HOME. Rows are read only after click has let the screen's delayed work run.
 */
package grant.flv.to.mp4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.netcompss.loader.LoadJNI;

import grant.flv.to.mp4.db.MediaDB;
import grant.flv.to.mp4.fragment.ConversionsFragment;
import grant.flv.to.mp4.model.Media;
import grant.flv.to.mp4.utility.FileManager;
import grant.flv.to.mp4.utility.Utility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConversionsTest extends AppTest {

    /**
     * Records a finished conversion the way the app does: a real video under Movies whose path
     * goes into a MediaDB row. The file is returned so a test can delete it, measure it or make it
     * playable.
     */
    File converted(String name, int seconds) throws Exception {
        File file = video("Movies/" + name, seconds);
        Media media = new Media();
        media.MEDIA_FILE_PATH = file.getPath();
        new MediaDB(app).insertMedia(media);
        return file;
    }

    /**
     * Every call swaps in a new ConversionsFragment, so the rows reflect MediaDB and the disk at
     * that moment; only the visible rows are returned.
     */
    List<View> openConversions(HomeActivity activity) {
        click(activity.findViewById(R.id.conversions));
        return rows(activity.findViewById(R.id.rv));
    }

    @Test
    public void listsExistingConversionsNewestFirst() throws Exception {
        HomeActivity activity = scanned();
        // This first, empty screen shows the no-media prompt and is replaced by the next
        // openConversions.
        assertEquals(0, openConversions(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_media_prompt).getVisibility());

        // gone.mp4 gets a row but loses its file, so only two of the three rows are listed, with
        // b, inserted last, above a.
        File a = converted("a.mp4", 2);
        converted("gone.mp4", 1).delete();
        File b = converted("b.mp4", 1);
        // Only a has a length for the media player; its 2-second video reads as 00:02.
        playable(a);
        List<View> rows = openConversions(activity);
        assertEquals(2, rows.size());
        assertEquals("b.mp4", text(rows.get(0), R.id.file_name));
        View row = rows.get(1);
        assertEquals("a.mp4", text(row, R.id.file_name));
        assertEquals(a.getPath(), text(row, R.id.file_path));
        // The size is whole kilobytes by integer division, so a 2047-byte file would show as 1KB.
        assertEquals(a.length() / 1024 + "KB", text(row, R.id.file_size));
        assertEquals("00:02", text(row, R.id.file_length));
        assertEquals(View.GONE, activity.findViewById(R.id.no_media_prompt).getVisibility());
    }

    @Test
    public void lengthShowsHoursFromOneHourUp() throws Exception {
        HomeActivity activity = scanned();
        // 3599999 ms is one millisecond short of an hour and shows as 59:59, dropping the leftover
        // 999 ms; 3600000 ms switches to hours, 01:00:00. long.mp4 was inserted last, so it is the
        // first row.
        playable(converted("short.mp4", 1), 3599999);
        playable(converted("long.mp4", 1), 3600000);
        List<View> rows = openConversions(activity);
        assertEquals("01:00:00", text(rows.get(0), R.id.file_length));
        assertEquals("59:59", text(rows.get(1), R.id.file_length));
    }

    @Test
    public void mediaPathsOutsideStorageRootAreInTheHomeFolder() {
        // An absolute path under STORAGE comes back unchanged, while a bare file name is placed in
        // FileManager.HOME.
        Media inside = new Media();
        inside.MEDIA_FILE_PATH = STORAGE + "/Out/a.mp4";
        Media relative = new Media();
        relative.MEDIA_FILE_PATH = "a.mp4";
        assertEquals(STORAGE + "/Out/a.mp4", Utility.getMediaFilePath(inside));
        assertEquals(FileManager.HOME + "/a.mp4", Utility.getMediaFilePath(relative));
    }

    @Test
    public void convertingRowShowsProgressUntilLogEnds() throws Exception {
        video("clip.flv", 1);
        HomeActivity activity = scanned();
        // Saving queues the conversion but nothing converts in the test, so the test writes the
        // log itself.
        save(openSaveDialog(activity, 0), "clip");
        File log = new File(FileManager.HOME, "vk.log");
        // The log gives a 20 s duration and has reached 5 s, so the row shows 5 / 20 = 25%.
        Files.write(log.toPath(), "  Duration: 00:00:20.00, start: 0.000000\nframe=50 time=00:00:05.00 speed=1x\r".getBytes());
        new File(FileManager.HOME, "clip.mp4").createNewFile();

        // The save opens the conversions screen only after a delay, so the test waits for the
        // fragment to replace the file list.
        waitFor(() -> screen(activity) instanceof ConversionsFragment);
        View row = rows(activity.findViewById(R.id.rv)).get(0);
        // waitFor keeps running the looper until the row has read the log; the seek bar shows the
        // same 25 and control_holder stays hidden while converting.
        waitFor(() -> text(row, R.id.conversion_status).endsWith("(25%)"));
        assertEquals(25, ((SeekBar) row.findViewById(R.id.conversion_indicator)).getProgress());
        assertEquals(View.GONE, row.findViewById(R.id.control_holder).getVisibility());

        // Appending LoadJNI.END_OF_RUN followed by 0 ends the run, after which the row hides its
        // status and shows control_holder.
        Files.write(log.toPath(), (LoadJNI.END_OF_RUN + "0\n").getBytes(), StandardOpenOption.APPEND);
        waitFor(() -> row.findViewById(R.id.control_holder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.conversion_status).getVisibility());

        // A MediaDB row added meanwhile appears only once the screen gets the broadcast.converting
        // broadcast and reloads, giving two rows.
        converted("other.mp4", 1);
        activity.sendBroadcast(new Intent("broadcast.converting"));
        waitFor(() -> rows(activity.findViewById(R.id.rv)).size() == 2);
    }

    @Test
    public void playButtonOpensPlayer() throws Exception {
        // The play button starts Mp4PlayerActivity with the file's path as url and its name as
        // title; only the intent is checked, the player is not built.
        File a = converted("a.mp4", 1);
        HomeActivity activity = scanned();
        click(openConversions(activity).get(0).findViewById(R.id.play));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Mp4PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a.getPath(), intent.getStringExtra("url"));
        assertEquals("a.mp4", intent.getStringExtra("title"));
    }

    @Test
    public void shareButtonOffersTheVideo() throws Exception {
        File a = converted("a.mp4", 1);
        // updateMediaDB puts the path into LegacyMediaStore and returns its Uri; the share button
        // must find that same Uri by path and send it through a chooser.
        Uri registered = Utility.updateMediaDB(app, a.getPath());
        HomeActivity activity = scanned();
        click(openConversions(activity).get(0).findViewById(R.id.share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(registered, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesFileAndRow() throws Exception {
        File a = converted("a.mp4", 1);
        HomeActivity activity = scanned();
        click(openConversions(activity).get(0).findViewById(R.id.delete));
        // The delete button first asks in a dialog naming the file, and cancel leaves the file in
        // place.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.name).contains("a.mp4"));
        click(dialog.findViewById(R.id.cancel));
        assertTrue(a.exists());

        // The rows are fetched again because the cancelled dialog may have rebound them. The
        // dialog's save button confirms: the file, its MediaDB row and the screen row go, and the
        // toast quotes the name in doubled single quotes.
        click(rows(activity.findViewById(R.id.rv)).get(0).findViewById(R.id.delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.save));
        assertFalse(a.exists());
        assertTrue(new MediaDB(app).getMedias().isEmpty());
        assertEquals("''a.mp4'' " + app.getString(R.string.prompt_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity.findViewById(R.id.rv)).size());
    }

    @Test
    public void deleteOfFileGoneMeanwhileFails() throws Exception {
        File a = converted("a.mp4", 1);
        HomeActivity activity = scanned();
        click(openConversions(activity).get(0).findViewById(R.id.delete));
        // The file vanishes between asking and confirming, so the delete fails: the failure toast
        // appears and both the MediaDB row and the screen row remain.
        a.delete();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.save));

        assertEquals(app.getString(R.string.prompt_delete_fail) + " ''a.mp4''", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new MediaDB(app).getMedias().size());
        assertEquals(1, rows(activity.findViewById(R.id.rv)).size());
    }
}
