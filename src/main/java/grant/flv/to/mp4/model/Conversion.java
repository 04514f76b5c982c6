package grant.flv.to.mp4.model;

/**
 * One queued job of ConversionService; ID is the id of its MediaDB row.
 */
public class Conversion {
    public int ID;
    public String SELECTED_FILE_PATH;
    public String SELECTED_FILE_NAME;
    /**
     * A full path in spite of the name: the chosen folder plus the unique file name.
     */
    public String CONVERTED_FILE_NAME;
}
