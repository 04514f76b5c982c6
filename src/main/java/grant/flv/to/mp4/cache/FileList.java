/*
 * Keeps one process-wide list of path strings, created on first use and shared by reference with
 * every caller of instance().
 */
package grant.flv.to.mp4.cache;

import java.util.ArrayList;

public class FileList
{
    static FileList obj = null;
    public ArrayList<String> file_list = new ArrayList<>();

    private FileList()
    {
    }

    public static FileList instance()
    {
        if (obj == null)
        {
            obj = new FileList();
        }
        return obj;
    }
}
