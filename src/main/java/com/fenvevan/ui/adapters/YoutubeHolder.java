/*
 * Shows a video thumbnail together with a progress view and a play view, driven by a small state
 * machine. setPlayView and setProgressView must be called before setVideoId. setVideoId loads at
 * once if a loader exists; otherwise it starts an asynchronous initialize, whose success callback
 * stores the loader and loads the latest stored videoId. The loader callbacks move the state to
 * THUMBNAIL_LOADED or ERROR, and setState maps each state to the visibility of the three views.
 * release drops the loader, so the next setVideoId initializes again.
 */
package com.fenvevan.ui.adapters;

import android.view.View;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class YoutubeHolder implements YouTubeThumbnailLoader.OnThumbnailLoadedListener, YouTubeThumbnailView.OnInitializedListener
{
    private enum State
    {
        NONE, INITIALIZING_LOADER, THUMBNAIL_LOADING, THUMBNAIL_LOADED, ERROR
    }

    private YouTubeThumbnailView thumbnailView;
    private View progressView, playView;

    private YouTubeThumbnailLoader thumbnailLoader;
    private String videoId;
    private State state = State.NONE;

    public YoutubeHolder(YouTubeThumbnailView thumbnailView)
    {
        this.thumbnailView = thumbnailView;
    }

    public void setPlayView(View playView)
    {
        this.playView = playView;
    }

    public void setProgressView(View progressView)
    {
        this.progressView = progressView;
    }

    private void setState(State newState)
    {
        // ERROR shares the THUMBNAIL_LOADED visibility, so the progress view is hidden and the
        // play view is shown.
        setVisibility(newState);
        this.state = newState;
    }

    /**
     * In THUMBNAIL_LOADED and ERROR the thumbnail view's visibility is left as the loading states
     * set it, which is VISIBLE.
     */
    private void setVisibility(State state)
    {
        switch (state) {
            case INITIALIZING_LOADER:
            case THUMBNAIL_LOADING:
                thumbnailView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                playView.setVisibility(View.GONE);
                break;
            case NONE:
                hideAllViews();
                break;
            case THUMBNAIL_LOADED:
            case ERROR:
                progressView.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void hideAllViews()
    {
        thumbnailView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        playView.setVisibility(View.GONE);
    }

    public void initThumbnailLoader()
    {
        // Prevents a second initialize while one is pending. setVideoId("a") then setVideoId("b")
        // before success gives one initialize, and success loads "b".
        if (this.state != State.INITIALIZING_LOADER) {
            setState(State.INITIALIZING_LOADER);
            thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    public void setVideoId(String videoId)
    {
        // Checked here because the state changes below set the visibility of both views.
        if (playView == null || progressView == null)
            throw new RuntimeException("playView and ProgressView must be set first");

        this.videoId = videoId;
        if (thumbnailLoader != null)
            setVideo(videoId);
        else
            initThumbnailLoader();

        // Reapplies the visibility for the current state, including the case where initialization
        // was already pending and nothing else changed.
        setVisibility(state);
    }

    public String getVideoId()
    {
        return videoId;
    }

    private void setVideo(String videoId)
    {
        setState(State.THUMBNAIL_LOADING);
        // Clears the previous video's image so it is not shown while the new thumbnail loads.
        thumbnailView.setImageDrawable(null);
        thumbnailLoader.setVideo(videoId);
    }

    public void release()
    {
        if (this.thumbnailLoader != null) {
            this.thumbnailLoader.release();
        }
        // Nulled so the next setVideoId goes through initialization again instead of using a
        // released loader.
        this.thumbnailLoader = null;
        setState(State.NONE);
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader thumbnailLoader)
    {
        this.thumbnailLoader = thumbnailLoader;
        this.thumbnailLoader.setOnThumbnailLoadedListener(this);
        setVideo(videoId);
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult)
    {
        setState(State.ERROR);
    }

    @Override
    public void onThumbnailLoaded(YouTubeThumbnailView thumbnailView, String videoId)
    {
        setState(State.THUMBNAIL_LOADED);
    }

    @Override
    public void onThumbnailError(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason)
    {
        setState(State.ERROR);
    }
}
