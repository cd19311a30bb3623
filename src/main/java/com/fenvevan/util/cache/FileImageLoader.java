/*
 * Loads a remote image file by id into a view through the ImageLoader cache, optionally scaled by
 * the server. Each public load variant funnels into the private load, which stores the store type,
 * id and dimensions before starting the base load; onGetKey and loadFromNetwork then read those
 * fields. A network result is read from the downloaded file URI and written to ImageCache under
 * the key computed when the request was made. On failure, the key's memory state is set to failed
 * or reset to none.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.packet.multimedia.transform.ManipulateImage;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.future.DownloadFileFuture;
import com.fenvevan.util.DisplayUtils;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;

import java.lang.ref.WeakReference;

/**
 * The {@link FileImageLoader} loads remote image files into a view.
 */
public abstract class FileImageLoader<T extends View> extends ImageLoader<T> {

    protected int NO_DIM = -1;
    /**
     * Store type passed to downloadFile. loadTempFile sets it to 1, and load sets it back to 3.
     */
    protected int mStoreType = 3;
    protected int mWidth = NO_DIM;
    protected int mHeight = NO_DIM;
    protected String mImageId;
    protected WeakReference<Transport> transportRef;
    protected boolean mOriginalFile;

    /**
     * Transport bound to this {@link FileImageLoader}
     * 
     * @return Transport, or null if it is no longer available
     */
    public Transport getTransport() {
        // Returns null once the transport has been garbage-collected, in which case
        // loadFromNetwork does nothing.
        return transportRef.get();
    }

    public FileImageLoader(Context context, Transport transport, T iv) {
        super(context, iv);
        transportRef = new WeakReference<Transport>(transport);
    }

    /**
     * Load the specified file from the cache storage
     * 
     * @param imageId
     */
    public void load(String imageId) {
        load(imageId, NO_DIM, NO_DIM);
    }

    /**
     * Load a temporary file
     * 
     * @param imageId
     */
    public void loadTempFile(String imageId) {
        load(1, imageId, NO_DIM, NO_DIM);
    }

    public void loadTempFile(String imageId, boolean originalFile) {
        // The flag stays set for later loads until it is changed here again. When true, the
        // download asks for the unmodified file and the key ends in true.
        mOriginalFile = originalFile;
        loadTempFile(imageId);
    }

    /**
     * Load the specified file, scaled by the server to the given dimensions.
     * 
     * @param imageId
     * @param width
     * @param height
     */
    public void load(String imageId, int width, int height) {
        load(3, imageId, width, height);
    }

    private void load(int storeType, String imageId, int width, int height) {
        // These fields must be set before super.load, because key building and the network path
        // read them.
        mStoreType = storeType;
        mImageId = imageId;
        mWidth = width;
        mHeight = height;

        super.load();
    }
    
    @Override
    protected String onGetKey() {
        // Returns null for an empty id. For example, id a-b with no size and mOriginalFile false
        // gives a_bfalse; at 100x50 it gives a_b_10050false.
        return TextUtils.isEmpty(mImageId) ? null : new StringBuilder()
                .append(mImageId.replace('-', '_'))
                .append(mWidth == NO_DIM && mHeight == NO_DIM ? "" : ("_" + String.valueOf(mWidth) + String
                        .valueOf(mHeight))).append(String.valueOf(mOriginalFile)).toString();
    }

    @Override
    protected void loadFromNetwork() {
        Transport transport = getTransport();

        if (transport != null) {

            // Missing dimensions default to the shorter screen side for width and half of that for
            // height; a 720x1280 display gives 720x360.
            int w = Math.min(DisplayUtils.getWidth(mContext), DisplayUtils.getHeight(mContext));
            final int width = mWidth == NO_DIM ? w : mWidth;
            final int height = mHeight == NO_DIM ? (w / 2) : mHeight;

            ManipulateImage mi = new ManipulateImage(width, height, 6, 24, "JPEG");

            // When the original file is requested, the ManipulateImage is not sent.
            final DownloadFileFuture future = transport.downloadFile(mStoreType, mImageId, mOriginalFile ? null : mi);
            final String key = getKey();

            future.addListener(new ClientFutureListener() {

                public void operationComplete(ClientFuture f) {
                    // The key is computed when the download is requested.

                    try {
                        if (future.isSucceeded()) {
                            byte[] data = FileUtils.readFully(mContext, future.getFileUri());
                            ImageCache.with(mContext).put(key, data, 1);
                        } else {
                            fail();
                        }
                    } catch (Exception e) {
                        LogUtils.e(e);
                        fail();
                    }

                }

                // Transport errors take the same failure path as an unsuccessful future.
                public void exceptionCaught(ClientFuture future, Throwable cause) {
                    LogUtils.e(cause);
                    fail();
                }

                // A placeholder future stores NONE rather than FAILED in memory for the key.
                private void fail() {
                    ImageCache
                            .with(mContext)
                            .putToMemoryWithState(key,
                                    future.isPlaceHolder() ? DownloadState.NONE : DownloadState.FAILED);
                }

            });
        }
    }
}
