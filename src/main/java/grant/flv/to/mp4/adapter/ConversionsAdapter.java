/*
 * Lists converted media records as cards with name, path, size and duration, plus play, share and
 * delete buttons, and adds one hidden trailing row. A row counts as converting when its media ID
 * equals the ID at the head of ConversionsList's queue. Its controls are then hidden, and a
 * background thread polls a log file through ProgressCalculator and posts progress to the views
 * through uiHandler. Polling stops at 100% or when the media leaves the queue head. Delete
 * confirms in a dialog, removes the file, then the database record, and asks the fragment to
 * reload. Durations come from a MediaPlayer created for each path, formatted in UTC.
 */
package grant.flv.to.mp4.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffmpeg4android.ProgressCalculator;

import grant.flv.to.mp4.Mp4PlayerActivity;
import grant.flv.to.mp4.R;
import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.cache.HomeActivityContext;
import grant.flv.to.mp4.db.MediaDB;
import grant.flv.to.mp4.fragment.ConversionsFragment;
import grant.flv.to.mp4.model.Conversion;
import grant.flv.to.mp4.model.Media;
import grant.flv.to.mp4.utility.FileManager;
import grant.flv.to.mp4.utility.MenuOptionsUtility;
import grant.flv.to.mp4.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ConversionsAdapter extends RecyclerView.Adapter<ConversionsAdapter.ViewHolder>
{
    Typeface tf=null;

    /**
     * One MediaDB per adapter. In this file it is used only when a delete is confirmed.
     */
    MediaDB db=null;

    List<Media> medias;
    /**
     * Bound to the looper of the thread that builds the adapter. Polling threads post every view
     * change through it.
     */
    Handler uiHandler = new Handler();

    ConversionsFragment fragment=null;

    public ConversionsAdapter(ConversionsFragment fragment, List<Media> medias)
    {
        tf = Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");

        this.medias=medias;

        this.fragment=fragment;

        db=new MediaDB(HomeActivityContext.instance().activity);
    }

    RecyclerView rv = null;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        rv = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int POSITION)
    {
        View vi = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_media_list_with_notification,viewGroup,false);
        return new ViewHolder(vi);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int POSITION)
    {
        viewHolder.file_size.setTypeface(tf);
        viewHolder.file_length.setTypeface(tf);

        // A max of 100 lets the percentage from the poller be set directly as progress.
        viewHolder.conversion_indicator.setMax(100);
        viewHolder.conversion_indicator.setOnTouchListener(null);
        // Ends the progress thread of an earlier bind, which would go on writing into these views.
        if( viewHolder.progress_thread != null )
            viewHolder.progress_thread.interrupt();

        // The position equal to medias.size() is the trailing row and only gets its card hidden.
        if( POSITION < medias.size() )
        {
            final Media m=medias.get(POSITION);

            viewHolder.cv.setVisibility(View.VISIBLE);

            final String MEDIA_FILE_PATH= Utility.getMediaFilePath( m )  ;
            final String MEDIA_NAME = MEDIA_FILE_PATH.substring( MEDIA_FILE_PATH.lastIndexOf("/") + 1);

            int mediaId=m.MEDIA_ID;

            viewHolder.file_name.setText(MEDIA_NAME);
            viewHolder.file_path.setText(MEDIA_FILE_PATH);
            // Size and duration are computed on the calling thread at every bind. getVideoLength
            // creates and releases a MediaPlayer each time.
            viewHolder.file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
            viewHolder.file_length.setText( getVideoLength(MEDIA_FILE_PATH ) );

            // The link row is hidden at every bind, but its listener is still set.
            viewHolder.get_best_ringtones.setVisibility(View.GONE);
            viewHolder.get_best_ringtones.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);

                            // Opens the URL from the ringtone_link string.
                            // FLAG_ACTIVITY_NO_HISTORY keeps the opened activity off the back
                            // stack.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            i.setData(Uri.parse(HomeActivityContext.instance().activity.getString(R.string.ringtone_link)));
                            HomeActivityContext.instance().activity.startActivity(i);
                        }
                    }, 50);

                }
            });

            viewHolder.play.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);

                            // Starts the player screen with the full path under "url" and the file
                            // name under "title".
                            Intent i = new Intent(HomeActivityContext.instance().activity, Mp4PlayerActivity.class);
                            i.putExtra("url",MEDIA_FILE_PATH);
                            i.putExtra("title",MEDIA_NAME);
                            HomeActivityContext.instance().activity.startActivity(i);
                        }
                    }, 50);

                }
            });

            viewHolder.share.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);

                            MenuOptionsUtility.shareFile(HomeActivityContext.instance().activity,MEDIA_FILE_PATH);

                        }
                    }, 50);

                }
            });

            viewHolder.delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);

                            // Passes the Media object and the bind-time position.
                            openDeleteDialog(m, POSITION);
                        }
                    }, 50);

                }
            });

            // The size check guards get(0) on an empty queue. For example, with queue IDs [7, 9],
            // the row with ID 7 is converting and the row with ID 9 is not.
            boolean isConverting = ConversionsList.instance().conversion.size() > 0 && mediaId == ConversionsList.instance().conversion.get(0).ID;

            // Everything is reset to GONE first because holders are reused across rows.
            viewHolder.control_holder.setVisibility(View.GONE);
            viewHolder.conversion_status.setVisibility(View.GONE);
            viewHolder.conversion_indicator.setVisibility(View.GONE);

            if( isConverting )
            {
                viewHolder.control_holder.setVisibility(View.GONE);
                viewHolder.conversion_status.setVisibility(View.VISIBLE);
                viewHolder.conversion_indicator.setVisibility(View.INVISIBLE);

                // The thread is kept in the holder so the next bind of this holder can interrupt
                // it.
                viewHolder.progress_thread = updateConversionProgress(viewHolder.conversion_indicator, viewHolder.conversion_status, viewHolder.file_size, viewHolder.file_length, m, viewHolder.control_holder);

            }
            else
            {
                viewHolder.control_holder.setVisibility(View.VISIBLE);
                viewHolder.conversion_status.setVisibility(View.GONE);
                viewHolder.conversion_indicator.setVisibility(View.GONE);
            }

            // isShown also requires every ancestor to be visible, so it can be false here even
            // though control_holder was just set VISIBLE.
            if( viewHolder.control_holder.isShown() ) {
                viewHolder.conversion_status.setVisibility(View.GONE);
                viewHolder.conversion_indicator.setVisibility(View.GONE);
            }
        }
        else
        {
            viewHolder.cv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts a new background thread for each bind of the converting row, and returns it. It reads
     * progress from a log file beside the media file and posts every UI change through uiHandler.
     */
    public Thread updateConversionProgress(final SeekBar conversion_indicator,
                                           final TextView conversion_status,
                                           final TextView file_size,
                                           final TextView file_length,
                                           final Media media,
                                           final RelativeLayout conversion_in_progress
          )
    {
        // The log path is the media file's directory plus "vk.log". For example, "/x/out/a.mp4"
        // gives "/x/out/vk.log", so media in the same directory share one log file.
        final String MEDIA_FILE_PATH = Utility.getMediaFilePath(media) , LOG_PATH = MEDIA_FILE_PATH.substring(0, MEDIA_FILE_PATH.lastIndexOf("/") + 1) + "vk.log";

        conversion_status.setText( HomeActivityContext.instance().activity.getResources().getText(R.string.loading)+ " ...");

        // Polls the conversion log every 500 ms until progress reaches 100%
        Thread t= new Thread()
        {
            // Each poller builds its own ProgressCalculator over that log when the thread object
            // is created.
            ProgressCalculator pc = new ProgressCalculator(LOG_PATH);

            public void run()
            {
                while (true)
                {
                    try
                    {
                        final int progress = pc.calcProgress();
                        // A conversion that failed or was stopped has left the head of the queue
                        // without reaching 100.
                        boolean ended = progress >= 100 || ConversionsList.instance().conversion.isEmpty()
                                || ConversionsList.instance().conversion.get(0).ID != media.MEDIA_ID;

                        // A progress of 0 means nothing is known yet: nothing is posted and
                        // polling goes on. 100 or more, or an ended conversion, ends the loop.
                        if( progress== 0 || ended )
                        {
                            // On the ending path, final size and duration are posted, controls are
                            // shown, and status views are hidden. The calculator is then reset,
                            // and after one more 500 ms sleep the loop exits.
                            if( ended )
                            {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
                                        file_length.setText( getVideoLength(MEDIA_FILE_PATH ) );

                                        conversion_in_progress.setVisibility(View.VISIBLE);

                                        conversion_status.setVisibility(View.GONE);
                                        conversion_indicator.setVisibility(View.GONE);
                                    }
                                });

                                pc.initCalcParamsForNextInter();

                                // If the thread is interrupted here, sleep throws. The catch below
                                // also ends the loop.
                                sleep(500);

                                break;
                            }

                        }
                        else
                        {
                            // The posted runnable checks the queue head again on the UI thread,
                            // because the queue can change between the poll and the run.
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    boolean isConverting=false;

                                    if( ConversionsList.instance().conversion.size() > 0 )
                                    {
                                        Conversion c = ConversionsList.instance().conversion.get(0);

                                        if( media.MEDIA_ID == c.ID )
                                            isConverting = true;
                                    }

                                    if( isConverting )
                                    {
                                        conversion_indicator.setProgress(progress);
                                        // For example, progress 42 shows the conversion_status
                                        // text followed by " (42%)".
                                        conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.conversion_status) + " (" + progress + "%)");

                                        file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
                                        file_length.setText(getVideoLength(MEDIA_FILE_PATH));

                                        conversion_status.setVisibility(View.VISIBLE);
                                        conversion_indicator.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
                                        file_length.setText( getVideoLength(MEDIA_FILE_PATH ) );

                                        // If the media is no longer converting, the row returns to
                                        // its control state; the thread ends at its next poll.
                                        conversion_in_progress.setVisibility(View.VISIBLE);

                                        conversion_status.setVisibility(View.GONE);
                                        conversion_indicator.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        // Every non-ending pass waits 500 ms. An interrupt that arrives during
                        // calcProgress sets the flag, so this sleep throws right away and the loop
                        // ends.
                        sleep(500);
                    }
                    catch (Exception e)
                    {
                        // Any exception, including an interrupt, ends polling and leaves the views
                        // as last posted.
                        Log.e("threadmessage",e.getMessage());
                        break;
                    }
                }
            }
        };

        t.start();
        return t;
    }

    /**
     * Caches the row's child views, plus the poller last started for this holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        CardView cv;

        ImageView file_screenshot = null;
        TextView file_name = null;
        TextView file_path = null;
        TextView file_size = null;
        TextView file_length = null;
        TextView conversion_status = null;
        SeekBar conversion_indicator;

        FloatingActionButton play = null;
        FloatingActionButton delete = null;
        FloatingActionButton share = null;

        TextView get_best_ringtones_text = null;
        LinearLayout get_best_ringtones = null;

        RelativeLayout control_holder = null;

        /**
         * Stays null until a converting row is bound. It is never cleared, so later binds may
         * interrupt a thread that has already finished, which has no effect.
         */
        Thread progress_thread = null;

        ViewHolder(View iv)
        {
            super (iv);

            cv=(CardView)iv.findViewById(R.id.cv);

            file_screenshot = (ImageView)iv.findViewById(R.id.file_screenshot);
            file_name = (TextView)iv.findViewById(R.id.file_name);
            file_size = (TextView)iv.findViewById(R.id.file_size);
            file_length = (TextView)iv.findViewById(R.id.file_length);
            file_path = (TextView)iv.findViewById(R.id.file_path);
            conversion_status = (TextView)iv.findViewById(R.id.conversion_status);

            play = (FloatingActionButton)iv.findViewById(R.id.play);
            delete = (FloatingActionButton)iv.findViewById(R.id.delete);
            share = (FloatingActionButton)iv.findViewById(R.id.share);

            get_best_ringtones_text = (TextView)iv.findViewById(R.id.get_best_ringtones_text);

            get_best_ringtones = (LinearLayout)iv.findViewById(R.id.get_best_ringtones);

            conversion_indicator = (SeekBar)iv.findViewById(R.id.conversion_indicator);

            control_holder = (RelativeLayout)iv.findViewById(R.id.control_holder);

        }

    }

    // One extra trailing row is rendered invisible
    @Override
    public int getItemCount()
    {
        // An empty list still yields one item, the hidden row.
        return medias.size()+1;
    }

    /**
     * Only swaps the list reference. No notify call is made here.
     */
    public void setMedias(List<Media> medias)
    {
        this.medias=medias;
    }

    /**
     * setCancelable(false) means only the cancel and save images close this dialog.
     */
    public void openDeleteDialog( final Media media, final int position)
    {
        final Dialog dialog = new Dialog(HomeActivityContext.instance().activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.dialog_delete);
        dialog.setCancelable(false);

        LayoutParams layoutParams = new LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width=LayoutParams.MATCH_PARENT;
        layoutParams.height=LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

        final String MEDIA_FILE_PATH = Utility.getMediaFilePath( media )  ;
        final String MEDIA_NAME = MEDIA_FILE_PATH.substring( MEDIA_FILE_PATH.lastIndexOf("/") + 1);

        // Message layout: prompt_delete_file, then the file name in double single-quotes, then "
        // ?".
        String message=HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_file) +  " ''" + MEDIA_NAME + "'' ?";

        TextView name = (TextView)dialog.findViewById(R.id.name);
        name.setText(message);

        ImageView cancel = (ImageView)dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                v.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    public void run()
                    {
                        v.setVisibility(View.VISIBLE);

                        dialog.dismiss();
                    }
                }, 100);

            }
        });

        ImageView save = (ImageView)dialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                v.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    public void run()
                    {
                        v.setVisibility(View.VISIBLE);

                        dialog.dismiss();

                        // The database record is removed only when the file delete reports
                        // success. On failure both stay and a failure toast is shown.
                        if( FileManager.deleteFile(MEDIA_FILE_PATH) )
                        {
                            db.deleteMedia(media);

                            // Scrolls to the row before the deleted one, for example from position
                            // 3 to 2. rv is set only once the adapter is attached, so this needs
                            // an attached adapter.
                            rv.getLayoutManager().scrollToPosition(position - 1);

                            String message = "''" + MEDIA_NAME + "'' " + HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
                            Toast.makeText(HomeActivityContext.instance().activity, message, Toast.LENGTH_SHORT).show();

                            // The fragment reloads the list after the record is removed.
                            fragment.reloadConversions();
                        }
                        else
                        {
                            String message = HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail) + " ''" + MEDIA_NAME + "''";
                            Toast.makeText(HomeActivityContext.instance().activity, message, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, 100);

            }
        });
    }

    public String getVideoLength(String path)
    {
        // Formats the whole-second duration. A path that can't be opened gives "00:00".
        return getTimeDisplay( getVideoDurationInSeconds(path) );
    }

    public int getVideoDurationInSeconds(String path)
    {
        // create returns null when the path can't be opened. That case reports 0 seconds.
        MediaPlayer mp = MediaPlayer.create(HomeActivityContext.instance().activity, Uri.parse(path));

        if( mp==null )
            return 0;

        int millis = mp.getDuration();

        // Each call releases its player before returning, so no player outlives the call.
        mp.release();

        // Integer division truncates, so 59999 ms becomes 59 s.
        return millis/1000;
    }

    @SuppressLint("SimpleDateFormat")
    public String getTimeDisplay( int secs )
    {
        // The Date is treated as elapsed time since the epoch, and the UTC zone keeps a local
        // offset out of the output.
        long millis=secs*1000;

        TimeZone timeZone = TimeZone.getTimeZone("UTC");

        SimpleDateFormat sdf=null;

        // From 3,600,000 ms on, hours are shown. For example, 3725 s gives "01:02:05" and 125 s
        // gives "02:05". HH wraps at 24 hours, so 90000 s gives "01:00:00".
        if( millis>=(1000*60*60) )
            sdf = new SimpleDateFormat("HH:mm:ss");
        else
            sdf = new SimpleDateFormat("mm:ss");

        sdf.setTimeZone(timeZone);

        return sdf.format(new Date(millis));
    }

    public boolean isEven( int i ) {
        // Tests the lowest bit, which also works for negatives: -3 & 1 is 1, so it returns false.
        return ( i & 0x01 ) == 0;
    }

}
