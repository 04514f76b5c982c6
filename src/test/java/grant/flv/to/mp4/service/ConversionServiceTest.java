/*
 * Runs ConversionService under Robolectric on files queued through the save dialog or the batch
 * screen, then checks the converted output with ffprobe, the notification text and progress, the
 * rows added to the media store, the queue and whether the service stopped itself. Conversion runs
 * off the main thread, so tests poll with waitFor for notification text or thread state. The last
 * test records the ffmpeg arguments instead of running them.
 */
package grant.flv.to.mp4.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioGroup;

import com.netcompss.loader.LoadJNI;

import grant.flv.to.mp4.AppTest;
import grant.flv.to.mp4.HomeActivity;
import grant.flv.to.mp4.R;
import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.cache.VideoProperties;
import grant.flv.to.mp4.db.MediaDB;
import grant.flv.to.mp4.fragment.ConversionsFragment;
import grant.flv.to.mp4.model.Media;
import grant.flv.to.mp4.utility.Utility;
import grant.flv.to.mp4.utility.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ConversionServiceTest extends AppTest {

    /**
     * Consumes the next intent the app used to start a service and runs onCreate and
     * onStartCommand with start id 1.
     */
    ConversionService runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ConversionService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Null when the notification with this id was never posted or has been cancelled.
     */
    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String notificationText(int id) {
        Notification notification = notification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    void waitForText(int id, int text) throws Exception {
        waitFor(() -> app.getString(text).equals(notificationText(id)));
    }

    /** Video codec, width and height, as ffprobe reads them. */
    static String probe(File video) throws Exception {
        // v:0 selects the first video stream and csv=p=0 prints its fields without a section name,
        // as in "mpeg4,480,360".
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,width,height", "-of", "csv=p=0", video.getPath()).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    @Test
    public void convertsQueuedFileToMp4AtChosenResolution() throws Exception {
        video("clip.flv", 1);
        HomeActivity activity = scanned();
        Dialog dialog = openSaveDialog(activity, 0);
        ((RadioGroup) dialog.findViewById(R.id.video_resolution)).check(R.id.video_resolution_5);
        click(dialog.findViewById(R.id.save));

        ConversionService service = runService();
        waitForText(1, R.string.prompt_conversion_complete);
        File out = new File(FileManager.HOME, "clip.mp4");
        assertEquals("mpeg4,480,360", probe(out));
        assertEquals(out.getPath(), mediaStore.get(0).getAsString(MediaStore.Video.Media.DATA));
        // On success vk.log is deleted, the queue is empty, the output is in the media store and
        // the service has stopped itself.
        assertFalse(new File(FileManager.HOME, "vk.log").exists());
        assertTrue(ConversionsList.instance().conversion.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void queuedFilesAreConvertedOneAfterAnother() throws Exception {
        video("a.flv", 1);
        video("b.flv", 1);
        HomeActivity activity = scanned();
        click(activity.findViewById(R.id.batch));
        add(activity, "a.flv", "b.flv");
        click(activity.findViewById(R.id.convert_file));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.save));
        // The second file's notification already reads prompt_in_queue before the service runs;
        // ids follow queue order.
        assertEquals(app.getString(R.string.prompt_in_queue), notificationText(2));

        ConversionService service = runService();
        // a second start while a.flv converts, as a second save sends, converts nothing twice
        service.onStartCommand(new Intent(app, ConversionService.class), 0, 2);
        // Waiting on id 2, the last file, means both conversions have finished.
        waitForText(2, R.string.prompt_conversion_complete);
        assertEquals(2, mediaStore.size());
        assertEquals(app.getString(R.string.prompt_conversion_complete), notificationText(1));
        assertEquals("mpeg4,160,120", probe(new File(FileManager.HOME, "a.mp4")));
        assertEquals("mpeg4,160,120", probe(new File(FileManager.HOME, "b.mp4")));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Queues clip.flv, a 20 s video that ffmpeg reads through a pipe fed over 8 s. */
    void queueSlowClip() throws Exception {
        File clip = video("clip.flv", 20);
        save(openSaveDialog(scanned(), 0), "clip");
        // The real file is moved aside and a named pipe takes its path, so ffmpeg reads the clip
        // only as fast as the feeder writes it.
        File source = new File(STORAGE, "source");
        clip.renameTo(source);
        new ProcessBuilder("mkfifo", clip.getPath()).start().waitFor();
        Thread feeder = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(clip)) {
                byte[] data = Files.readAllBytes(source.toPath());
                // Ten slices from length*i/10 to length*(i+1)/10, 800 ms apart: for 1000 bytes,
                // 0–100, 100–200 and so on, 8 s in all, leaving time to see partial progress.
                for (int i = 0; i < 10; i++) {
                    out.write(Arrays.copyOfRange(data, data.length * i / 10, data.length * (i + 1) / 10));
                    Thread.sleep(800);
                }
            } catch (Exception e) {
                // ffmpeg was stopped
            }
        });
        feeder.start();
    }

    @Test
    public void progressIsReportedWhileFfmpegRuns() throws Exception {
        queueSlowClip();
        runService();
        // Waits for any BROADCAST_CONVERTING intent; the progress then shown must lie strictly
        // between 0 and 100.
        waitFor(() -> !shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> ConversionService.BROADCAST_CONVERTING.equals(i.getAction())));
        int progress = notification(1).extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(progress > 0 && progress < 100);
        waitForText(1, R.string.prompt_conversion_complete);
    }

    @Test
    public void unreadableInputFailsWithoutHanging() throws Exception {
        // Plain text under a .flv name gives an input ffmpeg cannot read.
        Files.write(new File(STORAGE, "bad.flv").toPath(), "not a video".getBytes());
        save(openSaveDialog(scanned(), 0), "bad");

        ConversionService service = runService();
        waitForText(1, R.string.prompt_conversion_failed);
        waitFor(() -> !service.converter.isAlive());
        assertTrue(ConversionsList.instance().conversion.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopActionEndsConversionEmptiesQueueAndStops() throws Exception {
        queueSlowClip();
        ConversionService service = runService();
        waitFor(() -> notification(1).extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // The first action of the foreground notification is delivered directly as a new start
        // command, as tapping stop would send it.
        Intent stop = shadowOf(foreground.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 2);
        assertTrue(ConversionsList.instance().conversion.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The queue empties and the service stops at once; the task and converter thread end
        // later, after which notification 1 is gone and nothing reached the media store.
        waitFor(() -> service.task.getStatus() == AsyncTask.Status.FINISHED && !service.converter.isAlive());
        assertNull(notification(1));
        assertTrue(mediaStore.isEmpty());
    }

    @Test
    public void notificationOpensConversionsAtItsRow() throws Exception {
        video("clip.flv", 1);
        save(openSaveDialog(scanned(), 0), "clip");
        runService();
        waitForText(1, R.string.prompt_conversion_complete);
        // Five newer media rows put clip.mp4 at index 5 of the conversions list.
        for (int i = 0; i < 5; i++) {
            Media newer = new Media();
            newer.MEDIA_FILE_PATH = FileManager.HOME + "/newer" + i + ".mp4";
            new File(newer.MEDIA_FILE_PATH).createNewFile();
            new MediaDB(app).insertMedia(newer);
        }

        HomeActivity reopened = start(shadowOf(notification(1).contentIntent).getSavedIntent());
        assertTrue(screen(reopened) instanceof ConversionsFragment);
        View list = reopened.findViewById(R.id.rv);
        List<View> rows = rows(list);
        assertEquals("clip.mp4", text(rows.get(5), R.id.file_name));
        // The expected scroll offset is the top of the row at index 4, the one just before
        // clip.mp4.
        assertEquals(rows.get(4).getTop(), list.getScrollY());
    }

    @Test
    public void commandKeepsPathsWholeAndScalesOnlyWhenAsked() {
        List<List<String>> runs = new ArrayList<>();
        // Records each argument array instead of running ffmpeg, so the command is checked without
        // a video.
        LoadJNI recorder = new LoadJNI() {
            @Override
            public void run(String[] args, String workFolder, Context context) {
                runs.add(Arrays.asList(args));
            }
        };
        VideoProperties.instance().video_quality = "";
        Utility.convertVideo(app, recorder, "/in dir/a b.flv", "/out dir/a b.mp4");
        VideoProperties.instance().video_quality = "scale=352:240";
        Utility.convertVideo(app, recorder, "/in dir/a b.flv", "/out dir/a b.mp4");

        // Each path stays one argument despite its spaces.
        assertEquals(Arrays.asList("ffmpeg", "-y", "-i", "/in dir/a b.flv", "-vcodec", "mpeg4", "-strict", "experimental",
                "-qscale", "0", "/out dir/a b.mp4"), runs.get(0));
        // With a scale set, -filter:v and its value sit at indexes 8 and 9, where -qscale stands
        // in the unscaled run.
        assertEquals(Arrays.asList("-filter:v", "scale=352:240"), runs.get(1).subList(8, 10));
    }
}
