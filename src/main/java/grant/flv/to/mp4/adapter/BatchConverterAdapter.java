/*
 * Shows one card per file path in files, each with a play/stop toggle and a delete button, and
 * adds one more row whose card is hidden. The adapter marks the playing row with two fields:
 * playingAudioPath and playing_position. A bind shows the stop icon only when both match the row.
 * Play and delete clicks hide the button for 50 ms and then call into the owning fragment:
 * playAudio, stopAudio, reloadItems or removeFile. Delete goes through a dialog that can't be
 * dismissed by back or an outside touch, and removeFile runs only when the dialog's save image is
 * tapped.
 */
package grant.flv.to.mp4.adapter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import grant.flv.to.mp4.R;
import grant.flv.to.mp4.cache.HomeActivityContext;
import grant.flv.to.mp4.fragment.BatchConverterFragment;

import java.util.ArrayList;

public class BatchConverterAdapter extends RecyclerView.Adapter<BatchConverterAdapter.ViewHolder> {

    /**
     * Row data in display order. getItemCount reads its size, so it must be set before the
     * RecyclerView asks for items.
     */
    ArrayList<String> files;

    /**
     * Compared case-insensitively with each row's path at bind time and again at click time. The
     * play branch overwrites it, and the stop branch puts the marker back.
     */
    String playingAudioPath="audio_path";
    BatchConverterFragment fragment;

    /**
     * Starts as the value handed in by the fragment. In the shown code -1 only means no row's
     * position can match.
     */
    int playing_position=-1;

    Bitmap play_icon=null;
    Bitmap stop_icon=null;
    Typeface tf=null;

    public BatchConverterAdapter(BatchConverterFragment fragment,ArrayList<String> files,String playingAudioPath,int playing_position )
    {
        // The font is loaded once per adapter and applied to both text views of every row at each
        // bind.
        tf=Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(),"fonts/font.ttf");

        this.files=files;
        this.fragment=fragment;
        this.playingAudioPath=playingAudioPath;
        this.playing_position=playing_position;

        // Both icons are decoded once and shared by every row, so a bind only swaps bitmaps.
        play_icon=BitmapFactory.decodeResource(HomeActivityContext.instance().activity.getResources(),R.drawable.play);
        stop_icon=BitmapFactory.decodeResource(HomeActivityContext.instance().activity.getResources(),R.drawable.stop);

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
        // The second parameter is the view type, not a position. Every row inflates the same
        // layout.
        View vi = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_batch_list,viewGroup,false);
        return new ViewHolder(vi);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int POSITION)
    {
        viewHolder.file_name.setTypeface(tf);
        viewHolder.count.setTypeface(tf);

        // The position equal to files.size() is the extra row. Its card is INVISIBLE, so it still
        // takes space at the end of the list.
        if( POSITION < files.size() )
        {
            viewHolder.cv.setVisibility(View.VISIBLE);

            final String MEDIA_FILE_PATH=files.get(POSITION);
            // Takes the text after the last slash, for example "/sdcard/a.flv" becomes "a.flv".
            // With no slash, lastIndexOf gives -1 and the whole path is used.
            String fileName=MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/")+1,MEDIA_FILE_PATH.length());

            viewHolder.file_name.setText(fileName);
            // The count is 1-based, so position 0 shows "1.".
            viewHolder.count.setText((POSITION+1)+".");

            // Both path and position must match, so the same path listed at another position still
            // shows the play icon.
            if( MEDIA_FILE_PATH.equalsIgnoreCase(playingAudioPath) && playing_position==POSITION)
                viewHolder.play.setImageBitmap(stop_icon);
            else
                viewHolder.play.setImageBitmap(play_icon);

            viewHolder.play.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // The button vanishes for 50 ms as click feedback. The action runs only when
                    // it comes back.
                    v.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);

                            // The check uses the field values at click time, not at bind time, so
                            // it sees any change made by other rows after this bind.
                            if( MEDIA_FILE_PATH.equalsIgnoreCase(playingAudioPath) && playing_position==POSITION)
                            {
                                fragment.stopAudio();

                                viewHolder.play.setImageBitmap(play_icon);

                                // Resetting to the marker value makes no row match.
                                // playing_position is left unchanged.
                                playingAudioPath="audio_path";

                                fragment.reloadItems();
                            }
                            else
                            {
                                // The fragment gets the button itself along with the path.
                                fragment.playAudio(MEDIA_FILE_PATH, viewHolder.play);

                                viewHolder.play.setImageBitmap(stop_icon);

                                // Only the path is stored here. The position reaches the fragment
                                // through the reloadItems call below.
                                playingAudioPath=MEDIA_FILE_PATH;

                                fragment.reloadItems(MEDIA_FILE_PATH, POSITION);

                            }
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

                            // Playback stops before the dialog opens, even if the user then
                            // cancels, and every row shows play again.
                            fragment.stopAudio();
                            fragment.reloadItems();

                            // The dialog gets the path and position captured at bind time.
                            openDeleteDialog(MEDIA_FILE_PATH, POSITION);
                        }
                    }, 50);

                }
            });
        }
        else
        {
            viewHolder.cv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Child views are looked up once when a row is inflated and reused across binds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        CardView cv;

        TextView file_name = null;
        TextView count = null;

        FloatingActionButton play = null;
        FloatingActionButton delete = null;

        ViewHolder(View iv)
        {
            super (iv);

            cv=(CardView)iv.findViewById(R.id.cv);

            file_name = (TextView)iv.findViewById(R.id.file_name);
            count = (TextView)iv.findViewById(R.id.count);

            play = (FloatingActionButton)iv.findViewById(R.id.play);
            delete = (FloatingActionButton)iv.findViewById(R.id.delete);

        }

    }

    // One extra trailing row is rendered invisible
    @Override
    public int getItemCount()
    {
        // An empty list still yields one item, which is the hidden row.
        return files.size()+1;
    }

    /**
     * setCancelable(false) blocks back and outside touches, so only the cancel and save images
     * close the dialog.
     */
    public void openDeleteDialog(final String MEDIA_FILE_PATH, final int position)
    {
        String fileName=MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/")+1,MEDIA_FILE_PATH.length());

        final Dialog dialog = new Dialog(HomeActivityContext.instance().activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setContentView(R.layout.dialog_delete);
        dialog.setCancelable(false);

        LayoutParams layoutParams = new LayoutParams();
        // The current window attributes are copied, widened to full width, and applied after
        // show().
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width=LayoutParams.MATCH_PARENT;
        layoutParams.height=LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

        // Message layout: prompt_remove_1, then the file name in double single-quotes, then
        // prompt_remove_2.
        String message=HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_remove_1)
                +  " ''" + fileName + "'' "
                +  HomeActivityContext.instance().activity.getResources().getString(R.string.prompt_remove_2);

        TextView name = (TextView)dialog.findViewById(R.id.name);
        name.setText(message);

        ImageView cancel = (ImageView)dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                v.setVisibility(View.INVISIBLE);

                // The dialog buttons hide for 100 ms, twice the row buttons' delay.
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

                        // Only the position is passed to the fragment. The path is used only for
                        // the message.
                        fragment.removeFile(position);
                    }
                }, 100);
            }
        });
    }
}
