/*
 * Checks that the progress thread a ConversionsAdapter holder starts on binding ends in two ways:
 * when the holder is bound to another row, and when the queued conversions are cleared. vk.log
 * reports 5 s of a 20 s duration, one quarter, so the conversion never reaches 100 % and neither
 * thread can end by finishing.
 */
package grant.flv.to.mp4.adapter;

import static org.junit.Assert.*;

import android.widget.FrameLayout;

import grant.flv.to.mp4.AppTest;
import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.model.Conversion;
import grant.flv.to.mp4.model.Media;
import grant.flv.to.mp4.utility.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ConversionsAdapterTest extends AppTest {

    /**
     * Builds a Media with only an id and a path under FileManager.HOME; id 1 matches the ID of the
     * queued conversion.
     */
    Media media(int id, String name) {
        Media media = new Media();
        media.MEDIA_ID = id;
        media.MEDIA_FILE_PATH = FileManager.HOME + "/" + name;
        return media;
    }

    @Test
    public void progressThreadEndsWhenHolderIsReboundOrConversionLeavesQueue() throws Exception {
        scanned();
        Conversion conversion = new Conversion();
        conversion.ID = 1;
        ConversionsList.instance().conversion.add(conversion);
        Files.write(new File(FileManager.HOME, "vk.log").toPath(), "Duration: 00:00:20.00\ntime=00:00:05.00".getBytes());
        ConversionsAdapter adapter = new ConversionsAdapter(null, Arrays.asList(media(1, "a.mp4"), media(2, "b.mp4")));
        ConversionsAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);

        adapter.onBindViewHolder(holder, 0);
        // Kept aside because the holder's progress_thread field is read again after the next bind.
        Thread first = holder.progress_thread;
        // the holder is recycled for the other row
        adapter.onBindViewHolder(holder, 1);
        // join waits at most 5 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        first.join(5000);
        assertFalse(first.isAlive());

        adapter.onBindViewHolder(holder, 0);
        // Stop empties the queue before the conversion reaches 100 %
        ConversionsList.instance().conversion.clear();
        holder.progress_thread.join(5000);
        assertFalse(holder.progress_thread.isAlive());
    }
}
