/*
 * Plain mutable holder of text metadata for one media item, plus a free-form map of extra string
 * pairs.
 */
package app.dratelor;

import java.util.Map;

public class PlayerSettings2 {
    public String id;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String coverUrl;
    public String sourcePath;
    public String displayName;
    public String mimeType;
    public Map<String, String> extras;
}
