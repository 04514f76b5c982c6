/*
 * Drives the batch converter screen through its list of chosen .flv files: picking files in a
 * dialog, previewing a row with the media player, removing a row after confirmation, and
 * converting the whole batch. Each test creates videos, scans them, opens the batch screen, then
 * checks row names, icons, dialogs, toasts and the queued conversions.
 */
package grant.flv.to.mp4.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import grant.flv.to.mp4.AppTest;
import grant.flv.to.mp4.HomeActivity;
import grant.flv.to.mp4.R;
import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.service.ConversionService;
import grant.flv.to.mp4.utility.FileManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class BatchConverterTest extends AppTest {

    /**
     * Returns the fragment shown after the batch button is clicked, so tests can reach its
     * mediaPlayer.
     */
    BatchConverterFragment open(HomeActivity activity) {
        click(activity.findViewById(R.id.batch));
        return (BatchConverterFragment) screen(activity);
    }

    /**
     * Joins each row's count and file name with a space; the expected lists show the count already
     * ending in a dot, as in "1. a.flv".
     */
    static List<String> listed(HomeActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.findViewById(R.id.rv))) {
            names.add(text(row, R.id.count) + " " + text(row, R.id.file_name));
        }
        return names;
    }

    /**
     * Gives the drawable resource the play button's bitmap was decoded from, through Robolectric's
     * bitmap shadow, so the play icon can be told from the stop icon.
     */
    static int icon(View row) {
        ImageView play = row.findViewById(R.id.play);
        return shadowOf(((BitmapDrawable) play.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void addsTappedFlvFilesOnOkOnly() throws Exception {
        video("a.flv", 1);
        video("b.flv", 1);
        video("c.flv", 1);
        HomeActivity activity = scanned();
        open(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_media_prompt).getVisibility());

        click(activity.findViewById(R.id.add_file));
        choose("b.flv");
        assertEquals(activity.getString(R.string.selected), ShadowToast.getTextOfLatestToast());
        // The negative button discards the tapped file even though the selected toast was shown,
        // so no row is listed.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(0, listed(activity).size());

        add(activity, "a.flv", "b.flv", "c.flv", "b.flv", "Movies/");
        // b.flv, tapped twice, is left out, and the two remaining files are numbered 1 and 2 in
        // the order they were tapped.
        assertEquals(Arrays.asList("1. a.flv", "2. c.flv"), listed(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.no_media_prompt).getVisibility());
    }

    @Test
    public void playPreviewsRowUntilPressedAgainOrLeft() throws Exception {
        video("a.flv", 1);
        video("b.flv", 1);
        HomeActivity activity = scanned();
        BatchConverterFragment batch = open(activity);
        add(activity, "a.flv", "b.flv");
        // Every source reports a 1000 ms duration and no preparation delay, so Robolectric's
        // MediaPlayer can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Rows are fetched again before each check, because a rebind of the stub list would
        // replace every row view.
        click(rows(activity.findViewById(R.id.rv)).get(1).findViewById(R.id.play));
        assertTrue(batch.mediaPlayer.isPlaying());
        assertEquals(R.drawable.stop, icon(rows(activity.findViewById(R.id.rv)).get(1)));
        assertEquals(R.drawable.play, icon(rows(activity.findViewById(R.id.rv)).get(0)));

        // A second press on the playing row stops the player and brings back its play icon.
        click(rows(activity.findViewById(R.id.rv)).get(1).findViewById(R.id.play));
        assertFalse(batch.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, icon(rows(activity.findViewById(R.id.rv)).get(1)));

        click(rows(activity.findViewById(R.id.rv)).get(0).findViewById(R.id.play));
        // Leaving for the files screen while a row plays must stop the player as well.
        click(activity.findViewById(R.id.files));
        assertFalse(batch.mediaPlayer.isPlaying());
    }

    @Test
    public void deleteAsksThenRemovesRow() throws Exception {
        video("a.flv", 1);
        video("b.flv", 1);
        HomeActivity activity = scanned();
        open(activity);
        add(activity, "a.flv", "b.flv");

        click(rows(activity.findViewById(R.id.rv)).get(0).findViewById(R.id.delete));
        assertEquals(activity.getString(R.string.prompt_remove_1) + " ''a.flv'' " + activity.getString(R.string.prompt_remove_2),
                text(ShadowDialog.getLatestDialog(), R.id.name));
        // Cancel keeps both rows; confirming with save below removes a.flv and renumbers b.flv as
        // 1.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
        assertEquals(2, listed(activity).size());

        click(rows(activity.findViewById(R.id.rv)).get(0).findViewById(R.id.delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.save));
        assertEquals(Arrays.asList("1. b.flv"), listed(activity));
    }

    @Test
    public void convertQueuesEveryFileUnderItsOwnName() throws Exception {
        // Two files named clip.flv, one under Download/, map to the same output name, so the
        // second conversion is expected as clip(1).mp4.
        video("clip.flv", 1);
        video("Download/clip.flv", 1);
        HomeActivity activity = scanned();
        open(activity);
        add(activity, "clip.flv");
        // With only one file listed, convert shows the prompt_select_batch_file message instead of
        // a save dialog.
        click(activity.findViewById(R.id.convert_file));
        assertEquals(activity.getString(R.string.prompt_select_batch_file), latestMessage());

        add(activity, "Download/", "clip.flv");
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(activity.findViewById(R.id.convert_file));
        answerPermission(activity, false);
        assertEquals(activity.getString(R.string.error_no_permissions), latestMessage());

        click(activity.findViewById(R.id.convert_file));
        answerPermission(activity, true);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For a batch the dialog hides its name fields, since each output keeps its source's name,
        // and offers FileManager.HOME as the folder.
        assertEquals(View.GONE, dialog.findViewById(R.id.name).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.name_title).getVisibility());
        assertEquals(FileManager.HOME, text(dialog, R.id.selected_picture_path));
        click(dialog.findViewById(R.id.save));

        assertEquals(FileManager.HOME + "/clip.mp4", ConversionsList.instance().conversion.get(0).CONVERTED_FILE_NAME);
        assertEquals(FileManager.HOME + "/clip(1).mp4", ConversionsList.instance().conversion.get(1).CONVERTED_FILE_NAME);
        assertEquals(ConversionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // One service start covers both queued files.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(activity.getString(R.string.prompt_converting), ShadowToast.getTextOfLatestToast());
        assertEquals(0, listed(activity).size());
        // After 4 s on the main looper the activity has moved to the conversions screen by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screen(activity) instanceof ConversionsFragment);
    }
}
