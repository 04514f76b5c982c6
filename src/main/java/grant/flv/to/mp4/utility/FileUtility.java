/*
 * Finds media files by suffix, shows them in a list and keeps a copy of the result in preferences.
 * scanStorage starts a ScanStorage task. Its onPreExecute shows the spinner on the UI thread, and
 * doInBackground walks the primary external storage off the UI thread. Its onPostExecute then
 * sorts the paths, publishes them to the FileList singleton, caches them through cacheFiles and
 * feeds the RecyclerView adapter. getCachedFiles reads that cache back and drops paths that no
 * longer exist.
 */
package grant.flv.to.mp4.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.amirs.JSON;

import grant.flv.to.mp4.adapter.FileListAdapter;
import grant.flv.to.mp4.cache.FileList;
import grant.flv.to.mp4.fragment.FileListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FileUtility {

	protected static final String CACHE_FILES = "CACHE_FILES";
	protected static final String CACHE_NUMBER_OF_FILES = "CACHE_NUMBER_OF_FILES";
	
	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1; errors are printed rather than
	 * thrown, so a partly written file can remain after a failure.
	 */
	public static void copyInputStreamToFile(InputStream in, File file) {
	    OutputStream out = null;
	    try {
	        out = new FileOutputStream(file);
	        byte[] buf = new byte[1024];
	        int len;
	        while((len=in.read(buf))>0){
	            out.write(buf,0,len);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        // Ensure that the streams are closed even if there's an exception.
	        try {
	            if ( out != null ) {
	                out.close();
	            }

	            // If you want to close the "in" InputStream yourself then remove this
	            // from here but ensure that you close it yourself eventually.
	            in.close();
	        }
	        catch ( IOException e ) {
	        	e.printStackTrace();
	        }
	    }
	}

	/**
	 * The returned task is already running, with no parameters, on AsyncTask's default serial
	 * executor.
	 */
	public static ScanStorage scanStorage(FileListFragment fragment, RecyclerView rv, ProgressBar pb, TextView tv_noresult, String ext) {
		return (ScanStorage) new ScanStorage(fragment, rv, pb, tv_noresult, ext).execute();
	}

	public static class ScanStorage extends AsyncTask<String, Integer, String> {

		FileListFragment fragment = null;
		RecyclerView rv = null;
		ProgressBar loading = null;
		TextView no_media = null;
		String suffix = null;

		/**
		 * Filled only by doInBackground and read in onPostExecute; each scan needs a new task
		 * because an AsyncTask runs only once.
		 */
		ArrayList<String> files = new ArrayList<>();

		public ScanStorage(FileListFragment fragment, RecyclerView rv, ProgressBar pb, TextView tv_noresult, String ext) {
			super();

			this.fragment = fragment;
			this.rv = rv;
			this.loading = pb;
			this.no_media = tv_noresult;
			this.suffix = ext;
		}

		@Override
		protected void onPreExecute() {
			loading.setVisibility(View.VISIBLE);
			no_media.setVisibility(View.INVISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			File topLevelUserFiles = Environment.getExternalStorageDirectory();
			if (topLevelUserFiles != null && topLevelUserFiles.isDirectory()) {
				// Directories are recursed without filtering, and a file matches when its name
				// ends with suffix, case-sensitively, so with ".flv" a file named "CLIP.FLV" is
				// not listed.
				Iterator<File> fileIterator = FileUtils.iterateFiles(topLevelUserFiles, FileFilterUtils.suffixFileFilter(suffix), TrueFileFilter.INSTANCE);
				while (fileIterator.hasNext()) {
					File file = fileIterator.next();
					files.add(file.getAbsolutePath());
				}
			}

			return null;
		}

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
			loading.setVisibility(View.GONE);

			// The empty message depends on the count before sorting, and an empty list is still
			// cached and handed to the adapter, which replaces any earlier results.
			int N = files.size();
			no_media.setVisibility(N == 0 ? View.VISIBLE : View.GONE);
			files = SortUtility.sortFilesByName(files);

			FileList.instance().file_list = files;

			// Both caching and the list update need the fragment; with a null fragment only the
			// FileList singleton is updated.
			if(fragment != null) {
				cacheFiles(fragment.getActivity(), files);
			}

			if(fragment != null) {
				// An existing adapter is reused so the list refreshes in place; otherwise a new
				// one is attached.
				if(rv.getAdapter() != null) {
					FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
					adapter.setFiles(files);
					adapter.notifyDataSetChanged();
				} else {
					rv.setAdapter(new FileListAdapter(fragment, files));
				}
			}
        }
    }

	/**
	 * Rebuilds the list by reading keys "0" to count-1 from the stored JSON; missing files are
	 * skipped, so the result can be shorter than the stored count.
	 */
	public static ArrayList<String> getCachedFiles(Context context) {
		ArrayList<String> files = new ArrayList<>();

		String data = PreferenceUtility.getStringPrefrence(context, CACHE_FILES, null);
		int number_of_files = PreferenceUtility.getIntegerPrefrence(context, CACHE_NUMBER_OF_FILES, 0);
		if(data != null) {
			JSON j = new JSON(data);
			for(int i=0;i<number_of_files;i++) {
				String file = j.key(String.valueOf(i)).stringValue();
				File f = new File(file);
				if(f.exists()) {
					files.add(file);
				}
			}
		}

        return files;
    }

    private static void cacheFiles(Context context, ArrayList<String> files) {
		// The count is stored separately because getCachedFiles loops over it instead of over the
		// JSON keys.
		PreferenceUtility.saveIntegerPrefrence(context, CACHE_NUMBER_OF_FILES, files.size());

		ArrayList<String> entries = new ArrayList<>();
		// Builds alternating key and value entries for JSON.dic; for two files the array is ["0",
		// path0, "1", path1].
		for(int i=0;i<files.size();i++) {
			entries.add(String.valueOf(i));
			entries.add(files.get(i));
		}

        PreferenceUtility.saveStringPrefrence(context, CACHE_FILES, JSON.create(JSON.dic(entries.toArray(new String[entries.size()]))).toString());
    }

	public static String getFileSize(String fpath) {
		DecimalFormat c = new DecimalFormat();

		c.setMaximumFractionDigits(2);
		String ret = "";
		File f = new File(fpath);

		// Integer division truncates to whole kilobytes first. 1,572,864 bytes gives 1536 KB,
		// which is at least 1024 and prints "1.5MB". 500 bytes, or a missing file of length 0,
		// prints "0KB".
		long size = f.length() / 1024;
		if (size >= 1024) {
			ret = c.format((double) size / 1024.0) + "MB";
		} else {
			ret = c.format((double) size) + "KB";
		}

		return ret;
	}

	/**
	 * Failures are printed and ignored, and the delete result is not reported.
	 */
	public static void deleteCacheFile(String fpath) {
		try {
			if (new File(fpath).exists()) {
				new File(fpath).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
