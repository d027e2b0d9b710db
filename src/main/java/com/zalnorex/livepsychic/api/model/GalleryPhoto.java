/*
 * A numeric id, a name, and a link to a small preview image, all read-only.
 */
package com.zalnorex.livepsychic.api.model;

/** A stock photo a client may send in a conversation. */
public class GalleryPhoto {

    private int id;
    private String name;
    private String thumbnailUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
