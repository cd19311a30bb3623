package com.fenvevan.util.cache;

import android.content.Context;
import android.text.TextUtils;

import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.multimedia.GetAvatarsResponse;
import com.fenvevan.comms.Transport;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads avatar image data into a target. Target type is generic to allow extension to non-view targets ({@link ActionBarAvatarLoader}).
 */
public abstract class AvatarLoader<T> extends ImageLoader<T> {

    /** DATA **/
    protected String address;

    protected String avatarId;

    protected int size;

    protected int contactType = 0; // 0 requests the avatar as JPEG, any other value as PNG

    /**
     * Held weakly, so the loader does not keep the transport alive. getTransport may return null.
     */
    private WeakReference<Transport> transportRef;

    /** CONSTRUCTOR **/
    public AvatarLoader(Context context, Transport transport, T target) {
        super(context, target);
        transportRef = new WeakReference<Transport>(transport);
    }

    public Transport getTransport() {
        return transportRef.get();
    }

    /**
     * @see ImageLoader#load
     */
    public void load(String address, String avatarId, int size) {
        // The fields are set before super.load, because the cache key is built from avatarId and
        // size. This overload keeps the previous contactType.
        this.address = address;
        this.avatarId = avatarId;
        this.size = size;
        super.load();
    }

    /**
     * Loads the avatar of the given address.
     *
     * @param address the address the avatar belongs to
     * @param avatarId the id of the avatar
     * @param size the requested avatar size
     * @param contactType 0 requests the avatar as JPEG, any other value as PNG
     */
    public void load(String address, String avatarId, int size, int contactType) {
        this.address = address;
        this.avatarId = avatarId;
        this.size = size;
        this.contactType = contactType;
        super.load();
    }

    /**
     * @see ImageLoader#onGetKey
     */
    @Override
    protected String onGetKey() {

        // Null when avatarId is null or empty.
        return getKey(avatarId, size);
    }

    /**
     * @see ImageLoader#loadFromNetwork
     */
    @Override
    protected void loadFromNetwork() {
        final Transport transport = getTransport();

        // If the transport is already gone, nothing is requested and no failure state is recorded.
        if (transport == null) {
            return;
        }

        String outputType = (contactType == 0) ? "JPEG" : "PNG";

        final RequestFuture future = transport.getAvatar(address, avatarId, size, outputType);
        final AvatarLoader<T> loader = this;

        future.addListener(new ClientFutureListener() {

            @Override
            public void operationComplete(ClientFuture f) {
                // Every returned image whose id equals avatarId is cached. If none matches,
                // nothing is cached and no failure state is stored.
                if (future.isSucceeded()) {

                    MXitGetMMResponse mxitGetMMResponse = (MXitGetMMResponse) future.getResponse();
                    GetAvatarsResponse response = (GetAvatarsResponse) mxitGetMMResponse.getChunk();

                    List<GetAvatarsResponse.AvatarImage> images = response.getAvatarImages();

                    for (GetAvatarsResponse.AvatarImage img : images) {
                        if (img.getAvatarId().equals(avatarId)) {
                            loader.putBitmapInCache(img.getData());
                        }
                    }
                } else {
                    fail();
                }
            }

            @Override
            public void exceptionCaught(ClientFuture f, Throwable error) {
                LogUtils.e(error);
                fail();
            }

            private void fail() {
                // A placeholder response is recorded as NONE, anything else as FAILED, both in
                // memory under this loader's key.
                ImageCache.with(mContext).putToMemoryWithState(
                        getKey(), (future.isPlaceHolder() ? DownloadState.NONE : DownloadState.FAILED));
            }
        });
    }

    /** GETTERS & SETTERS **/
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** UTILITY METHODS **/
    public static String getKey(String avatarId, int size) {
        // Lower-cases the id, turns hyphens into underscores and appends the size. For example,
        // "AB-12" at size 48 becomes "ab_12_48".
        return TextUtils.isEmpty(avatarId) ? null : avatarId.toLowerCase().replace('-', '_') + "_" + size;
    }
}
