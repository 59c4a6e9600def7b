package com.symerio.rnproximity.core;

/**
 * Receives the result of fetching a content thumbnail.
 */
public interface ThumbnailListener {
    // Called when the thumbnail is available.
    public void onThumbnailReady();

    // Called when the thumbnail could not be fetched.
    public void onThumbnailError();
}
