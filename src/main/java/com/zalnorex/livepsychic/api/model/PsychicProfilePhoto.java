/*
 * A photo entry, made serializable so it can travel inside a serialized PsychicProfile. It holds
 * an id and an image address.
 */
package com.zalnorex.livepsychic.api.model;

import java.io.Serializable;

public class PsychicProfilePhoto implements Serializable {

    private int id;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
