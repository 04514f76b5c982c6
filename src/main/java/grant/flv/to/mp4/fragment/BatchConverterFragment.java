/*
 * Collects FLV files picked by the user into an in-memory queue, shows them in a list, and turns
 * the queue into conversion jobs for a background service once an output folder and video size are
 * chosen. The add button opens a multi-select file chooser whose picks are appended to the queue
 * on dismiss. The convert button needs at least two queued files, then runs a permission check
 * (startConversion), the save dialog (selectStorageDialog) and the job creation step
 * (convertInBackground), in that order. Each job gets a database row and an entry in the shared
 * ConversionsList before ConversionService is started. The fragment also owns one MediaPlayer,
 * which is stopped on pause and released on destroy.
 */
package grant.flv.to.mp4.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obsez.android.lib.filechooser.ChooserDialog;

import grant.flv.to.mp4.R;
import grant.flv.to.mp4.adapter.BatchConverterAdapter;
import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.cache.HomeActivityContext;
import grant.flv.to.mp4.cache.VideoProperties;
import grant.flv.to.mp4.db.MediaDB;
import grant.flv.to.mp4.model.Conversion;
import grant.flv.to.mp4.model.Media;
import grant.flv.to.mp4.service.ConversionService;
import grant.flv.to.mp4.utility.DialogUtility;
import grant.flv.to.mp4.utility.FileManager;
import grant.flv.to.mp4.utility.ServiceUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

public class BatchConverterFragment extends Fragment {

    View view;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static final int REQUEST_CODE_PERMISSIONS = 19;

    static final int ACTION_SELECT_AUDIO = 1;
    static final int ACTION_FILE_CODE = 3;
    static final int ACTION_SELECT_STORAGE_FOLDER = 5;

    /**
     * Output folder for converted files; it starts at FileManager.HOME, is replaced by the folder
     * chooser, and is read by getFileName and convertInBackground to build every output path.
     */
    String SELECTED_STORAGE_FOLDER =  FileManager.HOME;

    String audio_path = null;
    String file_name = "";
    String name = "";
    String display_name = "";
    String audio_name = null;

    /**
     * Absolute paths of the queued input files, in the order they were picked; the adapter shows
     * this same list and removeFile deletes from it by index.
     */
    private ArrayList<String> files = new ArrayList<String>();

    /**
     * play_icon is restored on the play button when playback completes.
     */
    Bitmap play_icon = null;
    Bitmap stop_icon = null;

    private RecyclerView recyclerView = null;

    Typeface typeface;

    /**
     * One player is shared by all playAudio calls and reset before each new source; it lives as
     * long as the fragment and is released in onDestroy.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();

    MediaDB db = null;

    /**
     * The current save dialog, kept in a field so the folder chooser can update its path label
     * while it is open.
     */
    Dialog dialog = null;

    protected static final String FILE_EXTENTION = "flv";
    protected static final String SAVE_FILE_EXTENTION = "mp4";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every view lookup below depends on this inflated layout.
        view = inflater.inflate(R.layout.fragment_batch_converter, container, false);

        FileManager.createDefaultFolder();

        db = new MediaDB(HomeActivityContext.instance().activity);

        typeface =  Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");

        play_icon = BitmapFactory.decodeResource(getResources(), R.drawable.play);

        stop_icon = BitmapFactory.decodeResource(getResources(), R.drawable.stop);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);

        recyclerView.setLayoutManager(new LinearLayoutManager(HomeActivityContext.instance().activity));

        // Both buttons follow the same pattern: the button is hidden, and after 50 ms a posted
        // runnable shows it again and runs the action.
        recyclerView.setHasFixedSize(true);

        ((Button)view.findViewById(R.id.add_file)).setTypeface(typeface);

        ((Button)view.findViewById(R.id.convert_file)).setTypeface(typeface);

        view.findViewById(R.id.add_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                v.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        v.setVisibility(View.VISIBLE);
                        pickFile();

                    }
                }, 50);

            }
        });

        view.findViewById(R.id.convert_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                v.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        v.setVisibility(View.VISIBLE);

                        // A batch needs two or more files; with zero or one queued file only a
                        // prompt is shown.
                        if (files.size() <= 1){
                            DialogUtility.showDialog(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_select_batch_file));
                            return;
                        }

                        startConversion();

                    }
                }, 50);
            }
        });

        return view;
    }

    /**
     * Opens a multi-select chooser and gathers picks in a local list that is only merged into the
     * queue when the chooser is dismissed.
     */
    public void pickFile(){

        // Local to this call, so every chooser session starts with an empty selection.
        final ArrayList<String> selected_files = new ArrayList<>();

        new ChooserDialog(HomeActivityContext.instance().activity, R.style.FileChooserStyle)
                .withFilter(false, false)
                .withStringResources(HomeActivityContext.instance().activity.getString(R.string.add_files), HomeActivityContext.instance().activity.getString(R.string.okay), HomeActivityContext.instance().activity.getString(R.string.cancel))
                .withStartFile(Environment.getExternalStorageDirectory().getAbsolutePath())
                .enableMultiple(true)
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File pathFile) {

                        // Strips a file URI prefix so the stored value is a plain filesystem path.
                        if (path.startsWith("file://")){
                            path = path.replace("file://", "");
                        }

                        // Only names ending in ".flv" are accepted, with case ignored, so
                        // "Clip.FLV" passes and other files are silently skipped.
                        if (path.toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENTION)){

                            // Picking a path that is already selected removes it and shows no
                            // toast; picking it again adds it back.
                            if (!selected_files.remove(path)){
                                selected_files.add(path);
                                Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.selected), Toast.LENGTH_SHORT).show();
                            }

                        }

                    }
                })
                .withOnBackPressedListener(dialog -> {
                    // Back, last back, negative button and cancel all clear the selection first,
                    // so the dismiss listener that follows appends nothing.
                    selected_files.clear();
                    dialog.dismiss();
                })
                .withOnLastBackPressedListener(dialog -> {
                    selected_files.clear();
                    dialog.dismiss();
                })
                .withNegativeButtonListener((dialog, which) -> {
                    selected_files.clear();
                    dialog.dismiss();
                })
                .withOnDismissListener(dialog -> {
                    // addAll does not check for paths already queued, so a file picked in two
                    // separate sessions appears twice.
                    files.addAll(selected_files);
                    reloadItems();
                })
                .withOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        selected_files.clear();
                        dialog.cancel();
                    }
                })
                .build()
                .show();

    }

    /**
     * Lets the user choose the output folder; the chosen path replaces SELECTED_STORAGE_FOLDER and
     * is shown in the save dialog if one exists.
     */
    public void selectStorageFolderDialog(){

        String startDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        new ChooserDialog(HomeActivityContext.instance().activity, R.style.FileChooserStyle)
                .withFilter(true, false)
                .withStringResources(HomeActivityContext.instance().activity.getString(R.string.select_output_folder), HomeActivityContext.instance().activity.getString(R.string.okay), HomeActivityContext.instance().activity.getString(R.string.cancel))
                .withStartFile(startDir)
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File pathFile) {

                        if (path.startsWith("file://")){
                            path = path.replace("file://", "");
                        }

                        SELECTED_STORAGE_FOLDER = path;

                        if (dialog != null){
                            ((TextView)dialog.findViewById(R.id.selected_picture_path)).setText(SELECTED_STORAGE_FOLDER);
                        }

                    }
                })
                .withOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();
                    }
                })
                .build()
                .show();

    }

    /**
     * Plays a local file through the shared player and restores the play icon when playback ends;
     * any exception is printed and playback is not started.
     */
    public void playAudio(String url, final FloatingActionButton play){

        try {

            // reset returns the player to its idle state so a new data source can be set even if a
            // previous file was loaded.
            mediaPlayer.reset();

            FileInputStream mFileInputStream = new FileInputStream(url);
            FileDescriptor mFileDescriptor = mFileInputStream.getFD();

            mediaPlayer.setDataSource(mFileDescriptor);
            // The player holds its own copy of the descriptor once setDataSource returns.
            mFileInputStream.close();
            // prepare runs synchronously, so start below only happens after the file is ready.
            mediaPlayer.prepare();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer mp) {
                    // Resetting on completion lets the next playAudio call set a new source.
                    mp.reset();
                    play.setImageBitmap(play_icon);
                    reloadItems();
                }
            });

            mediaPlayer.start();

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public void stopAudio(){

        // stop is only called while playing, so pausing an idle or completed player does nothing.
        if (mediaPlayer != null)
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

    }

    public void removeFile(int position){

        // Positions at or past the end of the queue are ignored and the list is left as is.
        if (position < files.size()){

            files.remove(position);
            reloadItems();

        }

    }

    /**
     * Rebuilds the list from scratch with a new adapter over the live queue, using fixed values
     * for the path and position arguments, and shows the empty prompt only when the queue is
     * empty.
     */
    public void reloadItems(){

        recyclerView.setAdapter(new BatchConverterAdapter(BatchConverterFragment.this, files, "audio_path", -1));
        ((TextView)view.findViewById(R.id.no_media_prompt)).setTypeface(typeface);

        if (files.size() >= 1)
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
        else
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);

    }

    /**
     * Same as reloadItems() but passes the given path and position to the adapter.
     */
    public void reloadItems(String path, int position){

        recyclerView.setAdapter(new BatchConverterAdapter(BatchConverterFragment.this, files, path, position));
        ((TextView)view.findViewById(R.id.no_media_prompt)).setTypeface(typeface);

        if (files.size() >= 1)
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
        else
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);

    }

    public void refresh(){

        reloadItems();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on resume keeps the list in step with the queue, which can change while the
        // fragment is paused.
        reloadItems();

    }

    @Override
    public void onPause() {

        // Audio is stopped before the fragment leaves the foreground so playback does not continue
        // behind another screen.
        stopAudio();
        super.onPause();

    }

    @Override
    public void onDestroy() {

        // After release the player cannot be used again; this fragment instance creates no new
        // one.
        mediaPlayer.release();
        super.onDestroy();

    }

    private void showNeedPermissionsMessage() {
        DialogUtility.showDialog(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.error_no_permissions));
    }

    /**
     * Ensures storage write permission before opening the save dialog; when permission is missing
     * the flow continues in onRequestPermissionsResult instead of here.
     */
    public void startConversion(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int writer = ContextCompat.checkSelfPermission(HomeActivityContext.instance().activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (writer != PackageManager.PERMISSION_GRANTED) {

                // If the system says a rationale should be shown, only the explanation dialog
                // appears and no request is made, so the user must tap convert again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivityContext.instance().activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    showNeedPermissionsMessage();

                } else {

                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS);

                }

            } else {

                selectStorageDialog();

            }

        } else {

            // Below API 23 permissions are granted at install time, so the dialog opens directly.
            selectStorageDialog();

        }

    }

    // Appends "(n)" to the name until it is taken neither on disk nor in the database
    public String getFileName(String name, String end){

        // Example: for "clip" and ".mp4", if clip.mp4 exists on disk it tries clip(1).mp4, then
        // clip(2).mp4, and returns the first name that is free both on disk and as a stored media
        // path.
        String output = name + end;

        boolean file_exists = true;

        String file_path = SELECTED_STORAGE_FOLDER + "/" + name + end;

        int i = 1;

        while (file_exists){

            if (new File(file_path).exists()){

                file_path = SELECTED_STORAGE_FOLDER +  "/" + name + "(" + i + ")" + end;
                output = name + "(" + i + ")" + end;
                i++;

            } else {

                // A file not yet on disk can still be reserved by a database row for a conversion
                // that has not written its output.
                if (!fileExistsInDatabase(file_path)) {
                    file_exists = false;
                } else {
                    file_path = SELECTED_STORAGE_FOLDER +  "/" + name + "(" + i + ")" + end;
                    output = name + "(" + i + ")" + end;
                    i++;
                }

            }

        }

        return output;

    }

    /**
     * Linear scan over every stored media row with an exact string match on the full path, so it
     * runs once per candidate name in getFileName.
     */
    private boolean fileExistsInDatabase(String fullPath) {

        ArrayList<Media> list = db.getMedias();

        for (int i = 0; i < list.size(); i++) {

            Media media = list.get(i);

            if (media.MEDIA_FILE_PATH.equals(fullPath))
                return true;

        }

        return false;

    }

    /**
     * Turns each queued file into a database row and a Conversion entry, starts the service if
     * needed, switches to the conversions screen after a delay, and empties the queue.
     */
    public void convertInBackground(){

        for (int i = 0; i < files.size(); i++) {

            String file_path = files.get(i);

            // Example: "/sdcard/a/video.flv" gives file_full_name "video.flv" and name "video";
            // pickFile only queues paths ending in ".flv", so a dot is always present.
            String file_full_name = file_path.substring(file_path.lastIndexOf("/") + 1, file_path.length());
            String name = file_full_name.substring(0, file_full_name.lastIndexOf("."));
            String output_file_name = getFileName(name, "." + SAVE_FILE_EXTENTION);

            Media media = new Media();
            media.MEDIA_FILE_PATH = SELECTED_STORAGE_FOLDER +  "/" + output_file_name;

            // The row is inserted before the next file is named, so two inputs both called
            // video.flv from different folders become video.mp4 and video(1).mp4 because
            // getFileName sees the first reservation in the database.
            long id =  db.insertMedia(media);

            Conversion converting = new Conversion();
            // The database id links the Conversion entry to its media row.
            converting.ID = (int)id;
            converting.SELECTED_FILE_PATH = file_path;
            converting.SELECTED_FILE_NAME = name;
            converting.CONVERTED_FILE_NAME = SELECTED_STORAGE_FOLDER +  "/" + output_file_name;
            // Jobs are added to the shared list before the service is started below, so a newly
            // started service finds the whole batch.
            ConversionsList.instance().conversion.add(converting);

            ConversionService.setUpNotifications(HomeActivityContext.instance().activity.getApplicationContext());

        }

        // Starting only when not running avoids a second service instance; a running service is
        // expected to pick up the new entries from ConversionsList.
        if (!ServiceUtility.isServiceRunning(HomeActivityContext.instance().activity, ConversionService.class))
            ServiceUtility.startService(HomeActivityContext.instance().activity, ConversionService.class);

        Toast.makeText(HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_converting), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The activity can be gone after the 4000 ms delay, hence the null check.
                if (HomeActivityContext.instance().activity != null)
                    HomeActivityContext.instance().activity.openConversions();

            }
        }, 4000);

        recyclerView.setVisibility(View.GONE);
        // Clearing the queue after the jobs are created lets the user start a new batch; refresh
        // then shows the empty prompt.
        files.clear();
        refresh();
        recyclerView.setVisibility(View.VISIBLE);

    }

    /**
     * Builds the non-cancelable save dialog where the user picks an output folder and a video
     * size; only its cancel and save buttons close it.
     */
    public void selectStorageDialog(){

        dialog = new Dialog(HomeActivityContext.instance().activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.dialog_save);
        dialog.setCancelable(false);

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        // The full-width attributes are applied after show, once the window is in use.
        dialog.getWindow().setAttributes(layoutParams);

        // The name fields are hidden because batch output names come from the input names through
        // getFileName.
        dialog.findViewById(R.id.name).setVisibility(View.GONE);
        dialog.findViewById(R.id.name_title).setVisibility(View.GONE);

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                }, 100);
            }
        });

        ((TextView)dialog.findViewById(R.id.selected_picture_path)).setText(SELECTED_STORAGE_FOLDER);

        dialog.findViewById(R.id.select_path).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        selectStorageFolderDialog();
                    }
                }, 100);
            }
        });

        dialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        // Reset first so that if no radio button matches, the stored quality stays
                        // null rather than keeping the previous batch's value.
                        VideoProperties.instance().video_quality = null;

                        switch (((RadioGroup) dialog.findViewById(R.id.video_resolution)).getCheckedRadioButtonId()) {
                            case R.id.video_resolution_1: {
                                // The first option stores an empty string; the others store scale
                                // filter strings of width:height.
                                VideoProperties.instance().video_quality = "";
                                break;
                            }
                            case R.id.video_resolution_2: {
                                VideoProperties.instance().video_quality = "scale=1920:1080";
                                break;
                            }
                            case R.id.video_resolution_3: {
                                VideoProperties.instance().video_quality = "scale=1280:720";
                                break;
                            }
                            case R.id.video_resolution_4: {
                                VideoProperties.instance().video_quality = "scale=858:480";
                                break;
                            }
                            case R.id.video_resolution_5: {
                                VideoProperties.instance().video_quality = "scale=480:360";
                                break;
                            }
                            case R.id.video_resolution_6: {
                                VideoProperties.instance().video_quality = "scale=352:240";
                                break;
                            }
                        }

                        dialog.dismiss();

                        // Conversion starts only after the dialog is dismissed, using the folder
                        // and quality just chosen.
                        convertInBackground();
                    }
                }, 100);
            }
        });

    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_PERMISSIONS: {

                boolean allowed = true;

                // allowed stays true only if every result is granted; an empty result array, as
                // when the request is interrupted, leaves it true and opens the save dialog.
                for (int res : grantResults) {
                    allowed = allowed && (res == PackageManager.PERMISSION_GRANTED);
                }

                if (allowed){

                    selectStorageDialog();

                } else {
                    showNeedPermissionsMessage();
                }

                break;

            }

        }

    }

}
