/*
 * Lets the user pick an FLV video, either from a scanned list or from a file chooser, and queues
 * its conversion to MP4. Choosing a file fills video_path, display_name and name, then
 * createSaveDialog collects an output name, folder and resolution. Save stores a Media row to
 * reserve the output path, adds a Conversion to the shared ConversionsList and starts
 * ConversionService through startConversion. Storage permission requests go through
 * onRequestPermissionsResult, where the request code decides whether the storage scan or the
 * conversion goes ahead. filterFileList narrows the list held in FileList by a case-insensitive
 * name match.
 */
package grant.flv.to.mp4.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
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
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obsez.android.lib.filechooser.ChooserDialog;

import grant.flv.to.mp4.R;
import grant.flv.to.mp4.adapter.FileListAdapter;
import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.cache.FileList;
import grant.flv.to.mp4.cache.HomeActivityContext;
import grant.flv.to.mp4.cache.VideoProperties;
import grant.flv.to.mp4.db.MediaDB;
import grant.flv.to.mp4.model.Conversion;
import grant.flv.to.mp4.model.Media;
import grant.flv.to.mp4.service.ConversionService;
import grant.flv.to.mp4.utility.DialogUtility;
import grant.flv.to.mp4.utility.FileManager;
import grant.flv.to.mp4.utility.FileUtility;
import grant.flv.to.mp4.utility.PathsUtility;
import grant.flv.to.mp4.utility.ServiceUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileListFragment  extends Fragment {

    /**
     * Input files must end in "." plus this extension, compared in lower case, so "clip.FLV" is
     * accepted too.
     */
    public static final String FILE_EXTENTION = "flv";
    /**
     * Output extension; getFileName is called with "." prepended to it.
     */
    public static final String SAVE_FILE_EXTENTION = "mp4";

    /**
     * Request codes that onRequestPermissionsResult uses to tell a conversion request from a
     * storage scan request.
     */
    protected static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    protected static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
    /**
     * Output folder for new conversions, joined to file names with "/"; selectStorageFolderDialog
     * replaces it.
     */
    public String SELECTED_STORAGE_FOLDER = FileManager.HOME;

    /**
     * State of the file being saved, set together by handleContent or pickFile before
     * createSaveDialog reads it.
     */
    public String video_path = null;
    public String file_name = "";
    public String name = "";
    public String display_name = "";
    /**
     * This holds the open save dialog, if any, so the folder picker can update its path label. It
     * is replaced on each createSaveDialog call.
     */
    Dialog d = null;

    /**
     * Created in onCreateView; getFileName and the save button both need it, so they rely on the
     * view having been created.
     */
    MediaDB db = null;
    ArrayList<Media> medias = null;

    View view;
    RecyclerView rv = null;

    public FileListFragment() {}

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The database and the RecyclerView are set up before any scan or picker can run, because
        // scanStorage and the save flow use them.
        view = inflater.inflate( R.layout.fragment_file_list, container, false );

        db = new MediaDB(HomeActivityContext.instance().activity);

        FileManager.createDefaultFolder();
        rv = (RecyclerView) view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(HomeActivityContext.instance().activity));
        rv.setHasFixedSize(true);

        // The fab is hidden, yet its click handler is still wired so it rescans if it is ever
        // shown.
        view.findViewById(R.id.fab).setVisibility(View.GONE);
        view.findViewById(R.id.fab).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // Each button hides itself for 50 ms before acting, which gives a visible press
                // and stops a second tap during that time.
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        scanStorage();
                    }
                }, 50);
            }
        });

        view.findViewById(R.id.file_picker).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        pickFile();
                    }
                }, 50);
            }
        });

        // From Android M onward storage access is checked first and the scan waits for the grant;
        // older versions scan at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            requestPermissions();
        else
            scanStorage();

        return view;
    }

    /**
     * Accepts a content or file Uri from outside, resolves it to a path and opens the save dialog
     * only for an FLV file; other types are silently ignored.
     */
    public void handleContent(Uri uri){
        try {
            String path = PathsUtility.getPath(HomeActivityContext.instance().activity, uri);
            // A null path throws here, and the catch below swallows it, so nothing happens.
            if (!path.toLowerCase(Locale.getDefault()).endsWith("."+FILE_EXTENTION))
                return;

            video_path = path;
            // For "/sdcard/Movies/clip.flv" this gives display_name "clip.flv" and name "clip"; a
            // dot always exists because of the check above.
            display_name = path.substring( path.lastIndexOf("/")+1 , path.length() );
            name = display_name.substring( 0 , display_name.lastIndexOf(".") );
            createSaveDialog();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The running scan, kept so onPause can cancel it.
     */
    FileUtility.ScanStorage sc = null;
    public void scanStorage() {
        // The scan task is started and the adapter is set straight away from the cached file list,
        // so earlier results show while scanning runs.
        sc = FileUtility.scanStorage( FileListFragment.this, rv, (ProgressBar) view.findViewById(R.id.loading),
                (TextView) view.findViewById(R.id.no_media), FILE_EXTENTION );
        rv.setAdapter( new FileListAdapter( this, FileUtility.getCachedFiles(HomeActivityContext.instance().activity)) );
    }

    /**
     * Opens a file chooser at external storage; a chosen FLV goes to the save dialog, and any
     * other file shows a wrong-file message.
     */
    public void pickFile() {
        new ChooserDialog( HomeActivityContext.instance().activity )
                .withFilter(false, false)
                .withStringResources( HomeActivityContext.instance().activity.getString(R.string.prompt_pick_a_file),
                        HomeActivityContext.instance().activity.getString(R.string.okay),
                        HomeActivityContext.instance().activity.getString(R.string.cancel) )
                .withStartFile( Environment.getExternalStorageDirectory().getAbsolutePath() )
                .withChosenListener( new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath( String path, File pathFile ) {
                        if ( path.toLowerCase(Locale.getDefault()).endsWith("."+FILE_EXTENTION) ) {
                            video_path = path;
                            display_name = path.substring( path.lastIndexOf("/")+1 , path.length() );
                            name = display_name.substring( 0 , display_name.lastIndexOf(".") );
                            createSaveDialog();
                        } else
                            DialogUtility.showDialog( HomeActivityContext.instance().activity,
                                    HomeActivityContext.instance().activity.getString(R.string.prompt_wrong_file) );
                    }
                })
                .withOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        dialog.cancel();
                    }
                })
                .build()
                .show();
    }

    /**
     * Opens a folder chooser and makes the choice the output folder, also refreshing the path
     * label in the save dialog if one is open.
     */
    public void selectStorageFolderDialog() {
        new ChooserDialog( HomeActivityContext.instance().activity, R.style.FileChooserStyle )
                .withFilter(true, false)
                .withStringResources( HomeActivityContext.instance().activity.getString(R.string.select_output_folder),
                        HomeActivityContext.instance().activity.getString(R.string.okay),
                        HomeActivityContext.instance().activity.getString(R.string.cancel) )
                .withStartFile( Environment.getExternalStorageDirectory().getAbsolutePath() )
                .withChosenListener( new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath( String path, File pathFile ) {
                        String selected_folder = path;
                        if ( selected_folder.startsWith("file://") )
                            selected_folder = selected_folder.replace("file://", "");
                        SELECTED_STORAGE_FOLDER = selected_folder;
                        if ( d != null ) ((TextView)d.findViewById(R.id.selected_picture_path)).setText(SELECTED_STORAGE_FOLDER);
                    }
                })
                .withOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        dialog.cancel();
                    }
                })
                .build()
                .show();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(HomeActivityContext.instance().activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            scanStorage();
        }
    }

    /**
     * Returns a name inside SELECTED_STORAGE_FOLDER that no existing file and no MediaDB entry
     * already uses. For "clip" and ".mp4" it tries "clip.mp4", then "clip(1).mp4", "clip(2).mp4"
     * and so on. Database entries are checked because earlier queued jobs may not have written
     * their file yet.
     */
    public String getFileName( String filename, String extension ) {
        String file_name = filename + extension;
        String file_path = SELECTED_STORAGE_FOLDER+"/"+filename+extension;
        boolean file_exists = true;
        int count = 1;
        while(file_exists) {
            // Both branches use the same counter, so a name taken on disk and a later one taken
            // only in the database still yield consecutive numbers.
            File file = new File(file_path);
            if ( file.exists() ) {
                file_path = SELECTED_STORAGE_FOLDER+"/"+filename+"("+count+")"+extension;
                file_name = filename+"("+count+")"+extension;
                count++;
            } else {
                if ( fileExistsInDatabase(file_path) ) {
                    file_path = SELECTED_STORAGE_FOLDER+"/"+filename+"("+count+")"+extension;
                    file_name = filename+"("+count+")"+extension;
                    count++;
                } else
                    file_exists = false;
            }
        }
        return file_name;
    }

    /**
     * Loads every Media row on each call and compares exact path strings, so "x//a.mp4" and
     * "x/a.mp4" count as different.
     */
    private boolean fileExistsInDatabase( String path ) {
        ArrayList<Media> medias = db.getMedias();
        for ( int i = 0; i < medias.size(); i++ ) {
            Media media = medias.get(i);
            if ( media.MEDIA_FILE_PATH.equals(path) ) return true;
        }
        return false;
    }

    /**
     * Builds the save dialog and stores it in d. It can't be cancelled by back or outside touches,
     * so only its own buttons close it.
     */
    public void createSaveDialog() {

        d = new Dialog( HomeActivityContext.instance().activity );
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        d.setContentView(R.layout.dialog_save);
        d.setCancelable(false);

        // The current window attributes are copied first so only width and height change; they are
        // applied after show() to stretch the dialog to full width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(d.getWindow().getAttributes());
        params.width  = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        d.show();
        d.getWindow().setAttributes(params);

        ((TextView)d.findViewById(R.id.name)).setText(name);

        d.findViewById(R.id.cancel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        d.dismiss();
                    }
                }, 100);
            }
        });

        ((TextView)d.findViewById(R.id.selected_picture_path)).setText( SELECTED_STORAGE_FOLDER );
        d.findViewById(R.id.select_path).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        selectStorageFolderDialog();
                    }
                }, 100);
            }
        });

        // Save validates the name, records the resolution, reserves a unique output path and
        // queues the conversion before dismissing.
        d.findViewById(R.id.save).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        // This local name is the text the user edited; it shadows the field, which
                        // only supplied the starting text.
                        String name = ((TextView)d.findViewById(R.id.name)).getText().toString();
                        if ( name.length() == 0 ) {
                            DialogUtility.showDialog( HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_input_a_name) );
                            return;
                        }
                        // Names containing "/" or a double quote are refused, since "/" would
                        // point into a subfolder of the output folder.
                        if ( name.contains("/") || name.contains("\"") ) {
                            DialogUtility.showDialog( HomeActivityContext.instance().activity, HomeActivityContext.instance().activity.getString(R.string.prompt_invalid_file_name) );
                            return;
                        }

                        // Reset first, so if no resolution button is checked the previous run's
                        // value does not carry over and video_quality stays null.
                        VideoProperties.instance().video_quality = null;
                        switch ( ((RadioGroup) d.findViewById(R.id.video_resolution)).getCheckedRadioButtonId() ) {
                            case R.id.video_resolution_1:
                                // The first option gives an empty filter string; the others hold
                                // scale=width:height values.
                                VideoProperties.instance().video_quality = "";
                                break;
                            case R.id.video_resolution_2:
                                VideoProperties.instance().video_quality = "scale=1920:1080";
                                break;
                            case R.id.video_resolution_3:
                                VideoProperties.instance().video_quality = "scale=1280:720";
                                break;
                            case R.id.video_resolution_4:
                                VideoProperties.instance().video_quality = "scale=858:480";
                                break;
                            case R.id.video_resolution_5:
                                VideoProperties.instance().video_quality = "scale=480:360";
                                break;
                            case R.id.video_resolution_6:
                                VideoProperties.instance().video_quality = "scale=352:240";
                                break;
                        }

                        String file_name = getFileName( name , "."+ SAVE_FILE_EXTENTION );

                        // Inserting the Media row first yields the id for the Conversion and also
                        // makes fileExistsInDatabase report this path, so a second save before the
                        // file exists gets a new name.
                        Media media = new Media();
                        media.MEDIA_FILE_PATH = SELECTED_STORAGE_FOLDER+"/"+file_name;
                        long id = db.insertMedia( media );

                        Conversion conversion = new Conversion();
                        conversion.ID = (int)id;
                        conversion.SELECTED_FILE_PATH = video_path;
                        conversion.SELECTED_FILE_NAME = display_name;
                        conversion.CONVERTED_FILE_NAME = SELECTED_STORAGE_FOLDER+"/"+file_name;

                        // The conversion is queued before startConversion asks for permission, so
                        // it stays in the list even when permission is refused.
                        ConversionsList.instance().conversion.add(conversion);

                        startConversion();
                        d.dismiss();
                    }
                }, 100);
            }
        });

    }

    /**
     * Turns on notifications, starts ConversionService only if it is not already running, shows a
     * toast and opens the conversions screen after 4 seconds.
     */
    public void convertInBackground() {
        ConversionService.setUpNotifications(HomeActivityContext.instance().activity);

        if ( !ServiceUtility.isServiceRunning( HomeActivityContext.instance().activity, ConversionService.class) ) {
            ServiceUtility.startService( HomeActivityContext.instance().activity, ConversionService.class );
        }

        Toast.makeText( HomeActivityContext.instance().activity,
                HomeActivityContext.instance().activity.getString(R.string.prompt_converting), Toast.LENGTH_SHORT ).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may be gone by the time the 4-second delay ends, so it is checked
                // for null first.
                if ( HomeActivityContext.instance().activity != null )
                    HomeActivityContext.instance().activity.openConversions();
            }
        }, 4000);
    }

    /**
     * On Android M and later without write permission, the rationale case only shows a message and
     * makes no request; otherwise the request result resumes the flow in
     * onRequestPermissionsResult.
     */
    public void startConversion() {

        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
            if ( ContextCompat.checkSelfPermission(HomeActivityContext.instance().activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                if ( ActivityCompat.shouldShowRequestPermissionRationale(HomeActivityContext.instance().activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                    showNeedPermissionsMessage();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                convertInBackground();
            }
        } else {
            convertInBackground();
        }

    }

    private void showNeedPermissionsMessage() {
        DialogUtility.showDialog( HomeActivityContext.instance().activity,
                HomeActivityContext.instance().activity.getString(R.string.error_no_permissions) );
    }

    // INTERACTIONS

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the scan when the fragment leaves the foreground and hides the spinner, which
        // the cancelled task may no longer update; sc keeps its value.
        if ( sc != null ) {
            sc.cancel(true);
            view.findViewById(R.id.loading).setVisibility( View.GONE );
        }
    }

    // FILTERING

    public static ArrayList<String> filterFilesByName( String query) {
        ArrayList<String> filtered_files = new ArrayList<String>();
        for ( int i = 0; i < FileList.instance().file_list.size(); i++ ) {
            String path = FileList.instance().file_list.get(i);
            String filename = path.substring( path.lastIndexOf("/")+1 );
            boolean match = filename.toLowerCase(Locale.getDefault())
                    .contains( query.toLowerCase(Locale.getDefault()) );
            if ( match )
                filtered_files.add(path);
        }
        return filtered_files;
    }

    /**
     * Shows the no-media label when nothing matches and reuses an existing adapter instead of
     * creating a new one.
     */
    public void filterFileList( String query ) {
        ArrayList<String> files = filterFilesByName(query);

        if ( files.size() > 0 ) view.findViewById(R.id.no_media).setVisibility(View.GONE);
        else view.findViewById(R.id.no_media).setVisibility(View.VISIBLE);

        if ( rv.getAdapter() != null ) {
            FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
            adapter.setFiles(files);
            adapter.notifyDataSetChanged();
        } else
            rv.setAdapter( new FileListAdapter(FileListFragment.this, files) );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every result must be granted; an empty grantResults array leaves the flag true and
        // counts as granted.
        if ( requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE ) {
            boolean permissions_granted = true;
            for ( int result : grantResults )
                permissions_granted &= result == PackageManager.PERMISSION_GRANTED;
            if ( permissions_granted )
                convertInBackground();
            else
                showNeedPermissionsMessage();
        }

        // For the scan request, a denial closes the whole activity, since the list can't be built
        // without storage access.
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE ){
            boolean permissions_granted = true;
            for ( int result : grantResults )
                permissions_granted &= result == PackageManager.PERMISSION_GRANTED;
            if ( permissions_granted )
                scanStorage();
            else
                HomeActivityContext.instance().activity.finish();
        }

    }

}
