/*
 * Holds the display strings for one media file (name, path, MIME type, preformatted size and
 * date), read only through getters.
 */
package com.pelvino.triton.media;

public class MediaItem
{
    private String path;
    private String name;
    private String mimeType;
    private String size;
    private String date;

    /**
     * Stores the strings as given; sizeBytes is not stored.
     */
    public MediaItem(String name, String path, String mimeType, String size, long sizeBytes, String date)
    {

        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.size = size;
        this.date = date;
    }

    public String getDate()
    {
        return date;
    }

    public String getPath()
    {
        return path;
    }

    public String getMimeType()
    {
        return mimeType;
    }
    public String getName()
    {
        return name;
    }
    public String getSize()
    {
        return size;
    }
}
