/*
 * Sorts file paths in place by the first letter of their file names.
 */
package grant.flv.to.mp4.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SortUtility {
	public static ArrayList<String> sortFilesByName(ArrayList<String> files) {
		Collections.sort(files, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				// Only the lower-cased first character after the last '/' is compared. For
				// example, "/x/Zed.flv" against "/y/apple.flv" compares 'z' with 'a' and returns
				// 1. Because Collections.sort is stable, names that share a first letter keep
				// their input order.
				char lf = lhs.substring(lhs.lastIndexOf("/")+1).toLowerCase(Locale.getDefault()).charAt(0);
				char rf = rhs.substring(rhs.lastIndexOf("/")+1).toLowerCase(Locale.getDefault()).charAt(0);
				return lf == rf ? 0 : lf > rf ? 1 : -1;
			}
		});
		return files;
	}
}
