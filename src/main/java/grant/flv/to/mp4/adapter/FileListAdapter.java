/*
 * Feeds a RecyclerView with one card per file path from a list handed in by a FileListFragment,
 * plus one trailing invisible row. Binding fills each card with the file name, full path and size.
 * Tapping the image opens Mp4PlayerActivity on that path through the activity held in
 * HomeActivityContext. Tapping the card hands the path back to the fragment and opens its save
 * dialog when the extension matches. Both taps hide the tapped view for 50 ms before acting, then
 * show it again.
 */
package grant.flv.to.mp4.adapter;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import grant.flv.to.mp4.Mp4PlayerActivity;
import grant.flv.to.mp4.R;
import grant.flv.to.mp4.cache.HomeActivityContext;
import grant.flv.to.mp4.fragment.FileListFragment;
import grant.flv.to.mp4.utility.FileUtility;

import java.util.ArrayList;
import java.util.Locale;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder>
{
	RecyclerView rv;
	/**
	 * Held by reference and indexed directly by position, so it must not be null when rows are
	 * counted or bound.
	 */
	ArrayList<String> files;
	FileListFragment fragment;

	public FileListAdapter(FileListFragment fragment, ArrayList<String> files)
	{
		super();
		this.files = files;
		this.fragment = fragment;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView rv)
	{
		super.onAttachedToRecyclerView(rv);
		this.rv = rv;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position)
	{
		// Positions at or past the end come from the extra row added in getItemCount and only hide
		// the card; holders are recycled, so both branches set visibility.
		if (position < files.size())
        {
            holder.cv.setVisibility(View.VISIBLE);
            final String FILE_PATH = files.get(position);
            // Takes the text after the last slash, e.g. "/sdcard/a/clip.flv" gives "clip.flv";
            // with no slash lastIndexOf gives -1, so the whole path is used.
            final String FILE_NAME = FILE_PATH.substring(FILE_PATH.lastIndexOf("/") + 1);

            holder.file_name.setText(FILE_NAME);
            holder.file_path.setText(FILE_PATH);
            holder.file_size.setText(FileUtility.getFileSize(FILE_PATH));
            holder.file_image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Hiding the view and posting the rest 50 ms later gives a short blink as tap
                    // feedback; the Handler posts back to the thread handling the click.
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);
                            // Relies on HomeActivityContext.instance().activity having been set
                            // before any tap.
                            Intent intent = new Intent(HomeActivityContext.instance().activity, Mp4PlayerActivity.class);
                            intent.putExtra("url", FILE_PATH);
                            intent.putExtra("title", FILE_NAME);
                            HomeActivityContext.instance().activity.startActivity(intent);
                        }

                    }, 50);
                }
            });
            holder.cv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            v.setVisibility(View.VISIBLE);

                            String extension = FILE_PATH.toLowerCase(Locale.getDefault());
                            // Lowercasing makes the suffix test ignore the path's case; paths with
                            // any other extension leave the tap with no effect.
                            if (extension.endsWith("." + FileListFragment.FILE_EXTENTION))
                            {
                                // All three fields are set before createSaveDialog is called. For
                                // "/sdcard/a/clip.flv", display_name becomes "clip.flv" and name
                                // becomes "clip"; the suffix test guarantees a dot, so
                                // lastIndexOf(".") is not -1 here.
                                fragment.video_path = FILE_PATH;
                                fragment.display_name = FILE_PATH.substring(FILE_PATH.lastIndexOf("/") + 1, FILE_PATH.length());
                                fragment.name = fragment.display_name.substring(0, fragment.display_name.lastIndexOf("."));
                                fragment.createSaveDialog();
                            }
                        }
                    }, 50);
                }
            });
        }
        else
        {
            holder.cv.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	public int getItemCount()
	{
		// One more than the list size, e.g. 3 files give 4 rows, with row 3 bound as an invisible
		// card.
		return files.size() + 1;
	}

	/**
	 * Swaps the list reference only; the RecyclerView redraws from it once the adapter is notified
	 * of a data change.
	 */
	public void setFiles(ArrayList<String> files)
	{
		this.files = files;
	}

	/**
	 * Looks up the card and its four child views once per inflated item so that binding can reuse
	 * them.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
        CardView cv = null;
		ImageView file_image = null;
		TextView file_name = null;
		TextView file_path = null;
		TextView file_size = null;

		ViewHolder(View v)
		{
			super(v);

			cv = (CardView) v.findViewById(R.id.cv);
			file_image = (ImageView) v.findViewById(R.id.file_image);
			file_name = (TextView) v.findViewById(R.id.file_name);
			file_size = (TextView) v.findViewById(R.id.file_size);
			file_path = (TextView) v.findViewById(R.id.file_path);
		}
	}
}
