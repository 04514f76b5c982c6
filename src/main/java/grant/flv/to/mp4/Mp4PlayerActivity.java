package grant.flv.to.mp4;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the "url" extra, with the "title" extra as the activity's title.
 */
public class Mp4PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        // The video view is the whole content. start before the video is prepared only marks it to
        // play once it is ready.
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setMediaController(new MediaController(this));
        video.setVideoPath(getIntent().getStringExtra("url"));
        video.start();
    }
}
