/*
 * Stand-in for the YouTube Android Player API's thumbnail loader, which no registry serves. It fetches
 * nothing: a video's thumbnail is a plain placeholder, a solid dark-red shape.
 */
package com.google.android.youtube.player;

import android.graphics.drawable.ColorDrawable;

public class YouTubeThumbnailLoader {

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason reason);
    }

    /** The stand-in fetches nothing, so it reports no error. */
    public enum ErrorReason {
    }

    private static final int PLACEHOLDER_COLOR = 0xFF7A1F1F;

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    public void setVideo(String videoId) {
        if (released) {
            throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
        }
        view.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
        if (listener != null) {
            listener.onThumbnailLoaded(view, videoId);
        }
    }

    public void release() {
        released = true;
    }
}
