/*
 * Carries the gallery photos as a list in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.GalleryPhoto;

import java.util.List;

public class PhotoGalleryResponse extends BaseResponse {

    private List<GalleryPhoto> data;

    public List<GalleryPhoto> getData() {
        return data;
    }
}
