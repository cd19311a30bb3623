/*
 * Shows an avatar as the icon of a menu item. AvatarLoader fetches and caches the image, and this
 * subclass wraps the result, or the social_group placeholder, in a RoundedAvatarDrawable before
 * setting the icon.
 */
package com.fenvevan.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.fenvevan.R;
import com.fenvevan.comms.Transport;
import com.fenvevan.ui.views.RoundedAvatarDrawable;

/**
 * Loads the bitmap image into an ActionBar item as a rounded avatar drawable
 *
 * @see AvatarLoader
 *
 */
public class ActionBarAvatarLoader extends AvatarLoader<MenuItem> {

    /** CONSTRUCTOR **/
    public ActionBarAvatarLoader(Context context, Transport transport, MenuItem item) {
        super(context, transport, item);
    }

    @Override
    protected void onSetImage(CacheableImage image, boolean fade) {
        MenuItem item = getTarget();
        // The drawable is built before the null check, so image must be non-null even when
        // getTarget returns null.
        Drawable dr = new RoundedAvatarDrawable(image.getBitmap());
        if (item != null) {
            item.setIcon(dr);
        }
    }

    /**
     * @see ImageLoader#setPlaceHolderImage()
     */
    @Override
    protected void setPlaceHolderImage() {

        MenuItem item = getTarget();

        if (item != null) {
            // Decoded again on each call, and only when there is an item to receive it.
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.social_group);

            item.setIcon(new RoundedAvatarDrawable(bmp));
        }
    }
}
