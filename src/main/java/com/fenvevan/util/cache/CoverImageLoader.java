/*
 * Shows server-hosted cover photos in an ImageView, reusing the FileImageLoader download path and
 * changing only how the cache key is built and what is drawn while loading, as a placeholder and
 * on success. The constructor stores a loading colour drawable, which setLoadingImage later puts
 * into the view.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.comms.Transport;
import com.fenvevan.util.ImageUtils;

import java.lang.ref.WeakReference;

/**
 * The {@link CoverImageLoader} loads cover photos into an ImageView.
 */
public class CoverImageLoader extends FileImageLoader<ImageView> {

    public CoverImageLoader(Context context, Transport transport, ImageView iv) {
        super(context, transport, iv);
        transportRef = new WeakReference<Transport>(transport);
        int loadingColor = context.getResources().getColor(R.color.mxitLoadingLight);
        setLoadingDrawable(new ColorDrawable(loadingColor));
    }

    @Override
    protected String onGetKey() {

        // An empty id gives an empty key. Otherwise dashes become underscores, and a size suffix
        // is added only when a dimension was given; for example, id a-b at 100x50 gives a_b_10050.
        // The original-file flag is not appended.
        return TextUtils.isEmpty(mImageId) ? "" : new StringBuilder()
                .append(mImageId.replace('-', '_'))
                .append(mWidth == NO_DIM && mHeight == NO_DIM ? "" : ("_" + String.valueOf(mWidth) + String
                        .valueOf(mHeight))).toString();
    }

    @Override
    protected void onSetImage(CacheableImage image, boolean fadeIn) {
        ImageUtils.setImageWithFadeIn((ImageView) getTarget(), fadeIn ? new ColorDrawable(0) : null, image.getBitmap());
    }

    @Override
    protected void setPlaceHolderImage() {
        ImageView iv = (ImageView) getTarget();
        if (iv != null) {
            try {
                // Any Throwable raised while setting the filler resource is swallowed, so the view
                // keeps its current image.
                iv.setImageResource(R.drawable.coverfiller);
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    @Override
    protected void setLoadingImage() {
        ImageView iv = (ImageView) getTarget();
        if (iv != null) {
            iv.setImageDrawable(getLoadingDrawable());
        }
    }
}
