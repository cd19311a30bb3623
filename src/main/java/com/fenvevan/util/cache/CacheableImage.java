package com.fenvevan.util.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Holds one cached image's data and download state. Completion listeners fire once on the main
 * thread when the state becomes LOADED or FAILED.
 */
public class CacheableImage {

    /**
     * Callback to be invoked when a image has been loaded.
     */
    public interface OnCompletedListener {

        /**
         * Called when a image has been loaded.
         * 
         * @param image A cacheable image.
         */
        void onCompleted(CacheableImage image);
    }

    protected Cacheable data;
    protected DownloadState state = DownloadState.NONE;
    private ArrayList<OnCompletedListener> listeners;

    /**
     * @return true if the image is loading, otherwise false
     */
    public synchronized boolean isLoading() {
        return DownloadState.LOADING == state;
    }

    /**
     * @return true if the image is loaded, otherwise false
     */
    public synchronized boolean isLoaded() {
        return DownloadState.LOADED == state;
    }

    /**
     * @return true if the image failed to load, otherwise false
     */
    public synchronized boolean isFailed() {
        return DownloadState.FAILED == state;
    }

    public synchronized int getListenerCount() {
        return listeners == null ? 0 : listeners.size();
    }

    /**
     * The specified listener will no longer be invoked if the image is loaded. If the listener has not been added the
     * interface returns without invoking the listener.
     * 
     * @param listener OnCompletedListener
     */
    public void removeLoadCompletedListener(OnCompletedListener listener) {
        synchronized (this) {
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Register a callback to be invoked when the image has been loaded. If the image is loaded at the time this method
     * is called, the specified listener is immediately notified. If the listener has already been added the interface
     * returns without adding the listener.
     * 
     * @param listener OnCompletedListener
     */
    public void addLoadCompletedListener(OnCompletedListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            // Only LOADED causes an immediate call, made on the caller's thread. In any other
            // state, including FAILED, the listener is stored until the next LOADED or FAILED
            // transition.
            if (isLoaded()) {
                listener.onCompleted(CacheableImage.this);
            }
            else {
                synchronized (this) {
                    if (listeners == null) {
                        listeners = new ArrayList<OnCompletedListener>();
                    }
                    // The duplicate check stops one listener from being called twice in a single
                    // notification.
                    if (!listeners.contains(listener)) {
                        listeners.add(listener);
                    }
                }
            }
        }
    }

    private void notifyLoadCompletedListeners() {
        // Posting runs listeners on the main thread whatever thread called setState. It also keeps
        // them from running while setState still holds this object's lock.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                doNotifyLoadCompletedListeners();
            }
        });
    }

    private void doNotifyLoadCompletedListeners() {
        ArrayList<OnCompletedListener> oldListeners = null;
        synchronized (this) {
            if (listeners == null) {
                return;
            }
            // The list is detached under the lock and iterated outside it. Each listener fires at
            // most once, and callbacks may add or remove listeners without disturbing this loop.
            oldListeners = listeners;
            listeners = null;
        }
        for (OnCompletedListener listener : oldListeners) {
            listener.onCompleted(CacheableImage.this);
        }
    }

    /**
     * The download state of the image. Use {@link #setState} only if you have supplied the image data using
     * {@link #setData}; for instance, if you load the data from the local resources folder. setState is called
     * automatically when the data has been successfully downloaded.
     * 
     * @return download state
     */
    public synchronized DownloadState getState() {
        return state;
    }

    /**
     * Set the new download state and invoke all OnLoadCompletedListener when the state is
     * {@link DownloadState#LOADED} or {@link DownloadState#FAILED}.
     * 
     * @param state New download state.
     */
    public synchronized void setState(DownloadState state) {
        this.state = state;
        switch (state) {
        case LOADED:
        case FAILED:
            // Notification is posted, so listeners run only after this method returns and releases
            // the lock.
            notifyLoadCompletedListeners();
            break;
        default:
            break;
        }
    }

    public Bitmap getBitmap() {
        return data == null ? null : data.getBitmap();
    }

    public Cacheable getData() {
        return data;
    }

    public byte[] getBytes() {
        return data == null ? null : data.encode();
    }

    void setData(Cacheable data) {
        // Null data is ignored and leaves the state unchanged.
        if (data != null) {
            this.data = data;
            setState(DownloadState.LOADED);
        }
    }

    public int getByteCount() {
        return data == null ? 0 : data.getByteCount();
    }
}
