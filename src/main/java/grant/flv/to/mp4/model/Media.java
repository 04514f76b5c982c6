package grant.flv.to.mp4.model;

/**
 * One row of MediaDB's media table: a converted file.
 */
public class Media {
    public int MEDIA_ID;
    /**
     * May be relative; Utility.getMediaFilePath then places it in FileManager.HOME.
     */
    public String MEDIA_FILE_PATH;
}
