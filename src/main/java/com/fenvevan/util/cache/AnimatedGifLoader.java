/*
 * Loads an animated GIF from a content Uri into an AnimatedGifView. load records the Uri and
 * starts ImageLoader's load, and the cache key is a hash of the Uri string. loadFromDisk reads the
 * stream through the ContentResolver and stores an ANIMATED_GIF cacheable in memory under that
 * key. onSetImage then hands the decoded gif to the view.
 */
package com.fenvevan.util.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.fenvevan.ui.views.AnimatedGifView;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;

import java.io.InputStream;

public class AnimatedGifLoader extends ImageLoader<AnimatedGifView> {

    protected Uri mUri;

    /** CONSTRUCTOR **/
    public AnimatedGifLoader(Context context, AnimatedGifView view) {
        super(context, view);
    }

    @Override
    protected String onGetKey() {
        // mUri must be set before the key is requested; load sets it and rejects a null Uri.
        return StringUtils.getHash(mUri.toString());
    }

    public void load(Uri uri) {
        if (uri == null) {
            LogUtils.w("Cannot load null uri");
            return;
        }

        // Stored before super.load so that onGetKey and loadFromDisk see this Uri.
        mUri = uri;
        super.load();
    }

    /**
     * @see com.fenvevan.util.cache.ImageLoader#onSetImage
     */
    @Override
    protected void onSetImage(CacheableImage image, boolean fadeIn) {

        AnimatedGifView view = getTarget();

        // The instanceof check skips cached data of any other Cacheable type.
        if (view != null && image.getData() instanceof AnimatedGifData) {
            AnimatedGifData data = (AnimatedGifData) image.getData();
            view.setImageAnimated(data.getGif());
        }
    }

    /**
     * @see com.fenvevan.util.cache.ImageLoader#loadFromDisk()
     */
    @Override
    protected void loadFromDisk() throws Exception {

        waitIfPaused();

        ContentResolver resolver = mContext.getContentResolver();

        // openInputStream throws if the Uri cannot be opened, and the exception leaves this
        // method.
        InputStream is = resolver.openInputStream(mUri);
        ImageCache.with(mContext).putToMemory(getKey(), CacheableCreator.create(is, CacheableCreator.Type.ANIMATED_GIF));
    }

    /**
     * Stops the AnimatedGifView
     *
     * @see com.fenvevan.util.cache.ImageLoader#setPlaceHolderImage()
     */
    @Override
    protected void setPlaceHolderImage() {
        AnimatedGifView view = getTarget();

        if (view != null) {
            view.stop();
        }
    }
}
